/*
 * Turns one assembly-chart product write-off event into saved accounting transactions. Each
 * processor wraps a single event, built either from a line of an uncorrected write-off document or
 * from an existing event. process() must be called to do the work. It optionally negates the event
 * and saves it, then looks up the prepared assembly chart valid on the event date and picks a
 * write-off strategy. From there it either writes off the chart's ingredients, scaled by the event
 * amount, or writes off the product itself in one direct transaction. Every transaction built here
 * is linked back to the event, and direct and production transactions also carry the event's NDS
 * values.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.documents.AbstractDocument;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор событий списания продукта.
 **/
public class AssemblyChartWriteoffEventProcessor extends AbstractWriteoffEventProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Создаем процессор из строки документа списания */
    public <TItem extends AssemblyWriteoffItem> AssemblyChartWriteoffEventProcessor(
            @NotNull AssemblyWriteoffDocument<TItem> document, @NotNull TItem item, boolean negate) {
        super(document, item, negate);

        // Corrected documents are refused with an IllegalArgumentException before any event work
        // happens.
        if (document.isCorrected()) {
            throw Exceptions.illegalArgument("Document should not be corrected");
        }
    }

    /** Создаем процессор из готового события списания */
    public AssemblyChartWriteoffEventProcessor(@NotNull ProductWriteoffEvent event) {
        super(event);
    }

    /** Рассчитать списываемое количество продукта */
    @NotNull
    public BigDecimal calculateWriteoffAmount(@NotNull BigDecimal assemblyAmount) {
        // Per-unit chart amount times the event amount: for example, 0.2 per unit with an event
        // amount of 5 gives 1.0 to write off.
        return assemblyAmount.multiply(getEvent().getAmount());
    }

    @Override
    public void process() {
        ProductWriteoffEvent event = getEvent();
        // Negation is applied before saving, so the stored event already carries the flipped sign.
        if (isNegate()) {
            event.negate();
        }
        event.save();

        // The chart is looked up by product and event date and may be null. Without a chart, the
        // strategy falls back to the default for the product type.
        PreparedAssemblyChart assemblyChart = PreparedAssemblyChartTable.getInstance().getByDate(event.getProduct(), event.getDate());
        ProductWriteoffStrategy writeoffStrategy = assemblyChart != null ?
                assemblyChart.getWriteoffStrategyFor(event.getStoreFrom()) :
                ProductWriteoffStrategy.getDefaultFor(event.getProduct().getType());

        // Since && binds tighter than ||, this reads as (production with a chart) or (a non-DIRECT
        // strategy). Only a DIRECT strategy on a non-production event, or on a production event
        // with no chart, takes the direct branch.
        if (event.isProduction() && assemblyChart != null || writeoffStrategy != ProductWriteoffStrategy.DIRECT) {
            // Without a chart this is an empty map, so no ingredient amounts reach the transaction
            // builder.
            AmountMap<Product, BigDecimal> amountMap = assemblyChart != null ?
                    assemblyChart.getProductsMap(event.getStoreFrom()).getFor(event.getProductSize(), event.getAmountFactor()) :
                    AmountMap.empty();
            AmountMap<Product, BigDecimal> writeoffAmounts = AmountMap.newInstance();
            for (Map.Entry<Product, BigDecimal> entry : amountMap.getAmounts().entrySet()) {
                // Each ingredient amount from the chart is scaled by the event amount through
                // calculateWriteoffAmount.
                writeoffAmounts.add(entry.getKey(), calculateWriteoffAmount(entry.getValue()));
            }
            createWriteoffTransactionsByRealAmounts(writeoffAmounts);
        } else {
            checkDirectWriteoffAllowed(assemblyChart);
            createDirectWriteoffTransaction().save();
        }
    }

    /**
     * The check only logs a warning and never throws, so the direct write-off still goes ahead
     * when a product size is set. The document is loaded only to put its type into the message and
     * may be absent.
     */
    public void checkDirectWriteoffAllowed(@Nullable PreparedAssemblyChart assemblyChart) {
        ProductWriteoffEvent event = getEvent();
        if (event.getProductSize() != null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            AbstractDocument<?> document = em.get(AbstractDocument.class, event.getWriteoffDocumentId());

            String message = String.format("Direct write-off with non-null product size is not supported. "
                            + "Document %s #%s on %s (id: %s/%s) needs to write off product '%s'%s with %s %s",
                    document == null ? null : document.getType(), event.getWriteoffDocumentNumber(),
                    DateUtils.DATETIME_ISO_FORMAT.format(event.getDate()),
                    event.getWriteoffDocumentId(), event.getDocumentItemId(), event.getProduct().getName(),
                    event.getIncomingOverrideProduct() == null ? "" : String.format("(overridden to '%s')", event.getIncomingOverrideProduct().getName()),
                    event.getProductSize().getName(), assemblyChart == null ?
                            "without assembly chart" : String.format("using %s", assemblyChart));
            LOG.warn(message);
        }
    }

    public ProductWriteoffTransaction createWriteoffTransaction(Product innerProduct, BigDecimal assemblyAmount) {
        ProductWriteoffTransaction transaction = createWriteoffTransactionByRealAmount(innerProduct,
                calculateWriteoffAmount(assemblyAmount));
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }

    @Override
    public ProductWriteoffTransaction createProductionTransaction() {
        ProductWriteoffTransaction newTransaction = super.createProductionTransaction();
        newTransaction.setWriteoffEvent(getEvent());
        setNdsIfUsed(newTransaction);
        return newTransaction;
    }

    private ProductWriteoffTransaction createDirectWriteoffTransaction() {
        // Passing ONE makes the written-off amount equal to the event amount itself. The receiving
        // side is then replaced with the event's target account, counteragent, incoming product
        // and production amount.
        ProductWriteoffTransaction newTransaction = createWriteoffTransaction(getEvent().getProduct(), BigDecimal.ONE);
        newTransaction.setToPart(new AccountingTransactionPart(
                getEvent().getAccountTo(),
                getEvent().getCounteragentTo(),
                getEvent().getIncomingProduct(),
                getEvent().getProductionAmount()));
        newTransaction.setWriteoffEvent(getEvent());
        setNdsIfUsed(newTransaction);
        return newTransaction;
    }

    /**
     * The NDS percent is always set. The NDS sum is set only when the source store does not use
     * costs without NDS.
     */
    private void setNdsIfUsed(ProductWriteoffTransaction newTransaction) {
        newTransaction.setNdsPercent(getNdsPercent());
        final Store store = getEvent().getStoreFrom();
        if (!StoreUtil.isUsingCostsWithoutNds(store)) {
            newTransaction.setSumNds(getSumNds());
        }
    }

    @Override
    protected ProductWriteoffTransaction createWriteoffTransactionByRealAmount(Product innerProduct, BigDecimal writeoffAmount) {
        ProductWriteoffTransaction transaction = super.createWriteoffTransactionByRealAmount(innerProduct, writeoffAmount);
        transaction.setWriteoffEvent(getEvent());
        return transaction;
    }

}
