/*
 * Holds the result of creating an outgoing EGAIS invoice: the invoice, which may be absent, and
 * the EGAIS queries returned with it.
 */
package resto.external.egais.service;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;

@DataClass
public class EgaisInvoiceCreateResult {

    @Nullable
    private EgaisOutgoingInvoice invoice;
    @NotNull
    private List<EgaisAbstractQuery<?>> queries;

    /**
     * Starts with no invoice and an empty list, so queries is never null.
     */
    @SuppressWarnings("unused")
    protected EgaisInvoiceCreateResult() {
        this.invoice = null;
        this.queries = new ArrayList<>();
    }

    /**
     * The given list is stored by reference, not copied.
     */
    public EgaisInvoiceCreateResult(@Nullable EgaisOutgoingInvoice invoice, @NotNull List<EgaisAbstractQuery<?>> queries) {
        this.invoice = invoice;
        this.queries = queries;
    }
}
