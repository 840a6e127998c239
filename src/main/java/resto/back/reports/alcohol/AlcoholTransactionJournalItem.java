/*
 * Extends the alcohol operation record with journal details: the invoice supplier, container id,
 * transport invoice number, the id of the document the transaction belongs to and the account it
 * went through. The full constructor hands the shared fields to the base constructor and keeps the
 * journal-specific ones here, all of which may be null.
 */
package resto.back.reports.alcohol;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Класс, представляющий строку журнал операции над алкоголем
 */
@DataClass
public class AlcoholTransactionJournalItem extends AlcoholTransactionInfoItem {
    // Пользователь, от которого пришло (поставщик)
    @DefaultNull
    @Nullable
    private User invoiceSupplier;
    // Id контейнера
    @DefaultNull
    @Nullable
    private Guid containerId;
    // Номер накладной
    @Nullable
    private String transportInvoiceNumber;
    // id документа, в рамках которого прошла транзакция
    @DefaultNull
    @Nullable
    private Guid documentId;
    // счет, с которого прошла транзакция
    @DefaultNull
    @Nullable
    private Account account;

    /**
     * Runs the base protected constructor, so both amounts start at Decimal.ZERO and every other
     * field, inherited or own, is null until set.
     */
    public AlcoholTransactionJournalItem() {
    }

    public AlcoholTransactionJournalItem(
            @NotNull TransactionType transactionType,
            User supplier,
            @NotNull Decimal debitAmount,
            @NotNull Decimal creditAmount,@Nullable Date date, @NotNull Product product,
            @Nullable Guid containerId, @Nullable String transportInvoiceNumber,
            @Nullable Guid documentId, @Nullable Account account,
            @Nullable User invoiceSupplier) {
        // Always passes null as producer, so journal rows built this way have no producer unless
        // setProducer is called later; supplier goes to the base field, separate from
        // invoiceSupplier stored below.
        super(transactionType, product,null, supplier, date, debitAmount, creditAmount);
        this.containerId = containerId;
        // The invoice number is stored as given, with no trimming or format check.
        this.transportInvoiceNumber = transportInvoiceNumber;
        this.documentId = documentId;
        this.account = account;
        // Supplier and invoiceSupplier are kept independently, so a caller may set them to
        // different users or leave either one null.
        this.invoiceSupplier = invoiceSupplier;
    }


    // Пользователь, от которого пришло (поставщик)
    @Nullable
    public User getInvoiceSupplier() {
        return invoiceSupplier;
    }

    public void setInvoiceSupplier(@Nullable User invoiceSupplier) {
        this.invoiceSupplier = invoiceSupplier;
    }

    // Id контейнера
    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable Guid containerId) {
        this.containerId = containerId;
    }

    // Номер накладной
    @Nullable
    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    public void setTransportInvoiceNumber(@Nullable String transportInvoiceNumber) {
        this.transportInvoiceNumber = transportInvoiceNumber;
    }

    // Id документа, в рамках которого прошла транзакция
    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    public void setDocumentId(@Nullable Guid documentId) {
        this.documentId = documentId;
    }

    // Счет, на котором прошла транзакция
    @Nullable
    public Account getAccount() {
        return account;
    }

    public void setAccount(@Nullable Account account) {
        this.account = account;
    }
}
