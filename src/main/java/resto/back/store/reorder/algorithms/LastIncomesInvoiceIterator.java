/*
 * Walks backwards through the latest incoming-invoice dates of a set of store/product pairs,
 * handing matching invoice items to a LastIncomeProcessor until it accepts one for each pair.
 * iterate first loops over dates inside the current period in one transaction, using loaded
 * documents. Pairs whose last income is before the period start are parked, merged back, offered
 * to the processor's cache, and the rest are searched in all documents in a read-only Hibernate
 * session. Each round asks PriceTable for last income dates and processes the invoices of those
 * dates. Pairs still unresolved move to the earlier documented date from getDateFromBefore. One
 * counter, shared by both loops, drives the periodic interrupt check.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AllDocuments;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.DefaultThreadInterrupter;
import resto.core.RestoServiceLocator;
import resto.core.ThreadInterrupter;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class LastIncomesInvoiceIterator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The interrupt check runs only on rounds where the counter is a multiple of this value.
     */
    private static final int COUNT_50 = 50;

    private final ThreadInterrupter interrupter = new DefaultThreadInterrupter();

    /**
     * Incremented after every round of either loop and never reset, so a second call to iterate on
     * the same instance continues the count.
     */
    private int iterationNumber = 1;

    ///////////////////////////////////////////////////////////////////////////

    @Nullable protected User supplier;

    /**
     * The supplier may be null; it is passed unchanged to every invoice query in getInvoices.
     */
    public LastIncomesInvoiceIterator(@Nullable User supplier) {
        this.supplier = supplier;
    }

    /**
     * The date is the upper bound for the first last-income lookup, and every pair starts there.
     * The processor gets each candidate item, may answer from its cache, and has done called once
     * both loops have finished without an exception.
     */
    protected void iterate(@NotNull Date date,
                           @NotNull Collection<StoreProductPair> productsAndStores,
                           @NotNull LastIncomeProcessor lastIncomeProcessor) {
        trace(() -> String.format("Iterate(date: %s, productsAndStores: %d, currentPeriod.From: %s)",
                date.toString(),
                productsAndStores.size(),
                RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true).getFrom().toString()));

        // Maps a date to be queried to the pairs still unresolved at it; both loops replace its
        // contents in place after every round.
        Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates = Maps.newHashMap();
        // The pairs are copied into a new set, so the removals below never touch the caller's
        // collection.
        productsAndStoresByIncomeDates.put(date, Sets.newHashSet(productsAndStores));

        // Collects pairs whose last income falls before the period start, keyed to that date, for
        // the all-documents search.
        Map<StoreProductPair, Date> outsidePeriodIncomeDates = Maps.newHashMap();
        // Проход по датам поступлений внутри текущего периода

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // The loop ends when nothing is left or a round found no last income inside the
            // period. Pairs already stepped back to earlier dates in that round stay in the map
            // and go on to the outside search.
            while (!iterationInsidePeriod(productsAndStoresByIncomeDates, lastIncomeProcessor, outsidePeriodIncomeDates)) {
                assertInterrupted();
            }
        });

        // Собираем продукты прошедшие всю "внутреннюю" фильтрацию
        for (Map.Entry<StoreProductPair, Date> pair : outsidePeriodIncomeDates.entrySet()) {
            // Parked pairs are added under their own last income date, beside any pairs the inside
            // loop left behind.
            Date incomeDate = pair.getValue();
            StoreProductPair storeProductPair = pair.getKey();
            productsAndStoresByIncomeDates.computeIfAbsent(incomeDate, k -> Sets.newHashSet()).add(storeProductPair);
        }

        // Cache hits are removed here, before any all-documents query is made for them.
        if (!productsAndStoresByIncomeDates.isEmpty()) {
            // Отбросим то, что уже обработано из кэша
            processCache(productsAndStoresByIncomeDates, lastIncomeProcessor);
        }

        // The outside loop runs only if something survived the cache; otherwise no read-only
        // session is opened.
        if (!productsAndStoresByIncomeDates.isEmpty()) {
            HibernateSession.execReadonly(() -> {
                while (!iterationOutsidePeriod(productsAndStoresByIncomeDates, lastIncomeProcessor)) {
                    assertInterrupted();
                }
            });
        }

        lastIncomeProcessor.done();
    }

    /**
     * The counter is incremented before this check, so the first check happens right after round
     * 49, when the counter reaches 50.
     */
    private void assertInterrupted() {
        if (iterationNumber % COUNT_50 == 0) {
            interrupter.assertInterrupted(Thread.currentThread());
        }
    }

    /**
     * Runs one round over every pending date and returns true when no pairs are left or when no
     * pair had a last income on or after the period start.
     */
    private boolean iterationInsidePeriod(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                          @NotNull LastIncomeProcessor lastIncomeProcessor,
                                          @NotNull Map<StoreProductPair, Date> outsidePeriodIncomeDates) {
        trace(() -> String.format("Begin iterationInsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                iterationNumber,
                productsAndStoresByIncomeDates.size()));

        // Stays true unless some date in this round produced a last income inside the period.
        boolean insidePeriodIterationsDone = true;
        // Collects the earlier dates for the next round, so the map being iterated is not changed
        // during the loop.
        Map<Date, Set<StoreProductPair>> newMap = Maps.newHashMap();
        for (Map.Entry<Date, Set<StoreProductPair>> pair : productsAndStoresByIncomeDates.entrySet()) {
            Date date = pair.getKey();
            Set<StoreProductPair> productsAndStoresForDate = pair.getValue();
            trace(() -> String.format("Date: %s, productsAndStoresForDate: %s",
                    date.toString(),
                    Joiner.on(", ").join(productsAndStoresForDate)));

            // Получим даты последнего поступления для заданных товаров
            Map<StoreProductPair, Date> lastIncomeDates = getLastIncomeDates(date, productsAndStoresForDate);
            // The processor may remove entries; any pair left without an entry is dropped on the
            // next line.
            lastIncomeProcessor.filterLastIncomeDates(lastIncomeDates);
            // Отфильтровали товары точно для которых поступлений не было
            productsAndStoresForDate.removeIf(p -> !lastIncomeDates.containsKey(p));

            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }

            // Dates on or after this start count as inside the period; earlier dates are left for
            // the outside search.
            Date periodStart = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
            Map<StoreProductPair, Date> lastIncomeDatesInside = lastIncomeDates.entrySet()
                    .stream()
                    .filter(p -> DateUtils.isAfterOrEqual(p.getValue(), periodStart))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Finding any inside date keeps the inside loop going, even if those invoices then
            // resolve every pair.
            if (!lastIncomeDatesInside.isEmpty()) {
                insidePeriodIterationsDone = false;
            }

            // Searches loaded documents only, and removes each pair the processor accepts from
            // productsAndStoresForDate.
            processInvoices(lastIncomeDatesInside, productsAndStoresForDate, lastIncomeProcessor, false);
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }

            // Выберем все продукты с датами поступления вне периода и запомним для следующей итерации
            Map<StoreProductPair, Date> lastIncomeDatesOutside =
                    lastIncomeDates.entrySet()
                    .stream()
                    .filter(p -> p.getValue().
                            before(periodStart) &&
                            productsAndStoresForDate.contains(p.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Parked pairs are taken out of the set, so they are not stepped back here as well.
            outsidePeriodIncomeDates.putAll(lastIncomeDatesOutside);
            productsAndStoresForDate.removeIf(lastIncomeDatesOutside::containsKey);

            // What remains had a last income inside the period but no accepted item on that date.
            if (!productsAndStoresForDate.isEmpty()) {
                trace(() -> String.format("Moved to next iteration %d store-product pair(s) for date %s",
                        productsAndStoresForDate.size(), date));
                // Получим для продуктов без поступлений предыдущую дату, если такая уже документирована
                for (StoreProductPair productStorePair : productsAndStoresForDate) {
                    // Steps back from the pair's current last income date; a null result means no
                    // earlier date is known, and the pair is then dropped.
                    Date dateBefore = RestoServiceLocator.get(PriceTable.class)
                            .getDateFromBefore(productStorePair, lastIncomeDates.get(productStorePair));
                    if (dateBefore != null) {
                        newMap.computeIfAbsent(dateBefore, k -> Sets.newHashSet()).add(productStorePair);
                    }
                }
            }
        }

        trace(() -> String.format("Total moved to next iteration %d date(s)", newMap.size()));

        // Contents are replaced rather than the map reassigned, because iterate holds the same map
        // reference.
        productsAndStoresByIncomeDates.clear();
        productsAndStoresByIncomeDates.putAll(newMap);

        // The finished round number is kept for the trace because the field has already moved on.
        int finishedIteration = iterationNumber++;
        trace(() -> String.format("End iterationInsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                finishedIteration,
                productsAndStoresByIncomeDates.size()));

        return productsAndStoresByIncomeDates.isEmpty() || insidePeriodIterationsDone;
    }

    /**
     * Gives each pending pair to the processor's cache and drops the pairs it reports as handled,
     * then drops dates left with no pairs.
     */
    private static void processCache(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                     @NotNull LastIncomeProcessor lastIncomeProcessor) {
        trace(() -> String.format("Begin processCache, productsAndStoresByIncomeDates: %d)",
                productsAndStoresByIncomeDates.size()));

        for (Set<StoreProductPair> productsAndStoresForDate : productsAndStoresByIncomeDates.values()) {
            // Hits are collected first and removed afterwards, so the set is not changed while it
            // is being streamed.
            List<StoreProductPair> productsAndStoresFoundInCache = productsAndStoresForDate
                    .stream()
                    .filter(lastIncomeProcessor::processCache)
                    .collect(Collectors.toList());
            productsAndStoresForDate.removeAll(productsAndStoresFoundInCache);
        }
        productsAndStoresByIncomeDates.entrySet().removeIf(p -> p.getValue().isEmpty());

        trace(() -> String.format("End processCache, productsAndStoresByIncomeDates: %d)",
                productsAndStoresByIncomeDates.size()));
    }

    /**
     * Same round as inside the period, but every last income date is searched in all documents. It
     * stops only when no pairs remain, so it depends on getDateFromBefore eventually returning
     * null or the processor accepting.
     */
    private boolean iterationOutsidePeriod(@NotNull Map<Date, Set<StoreProductPair>> productsAndStoresByIncomeDates,
                                           @NotNull LastIncomeProcessor lastIncomeProcessor) {
        trace(() -> String.format("Begin iterationOutsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                iterationNumber,
                productsAndStoresByIncomeDates.size()));
        Map<Date, Set<StoreProductPair>> newMap = Maps.newHashMap();
        for (Map.Entry<Date, Set<StoreProductPair>> pair : productsAndStoresByIncomeDates.entrySet()) {
            Date date = pair.getKey();
            Set<StoreProductPair> productsAndStoresForDate = pair.getValue();
            trace(() -> String.format("Date: %s, productsAndStoresForDate: %s",
                    date.toString(),
                    Joiner.on(", ").join(productsAndStoresForDate)));

            // Получим даты последнего поступления для заданных товаров
            Map<StoreProductPair, Date> lastIncomeDates = getLastIncomeDates(date, productsAndStoresForDate);
            lastIncomeProcessor.filterLastIncomeDates(lastIncomeDates);
            // Отфильтровали товары точно для которых поступлений не было
            productsAndStoresForDate.removeIf(p -> !lastIncomeDates.containsKey(p));
            if (productsAndStoresForDate.isEmpty()) {
                continue;
            }

            // Unlike the inside round, there is no period split here: all dates go to AllDocuments
            // with isOutsidePeriod true.
            processInvoices(lastIncomeDates, productsAndStoresForDate, lastIncomeProcessor, true);
            if (!productsAndStoresForDate.isEmpty()) {
                trace(() -> String.format("Moved to next iteration %d store-product pair(s) for date %s",
                        productsAndStoresForDate.size(), date));
                // Получим для продуктов без найденых поступлений предыдущие даты, если такие уже документированы
                for (StoreProductPair productStorePair : productsAndStoresForDate) {
                    // Pairs with no accepted item step back to their earlier documented date, or
                    // fall out when there is none.
                    Date dateBefore = RestoServiceLocator.get(PriceTable.class)
                            .getDateFromBefore(productStorePair, lastIncomeDates.get(productStorePair));
                    if (dateBefore != null) {
                        newMap.computeIfAbsent(dateBefore, k -> Sets.newHashSet()).add(productStorePair);
                    }
                }
            }
        }

        trace(() -> String.format("Total moved to next iteration %d date(s)", newMap.size()));

        productsAndStoresByIncomeDates.clear();
        productsAndStoresByIncomeDates.putAll(newMap);

        int finishedIteration = iterationNumber++;
        trace(() -> String.format("End iterationOutsidePeriod %d, productsAndStoresByIncomeDates: %d)",
                finishedIteration,
                productsAndStoresByIncomeDates.size()));

        return productsAndStoresByIncomeDates.isEmpty();
    }

    /**
     * Fetches the invoices for the given dates, newest first, and offers each item whose
     * store/product pair is still pending. A pair leaves the collection as soon as the processor
     * accepts one of its items.
     */
    private void processInvoices(@NotNull Map<StoreProductPair, Date> lastIncomeDates,
                                 @NotNull Collection<StoreProductPair> productsAndStores,
                                 @NotNull LastIncomeProcessor lastIncomeProcessor,
                                 boolean isOutsidePeriod) {
        // Есть даты поступлений для заданных товаров. и их поступления в документах
        // Прежде всего получим все накладные по найденным датам
        trace(() -> String.format("Processing %s period invoices", isOutsidePeriod ? "outside" : "inside"));
        // Inside the period only loaded documents are searched; outside it, all documents.
        DocumentsDao dao = isOutsidePeriod
                ? RestoServiceLocator.get(AllDocuments.class)
                : RestoServiceLocator.get(LoadedDocuments.class);
        Collection<IncomingInvoice> invoices = getInvoices(dao, lastIncomeDates);
        for (IncomingInvoice invoice : invoices) {
            // Stops reading older invoices once every pair is resolved.
            if (productsAndStores.isEmpty()) {
                break;
            }
            for (IncomingInvoiceItem item : invoice.getItems()) {
                // Matching relies on StoreProductPair equality built from the item's store and
                // product.
                StoreProductPair productStorePair = new StoreProductPair(item.getStore(), item.getProduct());
                if (productsAndStores.contains(productStorePair)) {
                    // A false answer keeps the pair pending, so older invoices in this batch and
                    // earlier dates in later rounds are still tried.
                    if (lastIncomeProcessor.process(invoice, item, isOutsidePeriod)) {
                        // нет смысла смотреть более старые документы
                        productsAndStores.remove(productStorePair);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Вспомогательный код

    private static @NotNull Map<StoreProductPair, Date> getLastIncomeDates(@NotNull Date date, @NotNull Collection<StoreProductPair> productsAndStoresForDate) {
        // Sends PriceTable separate distinct lists of products and stores rather than the pairs
        // themselves, together with the upper-bound date.
        List<Product> distinctProducts = productsAndStoresForDate
                .stream()
                .map(StoreProductPair::getProduct)
                .distinct()
                .collect(Collectors.toList());
        List<Store> distinctStores = productsAndStoresForDate
                .stream()
                .map(StoreProductPair::getStore)
                .distinct()
                .collect(Collectors.toList());
        Map<StoreProductPair, Date> result = RestoServiceLocator.get(PriceTable.class)
                .getProductsLastIncomes(distinctStores, distinctProducts, date);
        trace(() -> String.format("LastIncomeDates: %s",
                Joiner.on(", ").join(
                        result.entrySet()
                                .stream()
                                .map(p -> String.format("%s -> %s", p.getKey(), p.getValue()))
                                .collect(Collectors.toList()))));

        return result;
    }

    /**
     * Makes one DAO query per distinct date. Each query is filtered by the departments of every
     * pair's store and by the supplier, and the combined result is sorted newest first.
     */
    private @NotNull Collection<IncomingInvoice> getInvoices(@NotNull DocumentsDao dao, @NotNull Map<StoreProductPair, Date> lastIncomeDates) {
        List<IncomingInvoice> result = Lists.newArrayList();
        // Each distinct date becomes an IntervalCriteria with the same date as both bounds, so two
        // pairs sharing a date cause only one query.
        List<IntervalCriteria<Date>> dates = lastIncomeDates.values()
                .stream()
                .distinct()
                .map(date -> new IntervalCriteria<>(date, false, date, false))
                .collect(Collectors.toList());
        // With no dates no query is made and an empty list is returned.
        if (dates.isEmpty()) {
            return result;
        }
        // Departments are gathered across all pairs, so a date's query may also return invoices
        // for pairs whose last income is on another date.
        List<DepartmentEntity> departments = lastIncomeDates.entrySet()
                .stream()
                .map(pair -> pair.getKey().getStore().getDepartment())
                .distinct()
                .collect(Collectors.toList());
        for (IntervalCriteria<Date> date : dates) {
            Collection<IncomingInvoice> dateInvoices =
                    dao.getProcessedInvoicesByDepartmentsAndSupplier(IncomingInvoice.class, date, departments, supplier);
            result.addAll(dateInvoices);
            trace(() -> String.format("Date: %s, dao: %s, invoices: %d",
                    date.getFrom().toString(), dao.getClass().toString(), dateInvoices.size()));
        }
        // Заранее отсортировать по дате документа. Сначала самые свежие
        return result.stream()
                .sorted((invoice1, invoice2) -> {
                    // Negating the comparison sorts in descending order: an invoice with a later
                    // incoming date compares as positive, is flipped to negative, and so comes
                    // first.
                    int dateCompare = invoice1.getDateIncoming().compareTo(invoice2.getDateIncoming());
                    // Убыв.
                    return -1 * dateCompare;
                })
                .collect(Collectors.toList());
    }

    /**
     * The supplier is called only when trace is enabled, so the joins and formatting in the
     * callers cost nothing otherwise.
     */
    private static void trace(Supplier<String> textSupplier) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(textSupplier.get());
        }
    }
}
