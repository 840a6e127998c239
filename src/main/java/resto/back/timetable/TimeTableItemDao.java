/*
 * Queries over keyed timetable items: by id, the item of a key in force at a date, its neighbours
 * in time, all items or keys, and the items intersecting or starting in an interval.
 */
package resto.back.timetable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.index.IntervalCriteria;

public interface TimeTableItemDao<Key, TableItem extends KeyedTimeTableItem<Key>> {

    @Nullable
    TableItem get(@NotNull Guid id);

    /**
     * Item of the key in force at the date.
     */
    @Nullable
    TableItem getByDate(@NotNull Key key, @NotNull Date date);

    /**
     * Item of the key that ends where the item in force at the date begins.
     */
    @Nullable
    TableItem getByDateBefore(@NotNull Key key, @NotNull Date date);

    /**
     * First item of the key starting after the date.
     */
    @Nullable
    TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date);

    @NotNull
    Collection<TableItem> getAll(@NotNull Key key);

    @NotNull
    Collection<Key> getAllKeys();

    @NotNull
    Map<Key, TableItem> getAllByDate(Date date);

    @NotNull
    Collection<Key> getAllKeysByDate(Date date);

    void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> resultProcessor);

    @NotNull
    Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo);

    @NotNull
    Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo);

    /**
     * Items of the key whose start falls in the interval.
     */
    @NotNull
    Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria);
}
