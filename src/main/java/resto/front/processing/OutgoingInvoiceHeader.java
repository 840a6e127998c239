/*
 * Key for grouping sales into one outgoing invoice: the base header fields plus counteragent,
 * delivery order id, a number supplement and whether that supplement goes after the generated
 * number. The processor builds it from a sale; the second constructor rebuilds it from an existing
 * invoice.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

/**
 * Extends the base sales header with the invoice's counteragent and delivery numbering data.
 */
public class OutgoingInvoiceHeader extends BaseSalesDocumentHeader
{

    private User counteragent;
    @Nullable
    private Guid deliveryOrderId;
    @Nullable
    private String documentNumberSupplement;
    /**
     * True puts the supplement after the generated number, false puts it before.
     */
    private boolean deliveryNumberIsSuffix;

    protected OutgoingInvoiceHeader(
            ZonedDateTime dateIncoming, Store store, Account account,
            Account accountTo,
            User counteragent,
            Conception conception,
            Guid sessionId,
            @Nullable Guid deliveryOrderId,
            @Nullable String documentNumberSupplement,
            boolean deliveryNumberIsSuffix)
    {
        super(dateIncoming, store, account, accountTo, conception, sessionId);
        this.counteragent = counteragent;
        this.deliveryOrderId = deliveryOrderId;
        this.documentNumberSupplement = documentNumberSupplement;
        this.deliveryNumberIsSuffix = deliveryNumberIsSuffix;
    }

    /**
     * The invoice does not store the supplement or its position, so they come back as null and
     * false.
     */
    public OutgoingInvoiceHeader(@NotNull OutgoingInvoice doc)
    {
        this(
                doc.getDateTimeIncoming(),
                doc.getDefaultStore(),
                doc.getRevenueAccount(),
                doc.getAccountTo(),
                doc.getCounteragentTo(),
                doc.getConception(),
                doc.getSessionId(),
                doc.getDeliveryOrderId(), null, false
        );
    }

    public User getCounteragent()
    {
        return counteragent;
    }

    public void setCounteragent(User counteragent)
    {
        this.counteragent = counteragent;
    }

    @Nullable
    String getDocumentNumberSupplement()
    {
        return documentNumberSupplement;
    }

    boolean isDeliveryNumberIsSuffix()
    {
        return deliveryNumberIsSuffix;
    }

    @Nullable
    public Guid getDeliveryOrderId()
    {
        return deliveryOrderId;
    }

    /**
     * Only the counteragent is added to the hash keys; the delivery fields take part in equality
     * alone.
     */
    @Override
    @NotNull
    protected List<Object> getHashKeys()
    {
        List<Object> res = Lists.newArrayList(super.getHashKeys());
        res.add(getCounteragent());
        return res;
    }

    /**
     * Two headers for different delivery orders or supplements are never equal, even with the same
     * counteragent and date.
     */
    @Override
    protected boolean specificEquals(Object obj)
    {
        return super.specificEquals(obj) && obj instanceof OutgoingInvoiceHeader
                && Objects.equal(getCounteragent(), ((OutgoingInvoiceHeader) obj).getCounteragent())
                && Objects.equal(getDocumentNumberSupplement(), ((OutgoingInvoiceHeader) obj).getDocumentNumberSupplement())
                && Objects.equal(getDeliveryOrderId(), ((OutgoingInvoiceHeader) obj).getDeliveryOrderId())
                && Objects.equal(isDeliveryNumberIsSuffix(), ((OutgoingInvoiceHeader) obj).isDeliveryNumberIsSuffix());
    }
}
