/*
 * Builds and saves the stock write-off transactions for one item of an assembly write-off
 * document, or for an event created elsewhere. The constructor fixes the event, the NDS values and
 * the operation info once. Subclasses implement process() and can pass per-product amounts to
 * createWriteoffTransactionsByRealAmounts, which turns each entry into a transaction sharing that
 * event and then adds one production transaction. The negate flag only flips the NDS sum copied
 * into transactions, through getSumNdsConsideringNegation.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.utils.collect.AmountMap;

public abstract class AbstractWriteoffEventProcessor {
    @NotNull
    private final ProductWriteoffEvent event;
    @Nullable
    private final BigDecimal ndsPercent;
    @Nullable
    private final BigDecimal sumNds;
    private final boolean negate;
    @Nullable
    private final OperationInfo modifiedInfo;
    @Nullable
    private final OperationInfo createdInfo;

    protected <TItem extends AssemblyWriteoffItem> AbstractWriteoffEventProcessor(@NotNull AssemblyWriteoffDocument<TItem> document, @NotNull TItem item, boolean negate) {
        super();

        // The event takes its transaction type, target account and counteragent from the document,
        // but its source store is resolved per item, so items of one document can be written off
        // from different stores.
        this.event = new ProductWriteoffEvent(document.getWriteoffTransactionType(), document.getStoreFromForItem(item), document.getAccountTo(), document.getCounteragentTo(), document, item);
        this.event.setSessionId(document.getSessionId());
        this.negate = negate;

        modifiedInfo = document.getModifiedInfo();
        createdInfo = document.getCreatedInfo();

        // NDS values are only available for invoice items
        if (item instanceof AbstractInvoiceItem) {
            this.ndsPercent = ((InvoiceItem) item).getNdsPercent();
            this.sumNds = ((InvoiceItem) item).getSumNds();
        } else {
            this.ndsPercent = null;
            this.sumNds = null;
        }
    }

    /**
     * With no document at hand, the NDS values and operation info are null and negation is off.
     */
    protected AbstractWriteoffEventProcessor(@NotNull ProductWriteoffEvent event) {
        super();

        this.event = event;
        this.ndsPercent = null;
        this.sumNds = null;
        this.negate = false;

        modifiedInfo = null;
        createdInfo = null;
    }

    public abstract void process();

    /**
     * Each entry is saved as its own transaction before the production transaction is saved. An
     * empty map still saves the production transaction.
     */
    protected void createWriteoffTransactionsByRealAmounts(AmountMap<Product, BigDecimal> amounts) {
        for (Map.Entry<Product, BigDecimal> entry : amounts.getAmounts().entrySet()) {
            createWriteoffTransactionByRealAmount(entry.getKey(), entry.getValue()).save();
        }
        createProductionTransaction().save();
    }

    /**
     * Leaves product and write-off amount null and carries the event's production amount instead,
     * the reverse of the per-product transactions below.
     */
    protected ProductWriteoffTransaction createProductionTransaction() {
        ProductWriteoffTransaction transaction = new ProductWriteoffTransaction(null, null, event.getProductionAmount(), event,
                getNdsPercent(), getSumNdsConsideringNegation(),
                getModifiedInfo(), getCreatedInfo());
        transaction.setCounteragentTo(event.getCounteragentTo());
        return transaction;
    }

    /**
     * The production amount is zero here, so among these transactions only the one from
     * createProductionTransaction carries it.
     */
    protected ProductWriteoffTransaction createWriteoffTransactionByRealAmount(Product innerProduct, BigDecimal writeoffAmount) {
        ProductWriteoffTransaction transaction = new ProductWriteoffTransaction(innerProduct, writeoffAmount, BigDecimal.ZERO, event,
                getNdsPercent(), getSumNdsConsideringNegation(),
                getModifiedInfo(), getCreatedInfo());
        transaction.setCounteragentTo(event.getCounteragentTo());
        return transaction;
    }

    @NotNull
    public ProductWriteoffEvent getEvent() {
        return event;
    }

    @Nullable
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    @Nullable
    public BigDecimal getSumNds() {
        return sumNds;
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    @Nullable
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    /**
     * Only the sum is negated, never the percentage. With sumNds 18.00 and negate set this returns
     * -18.00, and a null sum stays null whatever the flag.
     */
    @Nullable
    public BigDecimal getSumNdsConsideringNegation() {
        return sumNds != null && negate ? sumNds.negate() : sumNds;
    }

    public boolean isNegate() {
        return negate;
    }
}
