/*
 * Persists one row of the not-answered-invoices query document and identifies an invoice by its
 * date, number, registration id and the sender's RAR id. The row carries no product of its own:
 * the constructor gives the base EgaisProductInfo.STUB, and the four fields are plain not-null
 * columns with paired accessors.
 */
package resto.external.egais.model.entities;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
public class EgaisQueryNotAnsweredInvoicesItem extends EgaisAbstractDocumentItem {

    /**
     * Дата накладной
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date wbDate;

    /**
     * Номер накладной
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String wbNumber;

    /**
     * Регистрационный номер накладной
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String wbRegId;

    /**
     * Идентификатор ФСРАР отправителя накладной
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String senderRarId;

    /**
     * Конструктор для Hibernate.
     *
     */
    protected EgaisQueryNotAnsweredInvoicesItem() {
        // All four not-null fields stay null after this constructor. They get values only when
        // Hibernate loads the row or the setters are called.
        wbDate = null;
        wbNumber = null;
        wbRegId = null;
        senderRarId = null;
    }


    public EgaisQueryNotAnsweredInvoicesItem(final Guid id,
                                             final int num,
                                             @org.jetbrains.annotations.NotNull final Date invoiceDate,
                                             @org.jetbrains.annotations.NotNull final String wbNumber,
                                             @org.jetbrains.annotations.NotNull final String wbRegId,
                                             @org.jetbrains.annotations.NotNull final String senderRarId) {
        // Passes EgaisProductInfo.STUB and null for the base's remaining arguments. This row's own
        // data lives only in the four fields below.
        super(id, num, EgaisProductInfo.STUB, null);
        // The constructor and setInvoiceDate both pass the date through DateUtils.copyDate, so
        // both write paths store it the same way. getInvoiceDate returns the stored field as is.
        this.wbDate = DateUtils.copyDate(invoiceDate);
        this.wbNumber = wbNumber;
        this.wbRegId = wbRegId;
        this.senderRarId = senderRarId;
    }

    /**
     * The accessors use the name invoiceDate, but the field is wbDate. With field access the
     * column follows the field name, so renaming the field, not the accessor, is what changes the
     * mapping.
     */
    @org.jetbrains.annotations.NotNull
    public Date getInvoiceDate() {
        return wbDate;
    }

    public void setInvoiceDate(@org.jetbrains.annotations.NotNull final Date invoiceDate) {
        this.wbDate = DateUtils.copyDate(invoiceDate);
    }

    @org.jetbrains.annotations.NotNull
    public String getWbNumber() {
        return wbNumber;
    }

    public void setWbNumber(@org.jetbrains.annotations.NotNull final String wbNumber) {
        this.wbNumber = wbNumber;
    }

    @org.jetbrains.annotations.NotNull
    public String getWbRegId() {
        return wbRegId;
    }

    public void setWbRegId(@org.jetbrains.annotations.NotNull final String wbRegId) {
        this.wbRegId = wbRegId;
    }

    @org.jetbrains.annotations.NotNull
    public String getSenderRarId() {
        return senderRarId;
    }

    public void setSenderRarId(@org.jetbrains.annotations.NotNull final String senderRarId) {
        this.senderRarId = senderRarId;
    }
}
