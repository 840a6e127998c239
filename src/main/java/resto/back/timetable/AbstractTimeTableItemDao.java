/*
 * Adds a lookup by id that fails instead of returning null.
 */
package resto.back.timetable;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.Exceptions;

public abstract class AbstractTimeTableItemDao<Key, TableItem extends KeyedTimeTableItem<Key>> 
        implements TimeTableItemDao<Key, TableItem> {
    
    /**
     * Throws the exception built by Exceptions.illegalState, naming the id, when get finds
     * nothing.
     */
    @NotNull
    public TableItem getStrict(@NotNull Guid id) {
        final TableItem item = get(id);
        if (item == null) {
            throw Exceptions.illegalState("Item with given id not found: ", id);
        }
        return item;
    }


}
