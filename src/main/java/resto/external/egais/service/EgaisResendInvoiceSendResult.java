/*
 * Holds the outcome of resending incoming EGAIS invoices: the invoices that still need confirming
 * and a count of requests. It is a @DataClass with a protected no-argument constructor and setters
 * besides the public constructor. Its toString prints only the size of the list, not the invoices.
 */
package resto.external.egais.service;

import com.google.common.base.MoreObjects;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class EgaisResendInvoiceSendResult {
    /**
     * The field carries two not-null annotations, javax validation and JetBrains. The no-argument
     * constructor leaves it unset until the setter is called.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<EgaisIncomingInvoice> invoicesToConfirm;

    private int requestsCount;

    @SuppressWarnings("UnusedDeclaration")
    protected EgaisResendInvoiceSendResult() {
    }

    public EgaisResendInvoiceSendResult(@org.jetbrains.annotations.NotNull List<EgaisIncomingInvoice> invoicesToConfirm,
                                        int requestsCount) {
        this.invoicesToConfirm = invoicesToConfirm;
        this.requestsCount = requestsCount;
    }

    @org.jetbrains.annotations.NotNull
    public List<EgaisIncomingInvoice> getInvoicesToConfirm() {
        return invoicesToConfirm;
    }

    public void setInvoicesToConfirm(@org.jetbrains.annotations.NotNull List<EgaisIncomingInvoice> invoicesToConfirm) {
        this.invoicesToConfirm = invoicesToConfirm;
    }

    public int getRequestsCount() {
        return requestsCount;
    }

    public void setRequestsCount(int requestsCount) {
        this.requestsCount = requestsCount;
    }

    @Override
    public String toString() {
        // tryGetSize is used for the list, so the output shows how many invoices there are rather
        // than each invoice.
        return MoreObjects.toStringHelper(this)
                .add("invoicesToConfirm", CollectionsUtil.tryGetSize(invoicesToConfirm))
                .add("requestsCount", requestsCount)
                .toString();
    }
}
