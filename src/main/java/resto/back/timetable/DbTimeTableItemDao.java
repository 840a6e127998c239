/*
 * Answers timetable lookups for one entity class with Hibernate criteria queries. The key filter
 * comes from the PropertyCriteriaBuilder, and the date filters come from the class's start-date
 * property and TimeTableItem.DATE_TO. Each item covers the half-open range from dateFrom inclusive
 * to dateTo exclusive. The exception is an item whose end is MAX_DATE, which the private
 * dateToGreaterThan helper treats as still covering MAX_DATE itself. Point lookups return a single
 * result, so at any instant a key is expected to have at most one matching row.
 */
package resto.back.timetable;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedCriteria;
import resto.index.IntervalCriteria;
import resto.utils.Aggregator;
import resto.utils.DateUtils;
import resto.utils.Functions;

/**
 * DAO таблицы времени, основанное на БД.
 * Параметр таблицы - "ключ" - используется для выполнения запросов к БД.
 */
public class DbTimeTableItemDao<Key, TableItem extends Entity & KeyedTimeTableItem<Key>> extends AbstractTimeTableItemDao<Key, TableItem> {
    /**
     * Builds the equality, not-null and grouping criteria for the key column, for every
     * key-filtered query in this class.
     */
    protected final PropertyCriteriaBuilder<Key> propertyCriteriaBuilder;
    /**
     * The mapped entity class that every query runs against.
     */
    protected final Class<TableItem> itemClass;

    public DbTimeTableItemDao(Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> propertyCriteriaBuilder) {
        this.itemClass = itemClass;
        this.propertyCriteriaBuilder = propertyCriteriaBuilder;
    }

    @Override
    public TableItem get(@NotNull final Guid id) {
        return HibernateUtil.getById(itemClass, id);
    }

    /**
     * Получить запись на заданную дату.
     *
     * @param key  ключ, соответствует полю PropertyCriteriaBuilder из конструктора
     * @param date дата
     * @return запись или null, если не найдена
     */
    @Override
    public TableItem getByDate(@NotNull final Key key, @NotNull final Date date) {
        // Matches dateFrom <= date < dateTo. For example, an item 1..5 is found for day 1 and day
        // 4 but not for day 5. If more than one row matches, uniqueResult fails.
        return TypedCriteria.forClass(itemClass)
                .addAll(new Criterion[]{propertyCriteriaBuilder.isEqualTo(key),
                        TimeTableItem.getDateFromProperty(itemClass).lessOrEquals(date),
                        dateToGreaterThan(date)})
                .uniqueResult();
    }

    /**
     * Получить запись, предыдущую заданной дате.
     *
     * @param key  ключ, соответствует полю PropertyCriteriaBuilder из конструктора
     * @param date дата
     * @return запись или null, если не найдена
     */
    @Override
    public TableItem getByDateBefore(@NotNull final Key key, @NotNull final Date date) {
        // Matches dateFrom < date <= dateTo, which is the item that covers the instant just before
        // date. For example, an item 1..5 is found for date 5, even though getByDate(5) would not
        // find it.
        return TypedCriteria.forClass(itemClass)
                .addAll(new Criterion[]{propertyCriteriaBuilder.isEqualTo(key),
                        TimeTableItem.getDateFromProperty(itemClass).lessThan(date),
                        TimeTableItem.DATE_TO.greaterOrEquals(date)})
                .uniqueResult();
    }

    /**
     * Получить запись, следующую за заданной датой.
     *
     * @param key  ключ, соответствует полю PropertyCriteriaBuilder из конструктора
     * @param date дата
     * @return запись или null, если не найдена
     */
    @Override
    public TableItem getNextAfterDate(@NotNull final Key key, @NotNull final Date date) {
        // Selects only the id of the earliest item that starts strictly after date (ascending by
        // start, at most one row), then loads the entity through get.
        final Guid itemId = (Guid) HibernateSession.get().createCriteria(itemClass).setProjection(Projections.id())
                .add(TimeTableItem.getDateFromProperty(itemClass).greaterThan(date))
                .add(propertyCriteriaBuilder.isEqualTo(key))
                .addOrder(TimeTableItem.getDateFromProperty(itemClass).sortAsc())
                .setMaxResults(1)
                .uniqueResult();
        return itemId != null ? get(itemId) : null;
    }

