/*
 * Builds accounting transactions for one line of an incoming invoice. The goods transaction moves
 * the item's product amount from the supplier into the item's store. The VAT transaction moves the
 * line's VAT into a given account. Both factories go through one private constructor. It fills the
 * shared document fields from the invoice and the item, and always takes its source side from the
 * cafe's suppliers account paired with the invoice supplier.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.utils.DecimalUtils;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PIT")
public class ProductIncomeTransaction extends AbstractVatTransaction {

    /**
     * No-argument constructor for the persistence layer when it loads rows; code that creates
     * transactions uses the static factories instead.
     */
    protected ProductIncomeTransaction() {}

    private ProductIncomeTransaction(@NotNull IncomingInvoice invoice,
                                     @NotNull IncomingInvoiceItem item,
                                     TransactionType type,
                                     AccountingTransactionPart to,
                                     @NotNull BigDecimal sum,
                                     @Nullable BigDecimal sumNds)
    {
        // Every transaction gets a fresh id; the date, document number, conception and author info
        // all come from the invoice, while item id and VAT percent come from the line.
        super(Guid.next(),
            new TransactionSettings(invoice.getDateIncoming(), type, getFromPart(invoice), to, sum),
            invoice.getId(),
            invoice.getDocumentNumber(),
            invoice.getConception(),
            item.getId(),
            item.getNdsPercent(),
            sumNds,
            invoice.getModifiedInfo(),
            invoice.getCreatedInfo(),
            invoice.getIncomingDate(),
            invoice.getIncomingDocumentNumber()
        );

        // Department is only set when the line has a store, so a storeless line leaves it
        // unassigned.
        if(item.getStore() != null) {
            department = item.getStore().getDepartment();
        }
    }

    /**
     * Every transaction built here uses the same source side: the cafe-wide suppliers account
     * together with the invoice's supplier.
     */
    private static AccountingTransactionPart getFromPart(IncomingInvoice invoice) {
        Account suppliersAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
        return new AccountingTransactionPart(suppliersAccount, invoice.getSupplier());
    }

    /**
     * Destination is the item's store, product and amount; the caller supplies both the money sum
     * and the VAT part.
     */
    public static ProductIncomeTransaction newIncomeInstance(@NotNull IncomingInvoice invoice,
                                                             @NotNull IncomingInvoiceItem item,
                                                             @NotNull BigDecimal sum,
                                                             @Nullable BigDecimal sumNds)
    {
        return new ProductIncomeTransaction(invoice,
                item,
                TransactionType.INVOICE,
                new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
                sum,
                sumNds);
    }

    /**
     * The sum is the line VAT plus the additional-expenses VAT, e.g. 18.00 and 2.00 give 20.00.
     * The VAT part is null because the whole transaction is the VAT.
     */
    public static ProductIncomeTransaction newNdsInstance(@NotNull IncomingInvoice invoice,
                                                          @NotNull IncomingInvoiceItem item,
                                                          Account ndsAccount)
    {
        return new ProductIncomeTransaction(invoice,
                item,
                TransactionType.NDS_INCOMING,
                new AccountingTransactionPart(ndsAccount),
                item.getSumNds().add(DecimalUtils.guardNulls(item.getAdditionalExpensesNds())),
                null);
    }
}
