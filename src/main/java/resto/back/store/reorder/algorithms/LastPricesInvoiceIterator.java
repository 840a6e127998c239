/*
 * Finds the last income prices per container for a set of store-product pairs. getPrices first
 * builds the set of containers each product has been received in. Invoices outside the current
 * period are read with a SQL query, memoized per supplier in the static CACHED_CONTAINERS.
 * Invoices inside the period are read from loaded documents within a transaction. That container
 * map then seeds a LastPricesIncomeProcessor, and the inherited iterate walks the invoices for the
 * given date and pairs, filling the result map that getPrices returns.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.LoadedDocuments;
import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Итератор последних цен из поставок.
 */
public class LastPricesInvoiceIterator extends LastIncomesInvoiceIterator {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Кэш контейнеров товаров поставщика вне текущего периода.
     */
    @NotNull
    public final static Map<User, Map<Guid, Set<Guid>>> CACHED_CONTAINERS = Maps.newHashMap();

    /**
     * Контейнеры товаров, используемые хотя бы в одной поставке.
     */
    @NotNull
    private final Map<Guid, Set<Guid>> containersByProducts = Maps.newHashMap();

    /**
     * A null supplier means no supplier filter in either container lookup, and null is then used
     * as the key in both static caches.
     */
    public LastPricesInvoiceIterator(@Nullable User supplier) {
        super(supplier);
    }

    /**
     * Находит последние цены поставок по контейнерам для каждой пары <склад, продукт>.
     *
     * @param date              дата, на которую ищутся цены
     * @param productsAndStores пары <склад, продукт>
     * @return цены по контейнерам для каждой пары.
     */
    @NotNull
    public Map<StoreProductPair, Map<Guid, BigDecimal>> getPrices(@NotNull final Date date,
                                                                  @NotNull final Collection<StoreProductPair> productsAndStores) {
        LOG.debug("getPrices begin");

        // Outside-period containers are gathered first, then inside-period containers are merged
        // into the same map, so each product's set covers both ranges.
        getProductsContainersOutsidePeriod();
        // The inside-period step runs through runTransacted, and the method itself asserts that it
        // runs within the executor context.
        RestoServiceLocator.get(EntityManager.class).runTransacted(this::getProductsContainersInsidePeriod);

        final Map<StoreProductPair, Map<Guid, BigDecimal>> resultPrices = Maps.newHashMap();
        // The processor reads containersByProducts and writes resultPrices by reference, so the
        // container map must be complete before iterate starts.
        iterate(date, productsAndStores, new LastPricesIncomeProcessor(supplier, containersByProducts, resultPrices));
        LOG.debug("getPrices end");

        return resultPrices;
    }

    private void getProductsContainersOutsidePeriod() {
        // The cache is keyed by supplier, with null covering all suppliers, and a hit skips the
        // query entirely.
        final Map<Guid, Set<Guid>> cached = CACHED_CONTAINERS.get(supplier);
        if (cached != null) {
            cached.forEach((k, v) -> containersByProducts.put(k, Sets.newHashSet(v)));
        } else {
            // The start of the current period splits invoices: those with dateIncoming strictly
            // before it count as outside the period.
            final Date periodStart = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true).getFrom();
            HibernateSession.execReadonly(() -> {
                final Map<Guid, Set<Guid>> result = Maps.newHashMap();
                // The supplier condition is appended only when a supplier is given, so the
                // parameter array below has one value without a supplier and two with one.
                // Grouping by product and container, with a null containerId folded to one
                // constant id, returns each pair once.
                final String sql =
                        "  SELECT invItem.product                                                                    \n" +
                                "       , COALESCE(invItem.containerId, '00000000-0000-0000-0000-000000000000') containerId  \n" +
                                "    FROM IncomingInvoice invoice                                                            \n" +
                                "    JOIN IncomingInvoiceItem invItem ON invoice.id = invItem.invoice_id                     \n" +
                                "   WHERE invoice.status = 1                                                                 \n" +
                                "     AND invoice.dateIncoming < ?                                                           \n" +
                                "     " + (supplier == null ? "" : "AND invoice.supplier = ?") +
                                "                           \n" +
                                "GROUP BY invItem.product                                                                    \n" +
                                "       , COALESCE(invItem.containerId, '00000000-0000-0000-0000-000000000000')              \n";

                final QueryBuilder qb = supplier == null ? new QueryBuilder(sql, new Object[]{periodStart}) :
                        new QueryBuilder(sql, new Object[]{periodStart, supplier});

                final Connection connection = HibernateSession.getJDBCConnection();
                qb.executeQuery(connection, (ResultSet rs) -> {
                    while(rs.next()) {
                        final Guid productId = DBUtil.getGuid(rs, "product", connection);
                        final Guid containerId = DBUtil.getGuid(rs, "containerId", connection);
                        // Each product collects the distinct containers it was received in, and
                        // its set is created on first sight.
                        result.computeIfAbsent(productId, k -> Sets.newHashSet()).add(containerId);
                    }
                });
                result.forEach((k, v) -> containersByProducts.put(k, Sets.newHashSet(v)));
                // Memoizes the result so later iterators with the same supplier skip the query.
                CACHED_CONTAINERS.put(supplier, result);
            });
        }
    }

    private void getProductsContainersInsidePeriod() {
        // Fails unless called within the executor context; getPrices reaches this method through
        // runTransacted.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final IntervalCriteria<Date> insidePeriod = entityManager.getCurrentPeriod(true);

        // Keeps only processed invoices of the current period, and only the given supplier's
        // invoices when one is set, matching the supplier filter of the outside-period query.
        final List<IncomingInvoice> invoices = RestoServiceLocator.get(LoadedDocuments.class)
                .getDocumentsReadOnly(IncomingInvoice.class, insidePeriod).stream()
                .filter(invoice -> invoice.getStatus() == DocumentStatus.PROCESSED
                        && (supplier == null || supplier.equals(invoice.getSupplier())))
                .collect(Collectors.toList());

        for (IncomingInvoice invoice : invoices) {
            for (IncomingInvoiceItem item : invoice.getItems()) {
                // Adds each item's container to its product's set, creating the set the first time
                // the product appears.
                containersByProducts.computeIfAbsent(item.getProduct().getId(), k -> Sets.newHashSet())
                        .add(item.getContainerId());
            }
        }
    }
}
