/*
 * Builds the alcohol turnover report with one item per product, producer and store, combining
 * opening balances at the interval start with the transactions inside the interval. prepare fills
 * balances, and balances is null until it runs. fillItemsMap uses balances to seed items with a
 * non-zero opening balance before the parent adds transaction-driven items. createEmptyItem reads
 * balances again to set each new item's opening balance. appendItem turns every transaction row
 * into an info item, and the items are sorted by product, producer and store names.
 */
package resto.back.reports.alcohol;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.reports.alcohol.AlcoholTurnoverReportItem.Key;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholType;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.CriteriaResult;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.Named;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.Decimal;

/**
 * Формирует отчёт по обороту алкогольной продукции
 */
public class AlcoholTurnoverReportBuilder
        extends AbstractAlcoholReportBuilder<AlcoholTurnoverReport,
        Key,
        AlcoholTurnoverReportItem> {

    // Остатки на начало периода; весь остаток относится к первому производителю продукта
    private AmountMap<Key, BigDecimal> balances;

    public AlcoholTurnoverReportBuilder(@NotNull IntervalCriteria<Date> intervalCriteria,
                                        @NotNull Set<AlcoholType> alcoholTypes,
                                        @NotNull Collection<TransactionType> usedTransactions,
                                        @Nullable Collection<Store> stores) {
        super(intervalCriteria, alcoholTypes, usedTransactions, stores);
    }

    @Override
    protected void prepare() {
        super.prepare();

        balances = AmountMap.newInstance();

        final TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);
        // Prepared for fast repeated membership checks, since every store and product total below
        // is tested against it.
        final Collection<Product> products = CollectionsUtil.optimizeForContains(getProducts());
        final AmountMap<StoreProductPair, BigDecimal> totalsMap;
        // Without a store filter, totals cover all stores; otherwise only the given stores are
        // queried, in both cases as of the interval start.
        if (getStores() != null) {
            totalsMap = txDao.getTotalDetailedAmountForStores(getIntervalCriteria().getFrom(), getStores());
        } else {
            totalsMap = txDao.getTotalDetailedAmount(getIntervalCriteria().getFrom());
        }

        for (Map.Entry<StoreProductPair, BigDecimal> e : totalsMap.getAmounts().entrySet()) {
            final Product product = e.getKey().getProduct();
            if (products.contains(product)) {
                final List<User> producers = product.getProducersOrdered();
                if (producers.isEmpty()) {
                    // Products without producers are keyed with a null producer.
                    balances.add(new Key(product, null, e.getKey().getStore()), toDecaliters(product, Decimal.valueOf(e.getValue())).toBigDecimal());
                } else {
                    // For producers A and B and a total of 12 at store S, the key (product, A, S)
                    // gets 12 converted to decaliters and (product, B, S) gets zero.
                    final Iterator<User> iterator = producers.iterator();
                    // next() cannot fail here, because the empty list is handled above.
                    final User firstProducer = iterator.next();
                    balances.add(new Key(product, firstProducer, e.getKey().getStore()), toDecaliters(product, Decimal.valueOf(e.getValue())).toBigDecimal());
                    // Для остальных производителей необходимо установить остаток равный нулю
                    while (iterator.hasNext()) {
                        balances.add(new Key(product, iterator.next(), e.getKey().getStore()), BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    @Override
    protected void fillItemsMap(Map<Key, AlcoholTurnoverReportItem> items) {
        for (Map.Entry<Key, BigDecimal> initialBalance : balances.getAmounts().entrySet()) {
            // Zero balances, such as those set for secondary producers, create no item here; such
            // keys appear only if transactions reference them.
            if (!DecimalUtils.isNullOrZero(initialBalance.getValue())) {
                // computeIfAbsent keeps one item per key and sets its opening balance through
                // createEmptyItem.
                items.computeIfAbsent(initialBalance.getKey(), this::createEmptyItem);
            }
        }
        // Seeding first means items with a balance but no transactions in the interval still
        // appear in the report.
        super.fillItemsMap(items);
    }

    @Override
    protected AlcoholTurnoverReport buildReport(Collection<AlcoholTurnoverReportItem> items) {
        return new AlcoholTurnoverReport(getStores(), items);
    }

    @Override
    protected Key getKey(CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        return new Key(resultProjector.getProduct(criteriaResult),
                resultProjector.getProducer(criteriaResult),
                resultProjector.getStore(criteriaResult));
    }

    @Override
    protected AlcoholTurnoverReportItem createEmptyItem(Key key) {
        AlcoholTurnoverReportItem item = new AlcoholTurnoverReportItem(key.getProduct(), key.getProducer(), key.getStore());
        item.addInitialBalance(Decimal.valueOf(balances.getAmount(key)));
        return item;
    }

    @Override
    protected void appendItem(AlcoholTurnoverReportItem item, CriteriaResultProjector resultProjector,
                              CriteriaResult criteriaResult) {
        // Each transaction row adds a separate info item, built by the overridable
        // createTransactionInfoItem.
        item.addTransactionInfoItem(createTransactionInfoItem(resultProjector, criteriaResult));
    }

    @Override
    protected Comparator<AlcoholTurnoverReportItem> itemOrdering() {
        return Comparator
                .comparing(AlcoholTurnoverReportItem::getProduct, Named.COMPARATOR)
                .thenComparing(AlcoholTurnoverReportItem::getProducer, Named.COMPARATOR)
                .thenComparing(AlcoholTurnoverReportItem::getStore, Named.COMPARATOR);
    }
}
