/*
 * A timetable whose dependent data is brought up to date by the change itself rather than
 * rebuilt: when the item in force over a range changes, computeUpdate gets both the new and the
 * old item and can apply just their difference. A range filled with no known old item (replaced
 * items) is updated from no old item.
 */
package resto.back.timetable;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.hibernate.PropertyCriteriaBuilder;

public abstract class OptimizedTimeTable<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> extends TimeTable<Key, TableItem> {

    protected OptimizedTimeTable(Class<TableItem> itemClass,
                                 PropertyCriteriaBuilder<Key> keyCriteriaBuilder,
                                 TimeTableItemDaoFactory itemDaoFactory) {
        super(itemClass, keyCriteriaBuilder, itemDaoFactory);
    }

    /**
     * Updates the data depending on the range [dateFrom, dateTo) of the key, where oldItem has been
     * replaced by newItem.
     */
    protected abstract void computeUpdate(Key key, Date dateFrom, Date dateTo,
                                          @Nullable TableItem newItem, @Nullable TableItem oldItem);

    @Override
    protected void saveItemAndCompute(Key key, Date dateFrom, Date dateTo, @Nullable TableItem newItem,
                                      @Nullable TableItem oldItem, boolean computeNeeded) {
        if (newItem != null) {
            newItem.mergeSaveOrUpdate();
        }

        if (computeNeeded) {
            changeListeners.getMulticaster().processChanges(key, dateFrom, dateTo, newItem);
            computeUpdate(key, dateFrom, dateTo, newItem, oldItem);
        }
    }

    @Override
    protected void computeFull(Key key, Date dateFrom, Date dateTo, @Nullable TableItem item) {
        computeUpdate(key, dateFrom, dateTo, item, null);
    }
}
