/*
 * Makes the item DAOs of timetables. Given the in-memory entity manager it makes DAOs that read
 * the database while a Hibernate session is open and the loaded entities otherwise; without one
 * (the server running on the database alone) it makes database DAOs.
 */
package resto.back.timetable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.hibernate.PropertyCriteriaBuilder;

public class TimeTableItemDaoFactory {

    @Nullable
    private final AbstractMemoryEntityManager entityManager;

    public TimeTableItemDaoFactory(@Nullable AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public <Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> TimeTableItemDao<Key, TableItem> newInstance(
            @NotNull Class<TableItem> itemClass, @NotNull PropertyCriteriaBuilder<Key> keyCriteriaBuilder) {
        return entityManager != null
                ? new AEMTimeTableItemDao<>(itemClass, entityManager, keyCriteriaBuilder)
                : new DbTimeTableItemDao<>(itemClass, keyCriteriaBuilder);
    }
}
