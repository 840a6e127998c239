/*
 * Routes every timetable lookup to one of two backing DAOs and makes that choice again on each
 * call: the database-backed one while a Hibernate session is open, otherwise the one over entities
 * held by the memory entity manager. Both delegates are set once in a constructor. Every query
 * method passes its arguments through unchanged and returns whatever the chosen delegate returns,
 * so null results and empty collections follow that delegate. Calls made inside and outside a
 * session can therefore read from different sources.
 */
package resto.back.timetable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.index.IntervalCriteria;

/**
 * Выбирает источник данных: при открытой сессии Hibernate - базу данных, иначе - загруженные в память сущности.
 */
public class AEMTimeTableItemDao<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> extends AbstractTimeTableItemDao<Key, TableItem> {

    /**
     * Neither delegate is reassigned after construction, so the session check in getDao is the
     * only thing that varies between calls.
     */
    private final LoadedTimeTableItemDao<Key, TableItem> loadedTimeTableItemDao;
    private final DbTimeTableItemDao<Key, TableItem> dbTimeTableItemDao;
    
    /**
     * Builds both delegates for the same entity class. Only the database one needs the key
     * criteria builder, and only the in-memory one needs the entity manager.
     */
    public AEMTimeTableItemDao(Class<TableItem> clazz, AbstractMemoryEntityManager entityManager, PropertyCriteriaBuilder<Key> keyPropertyCriteria) {
        loadedTimeTableItemDao = new LoadedTimeTableItemDao<Key, TableItem>(clazz, entityManager);
        dbTimeTableItemDao = new DbTimeTableItemDao<Key, TableItem>(clazz, keyPropertyCriteria);
    }
    
    /**
     * Uses the given delegates as they are, without building new ones.
     */
    public AEMTimeTableItemDao(LoadedTimeTableItemDao<Key, TableItem> loadedTimeTableItemDao, 
        DbTimeTableItemDao<Key, TableItem> dbTimeTableItemDao) {
        this.loadedTimeTableItemDao = loadedTimeTableItemDao;
        this.dbTimeTableItemDao = dbTimeTableItemDao;
    }
    
    /**
     * Checked on every call rather than once, so a session opened after construction still sends
     * queries to the database.
     */
    protected TimeTableItemDao<Key, TableItem> getDao() {
        if (HibernateSession.isOpened())
            return dbTimeTableItemDao; 
        return loadedTimeTableItemDao;
    }

    public TableItem get(@NotNull Guid id) {
         return getDao().get(id);
    }

    public TableItem getByDate(@NotNull Key key, @NotNull Date date) {
        return getDao().getByDate(key, date);
    }

    public TableItem getByDateBefore(@NotNull Key key, @NotNull Date date) {
        return getDao().getByDateBefore(key, date);
    }

    public TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date) {
        return getDao().getNextAfterDate(key, date);
    }

    @NotNull
    public Collection<TableItem> getAll(@NotNull Key key) {
        return getDao().getAll(key);
    }

    @NotNull
    public Collection<Key> getAllKeys() {
        return getDao().getAllKeys();
    }

    @NotNull
    public Map<Key, TableItem> getAllByDate(Date date) {
        return getDao().getAllByDate(date);
    }

    @NotNull
    public Collection<Key> getAllKeysByDate(Date date) {
        return getDao().getAllKeysByDate(date);
    }

    public void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> processor) {
        getDao().processAllByDate(date, processor);
    }

    /**
     * A null dateTo is passed to the delegate unchanged.
     */
    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        return getDao().getAllByIntersection(key, dateFrom, dateTo);
    }

    @NotNull
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        return getDao().getAllByIntersection(dateFrom, dateTo);
    }

    @NotNull
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> dateFrom) {
        return getDao().getByDateFrom(key, dateFrom);
    }
}
