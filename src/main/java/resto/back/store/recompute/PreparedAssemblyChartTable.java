/*
 * Keeps a per-product time table of prepared assembly charts and brings stored write-off
 * transactions in line with it. recomputePrepared builds charts for an interval, splitting it
 * wherever the chart or one of its ingredients' prepared charts begins, chains their end dates and
 * inserts them. When a chart changes over an interval, computeUpdate loads that interval's
 * write-off events, groups them by source store and passes them to updateEventsWriteoff. That
 * method turns the difference between the old and new product maps into updated, created and
 * deleted ProductWriteoffTransactions. The missing-chart case is modelled as a direct write-off of
 * the product itself.
 */
package resto.back.store.recompute;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartWriteoffEventProcessor;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.back.timetable.OptimizedTimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.core.RestoServiceLocator;
import resto.db.XMLConverter;
import resto.index.IntervalCriteria;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

public class PreparedAssemblyChartTable extends OptimizedTimeTable<Product, PreparedAssemblyChart> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public PreparedAssemblyChartTable(TimeTableItemDaoFactory itemDaoFactory) {
        // The table is keyed by product, read through PreparedAssemblyChart.PRODUCT.
        super(PreparedAssemblyChart.class, PreparedAssemblyChart.PRODUCT, itemDaoFactory);
    }

    @Override
    protected void computeUpdate(Product key, Date dateFrom, Date dateTo, PreparedAssemblyChart newAssemblyChart, PreparedAssemblyChart oldAssemblyChart) {
        // Loads every write-off event of the key product in the changed interval, whatever store
        // it came from.
        Collection<ProductWriteoffEvent> events = RestoServiceLocator.get(StoreEventsDao.class).getWriteoffEvents(key, IntervalCriteria.betweenIncludingLower(dateFrom, dateTo));

        // Grouped by source store, because the product maps and write-off strategy of a chart
        // depend on the store.
        Multimap<Store, ProductWriteoffEvent> storeToEvents = Functions.split(events, event -> event.getStoreFrom());
        for (Store store : storeToEvents.keySet())
            computeUpdate(key, newAssemblyChart, oldAssemblyChart, store, storeToEvents.get(store));
    }

    protected static void computeUpdate(
            Product key,
            PreparedAssemblyChart newAssemblyChart,
            PreparedAssemblyChart oldAssemblyChart,
            Store store,
            Collection<ProductWriteoffEvent> events
    ) {
        // A map that writes off the key product itself; it stands in for a missing old or new
        // chart.
        ProductsMap directWriteoffAmount = ProductsMap.newDirectWriteoff(key);
        // For example, with no old chart and a new chart holding A and B, the diff deletes the key
        // product and adds A and B.
        ProductsMap oldAmounts = oldAssemblyChart != null ? oldAssemblyChart.getProductsMap(store) : directWriteoffAmount;
        ProductsMap newAmounts = newAssemblyChart != null ? newAssemblyChart.getProductsMap(store) : directWriteoffAmount;

        // Production events are always reconciled against the charts' own product maps, whatever
        // the write-off strategy.
        updateEventsWriteoff(newAssemblyChart, oldAmounts, newAmounts,
                Iterators.filter(events.iterator(), new Predicate<ProductWriteoffEvent>() {
                    @Override
                    public boolean apply(ProductWriteoffEvent event) {
                        return event.isProduction();
                    }
                }));

        // For non-production events a DIRECT strategy replaces the chart's map with the direct
        // map; oldAmounts and newAmounts are reassigned only after the production pass has used
        // them.
        if (oldAssemblyChart != null && oldAssemblyChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT)
            oldAmounts = directWriteoffAmount;
        if (newAssemblyChart != null && newAssemblyChart.getWriteoffStrategyFor(store) == ProductWriteoffStrategy.DIRECT)
            newAmounts = directWriteoffAmount;
        updateEventsWriteoff(newAssemblyChart, oldAmounts, newAmounts,
                Iterators.filter(events.iterator(), new Predicate<ProductWriteoffEvent>() {
                    @Override
                    public boolean apply(ProductWriteoffEvent event) {
                        return !event.isProduction();
                    }
                }));
    }

    private static void updateEventsWriteoff(
            @Nullable PreparedAssemblyChart newAssemblyChart,
            ProductsMap oldAmounts,
            ProductsMap newAmounts,
            Iterator<ProductWriteoffEvent> events
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updateEventsWriteoff(%s, %s)", oldAmounts, newAmounts));
        }

        // Nothing to do without events, and nothing changes when both maps are equal.
        if (!events.hasNext())
            return;

        if (newAmounts.equals(oldAmounts))
            return;

        // Diffs are cached per pair of product size and amount factor, since the old-to-new
        // difference depends only on those two values and each pair is computed once.
        final Map<Pair<ProductSize, BigDecimal>, AmountMap.Diff<Product, BigDecimal>> diffs = new LinkedHashMap<Pair<ProductSize, BigDecimal>, AmountMap.Diff<Product, BigDecimal>>();
        // Transactions to delete are collected across all events and deleted only after the loop
        // ends.
        final ArrayList<ProductWriteoffTransaction> deletedTransactions = new ArrayList<ProductWriteoffTransaction>();
        final Set<Product> processedProducts = new HashSet<Product>(newAmounts.size());

        final TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);

        while (events.hasNext()) {
            ProductWriteoffEvent event = events.next();
            final AssemblyChartWriteoffEventProcessor eventProcessor = new AssemblyChartWriteoffEventProcessor(event);
            // For example, two events with the same size and factor share a single diff
            // computation.
            final AmountMap.Diff<Product, BigDecimal> diff = diffs.computeIfAbsent(
                    Pair.with(event.getProductSize(), event.getAmountFactor()),
                    p -> newAmounts.getFor(event.getProductSize(), event.getAmountFactor())
                    .getDifferenceWith(oldAmounts.getFor(event.getProductSize(), event.getAmountFactor())));
            // An empty diff means this event's transactions need no change.
            if (diff.isEmpty())
                continue;
            final AmountMap<Product, BigDecimal> itemsToUpdate = diff.getChangedItems();
            final AmountMap<Product, BigDecimal> itemsToInsert = diff.getAddedItems();
            final Set<Product> itemsToDelete = diff.getDeletedItems();
            // Reset for every event: the set tracks which written-off products this event's
            // transactions already cover.
            processedProducts.clear();
            final List<ProductWriteoffTransaction> transactions = new ArrayList<ProductWriteoffTransaction>(dao.getByWriteoffEvent(event));
            ProductWriteoffTransaction productionTransaction = null;
            for (ProductWriteoffTransaction tr : transactions) {
                if (tr.isProductionTransaction()) {
                    productionTransaction = tr;
                    break;
                }
            }
            // Every event needs a production transaction, because inserted items equal to the
            // event's product are written onto it; a missing one is created and saved.
            if (productionTransaction == null) {
                LOG.warn.format("Fixing missing production transaction for event %s", event);
                productionTransaction = eventProcessor.createProductionTransaction();
                productionTransaction.save();
                transactions.add(productionTransaction);
            }

            for (ProductWriteoffTransaction tr : transactions) {
                Product innerProduct = tr.getProductWrittenOff();
                if (innerProduct == null)
                    continue;
                // A second transaction for a product already seen in this event is queued for
                // deletion, so each product keeps one transaction.
                if (!processedProducts.add(innerProduct)) {
                    deletedTransactions.add(tr);
                    continue;
                }

                if (itemsToDelete.contains(innerProduct)) {
                    // The production transaction is emptied rather than deleted, so the event
                    // keeps it.
                    if (tr.isProductionTransaction()) {
                        tr.setAmountWrittenOff(null);
                        tr.setProductWrittenOff(null);
                        tr.setSum(null);
                    } else {
                        deletedTransactions.add(tr);
                    }
                } else if (itemsToUpdate.contains(innerProduct)) {
                    final BigDecimal innerAmount = itemsToUpdate.getAmount(innerProduct);
                    // Changed items get a new amount computed by the event processor from the
                    // chart amount.
                    final BigDecimal writeoffAmount = eventProcessor.calculateWriteoffAmount(innerAmount);
                    tr.setAmountWrittenOff(writeoffAmount);
                }
            }
            for (Product innerProduct : itemsToInsert.getKeys()) {
                final BigDecimal innerAmount = itemsToInsert.getAmount(innerProduct);
                // An added item equal to the event's own product is a direct write-off: the
                // processor checks this is allowed under the new chart, and the amount is put on
                // the production transaction instead of a new transaction.
                if (innerProduct.equals(event.getProduct())) {
                    eventProcessor.checkDirectWriteoffAllowed(newAssemblyChart);
                    final BigDecimal writeoffAmount = eventProcessor.calculateWriteoffAmount(innerAmount);
                    productionTransaction.setAmountWrittenOff(writeoffAmount);
                    productionTransaction.setProductWrittenOff(innerProduct);
                } else {
                    final ProductWriteoffTransaction writeoffTransaction = eventProcessor.createWriteoffTransaction(innerProduct, innerAmount);
                    writeoffTransaction.save();
                }
            }
        }
        // Deletion runs once, after every event has been processed.
        for (ProductWriteoffTransaction tr : deletedTransactions) {
            tr.delete();
        }
    }

    // Возвращает подготовленные технологические карты для каждой даты начала периода внутри заданного изменения
    private List<PreparedAssemblyChart> createPreparedCharts(AssemblyChart assemblyChart, Date dateFrom, Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("createPreparedCharts(%s, %s, %s)", assemblyChart, dateFrom, dateTo));
        }

        // The sorted set removes duplicate dates and yields them in order, so each date starts
        // exactly one prepared chart.
        SortedSet<Date> dates = new TreeSet<Date>();
        dates.add(dateFrom);
        // If the source chart begins after dateFrom, its own start also becomes a boundary.
        if (assemblyChart.getDateFrom().after(dateFrom)) {
            dates.add(assemblyChart.getDateFrom());
        }
        for (AssemblyChartItem item : assemblyChart.getItems()) {
            // Only ingredient charts starting strictly inside the interval add boundaries. For
            // example, an interval from day 1 to day 30 with an ingredient chart starting on day
            // 10 yields charts for day 1 and day 10.
            IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.betweenExclusive(dateFrom, dateTo);
            Collection<PreparedAssemblyChart> innerCharts = getAllByCriteria(item.getProduct(), dateFromCriteria);
            for (PreparedAssemblyChart innerChart : innerCharts) {
                dates.add(innerChart.getDateFrom());
            }
        }

        List<PreparedAssemblyChart> r = new ArrayList<PreparedAssemblyChart>();
        for (Date date : dates) {
            PreparedAssemblyChart existingPreparedAssemblyChart = getByDate(assemblyChart.getProduct(), date);
            final PreparedAssemblyChart preparedAssemblyChart;
            // An existing chart is reused only when it starts exactly on this date; a chart merely
            // covering the date gives rise to a new one.
            if (existingPreparedAssemblyChart == null || !existingPreparedAssemblyChart.getDateFrom().equals(date)) {
                preparedAssemblyChart = new PreparedAssemblyChart(
                        assemblyChart.getProduct(),
                        date,
                        assemblyChart.getProductSizeAssemblyStrategy());
            } else {
                // The existing chart is deep-cloned, not edited, and takes the source chart's size
                // strategy before it is rebuilt.
                preparedAssemblyChart = XMLConverter.INSTANCE.deepClone(existingPreparedAssemblyChart, false);
                preparedAssemblyChart.setProductSizeAssemblyStrategy(assemblyChart.getProductSizeAssemblyStrategy());
            }
            preparedAssemblyChart.build();
            r.add(preparedAssemblyChart);
        }

        return r;
    }

    public void recomputePrepared(@NotNull Product product, @Nullable AssemblyChart assemblyChart, Date dateFrom, Date dateTo) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("recomputePrepared(%s, %s, %s, %s)", product, assemblyChart, dateFrom, dateTo));
        }

        // With no assembly chart, the product is written off directly: one item of the product
        // itself, default size, amount 1, with DIRECT strategy across the interval.
        if (assemblyChart == null) {
            PreparedAssemblyChart chartBefore = getByDate(product, dateFrom);
            // True only when an earlier chart covers dateFrom and starts strictly before it.
            boolean hasChartBefore = chartBefore != null && chartBefore.getDateFrom().before(dateFrom);

            PreparedAssemblyChart chart = new PreparedAssemblyChart(product, dateFrom, ProductSizeAssemblyStrategy.COMMON);
            chart.setDateTo(dateTo);
            chart.setWriteoffStrategy(ProductWriteoffStrategy.DIRECT);
            chart.getItems().add(new PreparedAssemblyChartItem(product, null, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, BigDecimal.ONE, chart));
            insertItemOver(chart);

            // With no earlier chart, the inserted chart is removed again, and saveItemAndCompute
            // runs with it as the new chart and deleteItemInternal's result as the chart to
            // recompute against.
            if (!hasChartBefore) {
                PreparedAssemblyChart chartToRecompute = deleteItemInternal(chart);
                saveItemAndCompute(chart.getKey(), chart.getDateFrom(), chart.getDateTo(), chartToRecompute, chart);
            }

            return;
        }

        List<PreparedAssemblyChart> newAssemblyCharts = createPreparedCharts(assemblyChart, dateFrom, dateTo);
        for (int i = 0; i < newAssemblyCharts.size(); i++) {
            PreparedAssemblyChart newAssemblyChart = newAssemblyCharts.get(i);
            // Each chart ends where the next begins, and the last ends at dateTo; charts whose
            // interval fails isValid are not inserted.
            newAssemblyChart.setDateTo(i < newAssemblyCharts.size() - 1 ? newAssemblyCharts.get(i + 1).getDateFrom() : dateTo);
            if (newAssemblyChart.getDateInterval().isValid())
                insertItemOver(newAssemblyChart);
        }
    }

    public static PreparedAssemblyChartTable getInstance() {
        // Returns the instance registered with RestoServiceLocator.
        return RestoServiceLocator.get(PreparedAssemblyChartTable.class);
    }
}