    /**
     * Возвращает все элементы для указанного ключа со всей историей изменения.
     *
     * @param key ключ, соответствует полю PropertyCriteriaBuilder из конструктора
     * @return элементы
     */
    @Override
    @NotNull
    public Collection<TableItem> getAll(@NotNull final Key key) {
        // Returns every row for the key, whatever its dates, ordered by the start-date property.
        return HibernateUtil.fetchAll(itemClass, propertyCriteriaBuilder.isEqualTo(key), TimeTableItem.getDateFromProperty(itemClass), true);
    }

    /**
     * Возвращает коллекцию уникальных ключей, найденных в таблице.
     *
     * @return ключи
     */
    @Override
    @NotNull
    public Collection<Key> getAllKeys() {
        // Projects the grouped key values of rows with a non-null key, so each key appears once.
        return HibernateUtil.fetchAll(itemClass, propertyCriteriaBuilder.isNotNull(), propertyCriteriaBuilder.typedGroupValue());
    }

    @Override
    @NotNull
    public Map<Key, TableItem> getAllByDate(Date date) {
        // Uses the same date window as getByDate, but across all keys.
        final List<TableItem> items = TypedCriteria.forClass(itemClass)
                .addAll(new Criterion[]{TimeTableItem.getDateFromProperty(itemClass).lessOrEquals(date), dateToGreaterThan(date)})
                .list();
        final Function<KeyedTimeTableItem<Key>, Key> keyFunction = AbstractKeyedTimeTableItem.getKeyFunction();
        // Indexes the items by key. When several items share a key, the first one is kept.
        final Map<Key, TableItem> result = Functions.transformToMap(items, keyFunction, (Aggregator) Functions.firstElementAggregator());
        // Items without a key would be collected under null, so that entry is dropped.
        result.remove(null);
        return result;
    }

    @Override
    @NotNull
    public Collection<Key> getAllKeysByDate(Date date) {
        // Uses the same active-at-date filter as getAllByDate, but filters out null keys in the
        // query and returns only the distinct keys.
        return HibernateUtil.fetchAll(itemClass, HibernateUtil.and(TimeTableItem.getDateFromProperty(itemClass).lessOrEquals(date), dateToGreaterThan(date), propertyCriteriaBuilder.isNotNull()), propertyCriteriaBuilder.typedGroupValue());
    }

    @Override
    public void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> resultProcessor) {
        // Builds the whole map first and then hands it to the processor in one call.
        resultProcessor.process(getAllByDate(date));
    }

    @Override
    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        // Checks that the half-open ranges overlap: item start < query end and item end > query
        // start. A null query end means MAX_DATE. For a query 5..10, an item 10..12 is excluded
        // (10 < 10 is false), and so is an item 3..5 (5 > 5 is false).
        return HibernateUtil.fetchAll(itemClass, HibernateUtil.and(
                propertyCriteriaBuilder.isEqualTo(key),
                TimeTableItem.getDateFromProperty(itemClass).lessThan(dateTo == null ? DateUtils.MAX_DATE : dateTo),
                TimeTableItem.DATE_TO.greaterThan(dateFrom)
        ), TimeTableItem.getDateFromProperty(itemClass), true);
    }

    @Override
    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        // Uses the same overlap test as the keyed overload, but without a key filter, so it spans
        // every key.
        return HibernateUtil.fetchAll(itemClass, HibernateUtil.and(
                TimeTableItem.getDateFromProperty(itemClass).lessThan(dateTo == null ? DateUtils.MAX_DATE : dateTo),
                TimeTableItem.DATE_TO.greaterThan(dateFrom)
        ), TimeTableItem.getDateFromProperty(itemClass), true);
    }

    @Override
    @NotNull
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria) {
        // Filters on the start date only, using the given interval criteria, with no regard to
        // where items end.
        return HibernateUtil.fetchAll(itemClass, HibernateUtil.and(
                propertyCriteriaBuilder.isEqualTo(key),
                TimeTableItem.getDateFromProperty(itemClass).satisfies(criteria)
        ), TimeTableItem.getDateFromProperty(itemClass), true);
    }

    private static Criterion dateToGreaterThan(@NotNull Date date) {
        // For a date before MAX_DATE, this is a plain dateTo > date. At or past MAX_DATE no item
        // could satisfy that, so items whose end is MAX_DATE (or later) are matched instead, which
        // keeps open-ended items visible for a lookup at MAX_DATE.
        return date.before(DateUtils.MAX_DATE) ? TimeTableItem.DATE_TO.greaterThan(date) : TimeTableItem.DATE_TO.greaterOrEquals(DateUtils.MAX_DATE);
    }
}
