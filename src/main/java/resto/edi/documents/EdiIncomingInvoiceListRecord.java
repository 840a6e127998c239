/*
 * List row of an incoming EDI invoice: the incoming invoice columns plus the EDI order it answers
 * and whether the invoice was entered by hand rather than received from the EDI system (it has
 * no EDI identifier then).
 */
package resto.edi.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.IncomingInvoiceListRecord;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class EdiIncomingInvoiceListRecord extends IncomingInvoiceListRecord {

    // заказ, на который пришла накладная
    @Nullable
    private Guid ediOrderId;

    // накладная создана вручную, а не получена из EDI-системы
    private boolean manual;

    protected EdiIncomingInvoiceListRecord() {
    }

    public EdiIncomingInvoiceListRecord(@Nullable Guid ediOrderId, boolean manual) {
        this.ediOrderId = ediOrderId;
        this.manual = manual;
    }

    @Nullable
    public Guid getEdiOrderId() {
        return ediOrderId;
    }

    public boolean isManual() {
        return manual;
    }
}
