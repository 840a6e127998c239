/*
 * List row of an incoming invoice: whether any row's actual amount differs from the invoiced one,
 * whether prices deviate from the supplier's price list, the supplier's document number and
 * invoice, the delivery marks, and the automatic and editable flags.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class IncomingInvoiceListRecord extends AccountingDocumentListRecord {

    private boolean hasDifference;
    private boolean hasPriceDeviations;
    @DefaultNull
    @Nullable
    private String incomingDocumentNumber;
    @DefaultNull
    @Nullable
    private String invoice;
    /**
     * The delivery marks are Boolean rather than boolean, so null stays distinct from false and
     * shows a mark that was never set.
     */
    @DefaultNull
    @Nullable
    private Boolean matchesToTheOrder;
    @DefaultNull
    @Nullable
    private Boolean deliveryOnTime;
    /**
     * These flags are declared here and not inherited from EditableDocumentListRecord, a sibling
     * class under AccountingDocumentListRecord. copyFrom only copies fields of classes that both
     * records are instances of, so copying from an EditableDocumentListRecord brings over the
     * shared AccountingDocumentListRecord columns but leaves automatic and editable unchanged.
     */
    private boolean automatic;
    private boolean editable;

    /**
     * Leaves every flag false and every nullable column null until setters or copyFrom fill them.
     */
    protected IncomingInvoiceListRecord() {
    }

    /**
     * hasDifference and incomingDocumentNumber have no setters, so they are set only here or by
     * copyFrom, which writes the fields directly when given another IncomingInvoiceListRecord.
     */
    public IncomingInvoiceListRecord(boolean hasDifference, @Nullable String incomingDocumentNumber) {
        this.hasDifference = hasDifference;
        this.incomingDocumentNumber = incomingDocumentNumber;
    }

    public boolean isHasDifference() {
        return hasDifference;
    }

    public boolean isHasPriceDeviations() {
        return hasPriceDeviations;
    }

    public void setHasPriceDeviations(boolean hasPriceDeviations) {
        this.hasPriceDeviations = hasPriceDeviations;
    }

    @Nullable
    public String getIncomingDocumentNumber() {
        return incomingDocumentNumber;
    }

    @Nullable
    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(@Nullable String invoice) {
        this.invoice = invoice;
    }

    @Nullable
    public Boolean getMatchesToTheOrder() {
        return matchesToTheOrder;
    }

    public void setMatchesToTheOrder(@Nullable Boolean matchesToTheOrder) {
        this.matchesToTheOrder = matchesToTheOrder;
    }

    @Nullable
    public Boolean getDeliveryOnTime() {
        return deliveryOnTime;
    }

    public void setDeliveryOnTime(@Nullable Boolean deliveryOnTime) {
        this.deliveryOnTime = deliveryOnTime;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
