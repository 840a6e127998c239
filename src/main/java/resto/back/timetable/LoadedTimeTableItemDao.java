/*
 * Serves time-table items from memory. It answers which item of a key is in force at a date, which
 * comes before or after it, and which items overlap a period. The constructor registers a
 * per-class index with the shared entity manager; the index groups items by key and can be
 * range-searched on dateFrom. Apart from get by id, every lookup goes through that index. Most
 * queries resolve a single date through getByDate, which narrows the index hits to items whose
 * span covers the date and applies the strict-validation setting when several overlap.
 */
package resto.back.timetable;

import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

@ServiceContext(RestoContexts.AEM)
public class LoadedTimeTableItemDao<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> extends AbstractTimeTableItemDao<Key, TableItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Groups items by getKey and range-searches them on dateFrom; getAllKeys returns its key set,
     * and every key-based query below reads from it.
     */
    private final DefaultIndexedView<TableItem, Key, Date, Guid> indexDateFrom;

    protected final AbstractMemoryEntityManager entityManager;

    private final Class<TableItem> cls;

    public LoadedTimeTableItemDao(Class<TableItem> cls, AbstractMemoryEntityManager entityManager) {
        // The view name is the class's simple name plus "_dateFrom", so a class named Shift gets
        // the view "Shift_dateFrom"; keys are matched by equality.
        this.indexDateFrom = DefaultIndexedView.createIndexedView(String.format("%s_dateFrom", cls.getSimpleName()),
                tableItem -> tableItem.getKey(),
                AbstractKeyedTimeTableItem.FUNCTION_DATE_FROM, IndexHashingStrategy.EQUALITY);
        this.cls = cls;
        this.entityManager = entityManager;

        this.entityManager.addIndexedView(cls, indexDateFrom);
    }


    @Override
    public TableItem get(@NotNull Guid id) {
        return entityManager.get(cls, id);
    }

    @Override
    @Nullable
    public TableItem getByDate(@NotNull Key key, @NotNull Date date) {
        // The index can only bound the start, dateFrom <= date; items that already ended before
        // date are still fetched here and then dropped by filterIntersecting.
        Collection<TableItem> items = indexDateFrom.searchRange(key, IntervalCriteria.lessOrEqualsThan(date));
        Collection<TableItem> itemsOnDate = filterIntersecting(items, date);
        // Overlapping spans for one key mean inconsistent data. With
        // db-strict-validation-of-timetables on, the lookup fails with IllegalStateException;
        // otherwise a warning with a stack trace is logged and the last matching item is returned
        // anyway.
        if (itemsOnDate.size() > 1) {
            boolean strictValidation = RestoServiceLocator.get(RestoProperties.class).isDbStrictValidationOfTimeTables();

            String message = String.format(
                    "More than one item for given key '%s' present on date %tF %<tT and db-strict-validation-of-timetables=%s:%n%s",
                    key, date, strictValidation, formatItems(itemsOnDate)
            );

            if (strictValidation) {
                throw new IllegalStateException(message);
            } else {
                LOG.warn.stacktrace(new IllegalStateException(message));
            }
        }
        return CollectionsUtil.lastOrNull(itemsOnDate);
    }

    @Override
    @Nullable
    public TableItem getByDateBefore(@NotNull Key key, @NotNull Date date) {
        // Takes the last item that starts strictly before date, then re-resolves through getByDate
        // at that item's own dateFrom. The same overlap check therefore applies, and the result is
        // whatever getByDate picks at that moment.
        Collection<TableItem> previousItems = getByDateFrom(key, IntervalCriteria.lessThan(date));
        TableItem previousItem = CollectionsUtil.lastOrNull(previousItems);
        return previousItem == null ? null : getByDate(key, previousItem.getDateFrom());
    }

    @Override
    public TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date) {
        // The comparison is strict, so an item starting exactly at date is not treated as the next
        // one; the result is null when no later item exists.
        Collection<TableItem> nextItems = getByDateFrom(key, IntervalCriteria.greaterThan(date));
        return CollectionsUtil.firstOrNull(nextItems);
    }

    // null dateFrom means open start, null dateTo means open end; MAX_DATE is treated as inclusive end
    private Collection<TableItem> filterIntersecting(@NotNull Collection<TableItem> items, @NotNull Date date) {
        // Example: an item from Jan 1 to Feb 1 matches Jan 1 and Jan 31 but not Feb 1. An item
        // ending at MAX_DATE also matches a query made at MAX_DATE itself.
        return items.stream().filter(item ->
                Ordering.<Date>natural().nullsFirst().compare(item.getDateFrom(), date) <= 0
                && (Ordering.<Date>natural().nullsLast().compare(date, item.getDateTo()) < 0
                || Objects.equals(date, DateUtils.MAX_DATE) && Objects.equals(item.getDateTo(), DateUtils.MAX_DATE))
        ).collect(Collectors.toList());
    }

    private String formatItems(@NotNull Collection<TableItem> items) {
        return items.stream().map(TableItem::toString).collect(Collectors.joining(System.lineSeparator()));
    }

    @Override
    @NotNull
    public Collection<TableItem> getAll(@NotNull Key key) {
        return indexDateFrom.getAll(key);
    }

    @Override
    @NotNull
    public Collection<Key> getAllKeys() {
        return indexDateFrom.getKeySet();
    }

    @Override
    @NotNull
    public Map<Key, TableItem> getAllByDate(final Date date) {
        final Map<Key, TableItem> result = new HashMap<>();
        for (final Key key : getAllKeys()) {
            // Null keys in the index key set are skipped.
            if (key != null) {
                final TableItem item = getByDate(key, date);
                // This is stricter than getByDate. At date = MAX_DATE, an item ending at MAX_DATE
                // passes getByDate but is dropped here, because date is not before dateTo.
                if (item != null && (item.getDateTo() == null || date.getTime() < item.getDateTo().getTime())) {
                    result.put(key, item);
                }
            }
        }
        return result;
    }

    @Override
    @NotNull
    public Collection<Key> getAllKeysByDate(final Date date) {
        final Set<Key> result = Sets.newHashSet();
        for (final Key key : getAllKeys()) {
            // There is no end-date check here, so at date = MAX_DATE this can report keys that
            // getAllByDate leaves out.
            if (key != null) {
                final TableItem item = getByDate(key, date);
                if (item != null) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    @Override
    public void processAllByDate(@NotNull final Date date, @NotNull final ResultProcessor<Map<Key, TableItem>> resultProcessor) {
        // The date is checked against the entity manager's period before any map is built or
        // handed to the processor.
        entityManager.assertDateInPeriod(date);
        final Map<Key, TableItem> result = getAllByDate(date);
        resultProcessor.process(result);
    }

    @Override
    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        // The lower bound is widened to the start of the item in force at dateFrom, so an item
        // that began earlier but still covers dateFrom is included. Example: items start Jan 1 and
        // Mar 1, and the query runs Feb 1 to Apr 1. The lower bound becomes Jan 1, so both items
        // are returned. If no item covers dateFrom, the bound stays at dateFrom.
        TableItem itemFrom = getByDate(key, dateFrom);
        IntervalCriteria<Date> criteria = IntervalCriteria.betweenIncludingLower(itemFrom != null ?
                itemFrom.getDateFrom() : dateFrom,
                dateTo);
        return getByDateFrom(key, criteria);
    }

    @Override
    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        // Runs the per-key intersection for every key in the index and concatenates the results,
        // key group after key group, in key-set iteration order.
        return indexDateFrom.getKeySet().stream().flatMap(key -> getAllByIntersection(key, dateFrom, dateTo).stream()).collect(Collectors.toList());
    }

    @Override
    @NotNull
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria) {
        return indexDateFrom.searchRange(key, criteria);
    }
}
