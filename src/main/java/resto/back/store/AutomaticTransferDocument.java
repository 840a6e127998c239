/*
 * An automatic document that may move goods between stores of different legal entities: its
 * processing then creates a production document (preparing dishes written off directly) and an
 * outgoing invoice (selling to the other entity), which it keeps links to.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface AutomaticTransferDocument {

    @Nullable
    OutgoingInvoice getExternalOutgoingInvoice();

    void setExternalOutgoingInvoice(@Nullable OutgoingInvoice externalOutgoingInvoice);

    @Nullable
    ProductionDocument getExternalProductionDocument();

    void setExternalProductionDocument(@Nullable ProductionDocument externalProductionDocument);
}
