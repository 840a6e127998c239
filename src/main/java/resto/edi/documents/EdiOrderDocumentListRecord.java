/*
 * Holds the list-view data of an EDI order on top of the accounting-document fields inherited from
 * AccountingDocumentListRecord: the EDI system, the order status, attached incoming invoices,
 * seller, payer and requested delivery date. The two-argument constructor is the only place here
 * that gives ediSystem a value. The remaining fields are filled through setters in any order.
 */
package resto.edi.documents;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.store.Store;
import resto.chain.corporation.JurPerson;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.edi.systems.EdiSystem;
import resto.front.User;

@DataClass
public class EdiOrderDocumentListRecord extends AccountingDocumentListRecord {

    @NotNull
    private EdiSystem ediSystem;

    /**
     * Plain flag, false until setEdiDocument(true) is called.
     */
    private boolean ediDocument;

    // статус заявки
    @NotNull
    private EdiOrderStatus status;

    // входящие счета, прилагаемые к заявке
    @Nullable
    private Collection<EdiIncomingInvoice> invoiceIds;

    // поставщик
    @Nullable
    private User seller;

    @Nullable
    private JurPerson payer;

    // требуемая дата поставки
    @Nullable
    private Date deliveryDate;

    @ConstructorWithoutArgs
    protected EdiOrderDocumentListRecord() {
        this.ediSystem = null;
        this.status = null;
    }

    public EdiOrderDocumentListRecord(@NotNull EdiSystem ediSystem, @NotNull EdiOrderStatus status) {
        this.status = status;
        this.ediSystem = ediSystem;
    }

    public boolean isEdiDocument() {
        return ediDocument;
    }

    public void setEdiDocument(boolean ediDocument) {
        this.ediDocument = ediDocument;
    }

    @Override
    public void setStoreTo(@Nullable Store storeTo) {
        super.setStoreTo(storeTo);
    }

    @NotNull
    public EdiOrderStatus getEdiStatus() {
        return status;
    }

    public void setStatus(@NotNull EdiOrderStatus status) {
        this.status = status;
    }

    @Nullable
    public User getSeller() {
        return seller;
    }

    public void setSeller(@Nullable User seller) {
        this.seller = seller;
    }

    @Nullable
    public JurPerson getPayer() {
        return payer;
    }

    public void setPayer(@Nullable JurPerson payer) {
        this.payer = payer;
    }

    @Nullable
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@Nullable Date deliveryDate) {
        // Stores a copy so later changes to the caller's Date do not reach this record, and null
        // clears the field; getDeliveryDate hands back the stored copy itself.
        this.deliveryDate = deliveryDate == null ? null : (Date) deliveryDate.clone();
    }

    @Nullable
    public Collection<EdiIncomingInvoice> getInvoiceIds() {
        return invoiceIds;
    }

    public void setInvoiceIds(@Nullable Collection<EdiIncomingInvoice> invoiceIds) {
        // Keeps the caller's collection reference, so changes the caller makes to it afterwards
        // show through getInvoiceIds; null is accepted.
        this.invoiceIds = invoiceIds;
    }
}
