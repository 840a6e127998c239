/*
 * Builds the store operations report from accounting transactions of a period. Each transaction
 * is looked at from both sides: once with a store on its TO side (toFlag true, goods coming in)
 * and once with a store on its FROM side (toFlag false, goods going out, with sums negated). For
 * each side one grouped query runs whose columns the chosen detalizations append; each result row
 * becomes a report item, and items with equal keys are merged. Items the filter rejects are
 * dropped. The report also carries the store balance before and after the period and the incoming
 * and outgoing totals. Subclasses may change how items are keyed and merged.
 */
package resto.back.reports.store_operations;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.reports.store_operations.StoreOperationsDetalization.ResultHandler;
import resto.back.reports.store_operations.header_filler.AbstractDocumentHeaderFiller;
import resto.back.store.Store;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

public class StoreOperationsReportBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final IntervalCriteria<Date> period;
    @NotNull
    private final StoreOperationsReportGrouping grouping;
    @NotNull
    private final StoreOperationsReportFilter filter;

    public StoreOperationsReportBuilder(@NotNull IntervalCriteria<Date> period,
                                        @NotNull StoreOperationsReportGrouping grouping,
                                        @NotNull StoreOperationsReportFilter filter) {
        this.period = period;
        this.grouping = grouping;
        this.filter = filter;
    }

    /**
     * Runs the queries for both sides, merges and filters the items and computes the totals.
     */
    public StoreOperationsReport build() {
        grouping.fix();
        Map<Object, StoreOperationsReportItem> items = new LinkedHashMap<>();
        for (boolean toFlag : new boolean[]{true, false}) {
            for (StoreOperationsReportItem item : loadItems(toFlag)) {
                Object key = getItemKey(item);
                StoreOperationsReportItem existing = items.get(key);
                if (existing == null) {
                    items.put(key, item);
                } else {
                    aggregateItems(existing, item);
                }
            }
        }

        StoreOperationsReport report = new StoreOperationsReport();
        BigDecimal sumIncome = BigDecimal.ZERO;
        BigDecimal sumOutcome = BigDecimal.ZERO;
        for (StoreOperationsReportItem item : items.values()) {
            if (!filter.isSatisfiedBy(item)) {
                continue;
            }
            report.getItems().add(item);
            // Outgoing sums are negative, so the outcome total adds their negation.
            if (item.isIncoming()) {
                sumIncome = sumIncome.add(item.getSum());
            } else {
                sumOutcome = sumOutcome.subtract(item.getSum());
            }
        }
        BigDecimal startSum = loadStartBalance();
        report.setStartSum(startSum);
        report.setSumIncome(sumIncome);
        report.setSumOutcome(sumOutcome);
        report.setEndSum(startSum.add(sumIncome).subtract(sumOutcome));
        LOG.debug.format("Store operations report: %d of %d items kept", report.getItems().size(), items.size());
        return report;
    }

    /**
     * Key by which items are merged; by default all grouping values of the item.
     */
    protected Object getItemKey(StoreOperationsReportItem item) {
        return item.getKeyValues();
    }

    /**
     * Merges withItem into item: the measures are added and the primary store of withItem joins
     * the stores of item.
     */
    protected void aggregateItems(StoreOperationsReportItem item, StoreOperationsReportItem withItem) {
        item.add(withItem);
        item.setStore(withItem.getPrimaryStore());
    }

    /**
     * One item per row of the grouped query for the given side.
     */
    private List<StoreOperationsReportItem> loadItems(boolean toFlag) {
        ProjectionBuilder builder = new ProjectionBuilder();
        // PRODUCT_NDS reads the summed transaction sum through an equal projection.
        TypedProjection<Decimal> projSum = AccountingTransaction.SUM.typedSum();
        builder.append(projSum);
        List<ResultHandler> handlers = new ArrayList<>();
        // EnumSet keeps the declaration order, so handlers always run in the same order.
        EnumSet<StoreOperationsDetalization> detalizations = EnumSet.noneOf(StoreOperationsDetalization.class);
        detalizations.addAll(grouping.getDetalizations());
        for (StoreOperationsDetalization detalization : detalizations) {
            handlers.add(detalization.getHandler().appendProjection(builder, grouping, toFlag));
        }

        Criteria criteria = filter.createCriteria();
        criteria.add(AccountingTransaction.DATE.satisfies(period));
        criteria.add(storeSide(toFlag));

        List<StoreOperationsReportItem> result = new ArrayList<>();
        for (CriteriaResult row : builder.buildAndList(criteria)) {
            StoreOperationsReportItem item = new StoreOperationsReportItem();
            BigDecimal sum = DecimalUtils.guardNulls(row.get(projSum)).toBigDecimal();
            if (!toFlag) {
                sum = sum.negate();
            }
            // The defaults; OPERATION_DIRECTION and PRODUCT_NDS refine them.
            item.setIncoming(toFlag);
            item.setSum(sum);
            item.setCost(sum);
            for (ResultHandler handler : handlers) {
                handler.setValue(item, row);
            }
            item.setStore(item.getPrimaryStore());
            result.add(item);
        }
        return result;
    }

    /**
     * Requires the account on the given side to be one of the filter's stores, or any store when
     * the filter names none.
     */
    private Criterion storeSide(boolean toFlag) {
        IndexedProperty<Account> account = AccountingTransaction.getPartProperties(toFlag).getAccount();
        Collection<Store> stores = filter.getPrimaryStores();
        if (!stores.isEmpty()) {
            return account.isIn(stores);
        }
        DetachedCriteria isStore = DetachedCriteria.forClass(EntityRecord.class)
                .add(EntityRecord.TYPE.isEqualTo(Store.class.getSimpleName()))
                .setProjection(EntityRecord.ID.value());
        return account.isIn(isStore);
    }

    /**
     * Balance of the filtered stores before the period: all sums brought to them minus all sums
     * taken from them. Zero for a period without a lower bound.
     */
    private BigDecimal loadStartBalance() {
        if (period.getFrom() == null) {
            return BigDecimal.ZERO;
        }
        IntervalCriteria<Date> before = period.leftComplement();
        BigDecimal balance = BigDecimal.ZERO;
        for (boolean toFlag : new boolean[]{true, false}) {
            TypedProjection<Decimal> projSum = AccountingTransaction.SUM.typedSum();
            Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DATE.satisfies(before))
                    .add(storeSide(toFlag));
            List<Decimal> sums = ProjectionBuilder.list(criteria, projSum);
            BigDecimal sum = sums.isEmpty() ? BigDecimal.ZERO : DecimalUtils.guardNulls(sums.get(0)).toBigDecimal();
            balance = toFlag ? balance.add(sum) : balance.subtract(sum);
        }
        return balance;
    }

    /**
     * Sets on every item with a document the sum of all report items of that document, taken
     * without sign.
     */
    public static void fillItemsDocumentSum(@NotNull StoreOperationsReport report) {
        Map<Guid, BigDecimal> sums = new LinkedHashMap<>();
        for (StoreOperationsReportItem item : report.getItems()) {
            if (item.getDocumentId() != null) {
                sums.merge(item.getDocumentId(), item.getSum().abs(), BigDecimal::add);
            }
        }
        for (StoreOperationsReportItem item : report.getItems()) {
            @Nullable BigDecimal sum = item.getDocumentId() != null ? sums.get(item.getDocumentId()) : null;
            if (sum != null) {
                item.setDocumentSum(sum);
            }
        }
    }

    /**
     * Copies the document header fields (such as the comment) into every item with a document.
     */
    public static void fillItemsDocumentHeaderFields(@NotNull StoreOperationsReport report) {
        Multimap<Guid, StoreOperationsReportItem> itemsByDocument = ArrayListMultimap.create();
        for (StoreOperationsReportItem item : report.getItems()) {
            if (item.getDocumentId() != null) {
                itemsByDocument.put(item.getDocumentId(), item);
            }
        }
        if (!itemsByDocument.isEmpty()) {
            new HeaderFiller().fill(itemsByDocument);
        }
    }

    /**
     * Opens the filler's hook to this class.
     */
    private static final class HeaderFiller extends AbstractDocumentHeaderFiller {
        void fill(Multimap<Guid, StoreOperationsReportItem> items) {
            fillItemsHeaderFields(items);
        }
    }
}
