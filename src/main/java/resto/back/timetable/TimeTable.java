/*
 * Keeps, per key, a chain of dated items whose date ranges follow one another without gaps, stored
 * through a DAO and cached entities. Read methods hand straight to itemDao. Write methods
 * (insertItem, insertOrUpdateItem, replaceItems, insertItemOver, deleteItem) must run inside a
 * RestoExecutor context. They first relink neighbouring items' ends through the insert/delete
 * helpers, then call saveItemAndCompute for each range whose value changed. That call notifies
 * change listeners and then the computeFull hook, which subclasses override along with beforeSave
 * and isRecomputeNeeded.
 */
package resto.back.timetable;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.caller.WithOperationInfo;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.TimestampedEntityLoader;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Таблица диапазонов значений по ключу.
 */
public abstract class TimeTable<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> {

    /**
     * Used only by the nested loader to report revision decisions.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Orders items of one key by start date; two distinct items with the same start cause an
     * exception instead of a tie, so sorting a list with a duplicate start fails.
     */
    public static final Comparator<TimeTableItem> TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR = new Comparator<TimeTableItem>() {
        @Override
        public int compare(TimeTableItem o1, TimeTableItem o2) {
            // Objects.equal also covers the same instance, so comparing an item with itself never
            // throws.
            if (Objects.equal(o1, o2)) {
                return 0;
            }
            final int r = o1.getDateFrom().compareTo(o2.getDateFrom());
            if (r == 0) {
                throw RestoException.format("Two items with same dates: %s and %s", o1, o2);
            }
            return r;
        }
    };

    /**
     * Receives the key, the recomputed range and the item now in force there, which is null when
     * nothing covers that range any more.
     */
    public interface ChangeListener<Key, TableItem> {
        void processChanges(Key key, Date fromDate, Date toDate,
                            @Nullable TableItem newItem);
    }

    /**
     * All reads and lookups by id go through this DAO; the table itself holds no items.
     */
    protected final TimeTableItemDao<Key, TableItem> itemDao;

    /**
     * Listeners are called through a single multicaster in saveItemAndCompute and doReplaceItems,
     * always before computeFull for the same range.
     */
    protected final Listeners<ChangeListener<Key, TableItem>> changeListeners = Listeners.create(ChangeListener.class);

    public void add(ChangeListener<Key, TableItem> listener) {
        changeListeners.add(listener);
    }

    public boolean remove(ChangeListener<Key, TableItem> listener) {
        return changeListeners.remove(listener);
    }

    /**
     * Builds the DAO from the item class and the builder that turns a key into query criteria.
     */
    protected TimeTable(Class<TableItem> itemClass,
                        PropertyCriteriaBuilder<Key> keyCriteriaBuilder,
                        TimeTableItemDaoFactory itemDaoFactory) {
        itemDao = itemDaoFactory.newInstance(itemClass, keyCriteriaBuilder);
    }

    /**
     * Takes a ready DAO, for subclasses that build their own.
     */
    protected TimeTable(TimeTableItemDao<Key, TableItem> itemDao) {
        this.itemDao = itemDao;
    }

    /**
     * Создаёт критерий "равно" для ключа по заданному свойству.
     */
    protected static <Key> Function<Key, Criterion> makeEqualsCriterion(final Property<Key> keyProperty) {
        // Gives a key-to-criterion function that filters items whose keyProperty equals the given
        // key.
        return new Function<Key, Criterion>() {
            @Override
            public Criterion apply(Key key) {
                return keyProperty.isEqualTo(key);
            }
        };
    }

    /**
     * Сохраняет запись в базу и вызывает связанную логику расчёта кеша для заданной временной точки.
     * Вызывает {@code mergeSaveOrUpdate} для записи, но не гарантирует, что что-то изменилось.
     */
    protected void saveItemAndCompute(Key key, Date dateFrom, Date dateTo, @Nullable TableItem newItem, @Nullable TableItem oldItem) {
        // Recompute only when the two items differ; if both are null they are equal and nothing
        // runs. If exactly one is null, isRecomputeNeeded is not asked. Otherwise the subclass
        // decides.
        final boolean computeNeeded = !Objects.equal(newItem, oldItem) &&
                (newItem == null || oldItem == null || isRecomputeNeeded(newItem, oldItem));
        saveItemAndCompute(key, dateFrom, dateTo, newItem, oldItem, computeNeeded);
    }

    /**
     * Сохраняет запись в базу и вызывает связанную логику расчёта кеша для заданной временной точки.
     * Вызывает {@code mergeSaveOrUpdate} для записи, но не гарантирует, что что-то изменилось.
     */
    protected void saveItemAndCompute(Key key, Date dateFrom, Date dateTo, @Nullable TableItem newItem,
                                      @Nullable TableItem oldItem, boolean computeNeeded) {
        // The new item is saved even when no recompute follows, so field-only edits still reach
        // the database.
        if (newItem != null) {
            newItem.mergeSaveOrUpdate();
        }

        if (computeNeeded) {
            // Listeners see the change before computeFull, so both work from the same saved state.
            changeListeners.getMulticaster().processChanges(key, dateFrom, dateTo, newItem);
            computeFull(key, dateFrom, dateTo, newItem);
        }
    }

    /**
     * Возвращает true, если необходимо выполнять полное пересчитывание. Если запись не изменилась, пересчитывание и так
     * не произойдёт.
     */
    @SuppressWarnings("UnusedParameters") // parameters are for override only
    protected boolean isRecomputeNeeded(@Nullable TableItem newItem, @Nullable TableItem oldItem) {
        // Default says any difference needs a full recompute; overrides can return false to skip
        // it for changes that do not affect dependent data.
        return true;
    }

    /**
     * Хук для пересчёта данных, зависящих от данной TimeTable. По умолчанию ничего не делает.
     */
    protected void computeFull(Key key, Date dateFrom, Date dateTo, @Nullable TableItem item) {
    }

    @NotNull
    public Collection<Key> getAllKeys() {
        // Keys come from the DAO, whatever dates their items have.
        return itemDao.getAllKeys();
    }

    /**
     * Возвращает значение таблицы для заданного ключа в заданную дату, либо null, если значение не определено.
     */
    @Nullable
    public TableItem getByDate(Key key, Date date) {
        //noinspection unchecked
        return itemDao.getByDate(key, date);
    }

    @NotNull
    public Map<Key, TableItem> getAllByDate(Date date) {
        // One item per key, the one in force on the date, as the DAO resolves it.
        return itemDao.getAllByDate(date);
    }

    /**
     * Возвращает коллекцию ключей таблицы на заданную дату.
     */
    public Collection<Key> getAllKeysByDate(Date date) {
        return itemDao.getAllKeysByDate(date);
    }

    @UsesDB
    public void processAllByDate(Date date, final ResultProcessor<Map<Key, TableItem>> resultProcessor) {
        // Must be called outside an executor context. For dates that the EntityManager reports as
        // in period, the map is built from getAllByDate in a new transaction. Other dates go to
        // the DAO's own processing.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.isInPeriod(date)) {
            em.runTransacted(() -> {
                final Map<Key, TableItem> result = getAllByDate(date);
                resultProcessor.process(result);
            });
        } else {
            itemDao.processAllByDate(date, resultProcessor);
        }
    }

    /**
     * Возвращает записи заданного ключа, пересекающиеся с заданным диапазоном.
     *
     * @param dateFrom Не может быть null!
     * @param dateTo Может быть null.
     */
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        return itemDao.getAllByIntersection(key, dateFrom, dateTo);
    }

    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        return itemDao.getAllByIntersection(dateFrom, dateTo);
    }

    /**
     * Можно использовать для получения данных сразу для многих ключей.
     * При {@code keys == null} возвращаются записи всех ключей.
     *
     * @param dateFrom Не может быть null!
     * @param dateTo Может быть null.
     */
    @NotNull
    public Collection<TableItem> getAllByIntersectionList(@Nullable Collection<Key> keys, @NotNull Date dateFrom, @Nullable Date dateTo) {
        // With a key list, items are appended key by key, so a key given twice contributes its
        // items twice.
        final Collection<TableItem> result = new ArrayList<>();
        if (keys == null) {
            final Collection<TableItem> intersection = getAllByIntersection(dateFrom, dateTo);
            result.addAll(intersection); // all keys
        } else {
            for (Key key : keys) {
                final Collection<TableItem> intersection = getAllByIntersection(key, dateFrom, dateTo);
                result.addAll(intersection);
            }
        }
        return result;
    }

    /**
     * Возвращает записи, пересекающиеся с заданным диапазоном, сгруппированные по ключу.
     * При {@code keys == null} возвращаются записи всех ключей.
     *
     * @param dateFrom Не может быть null!
     * @param dateTo Может быть null.
     */
    @NotNull
    public Map<Key, Collection<TableItem>> getAllByIntersectionMap(@Nullable Collection<Key> keys, @NotNull Date dateFrom, @Nullable Date dateTo) {
        final Map<Key, Collection<TableItem>> result = new LinkedHashMap<>();
        if (keys == null) {
            final Collection<TableItem> intersection = getAllByIntersection(dateFrom, dateTo);
            for (TableItem item : intersection) {
                // Groups by each item's own key, in the order the DAO returns items; keys with no
                // intersecting items get no entry.
                result.computeIfAbsent(item.getKey(), k -> new ArrayList<>()).add(item);
            }
        } else {
            for (Key key : keys) {
                final Collection<TableItem> intersection = getAllByIntersection(key, dateFrom, dateTo);
                // Every listed key gets an entry, even an empty one; a repeated key overwrites
                // itself with the same result.
                result.put(key, intersection);
            }
        }
        return result;
    }

    public Collection<TableItem> getAllByCriteria(Key key, IntervalCriteria<Date> criteria) {
        // Selects items of the key whose start date matches the interval criteria, not whose range
        // intersects it.
        return itemDao.getByDateFrom(key, criteria);
    }

    /**
     * Возвращает все записи заданного ключа.
     * Если нужны данные для конкретного диапозона, то используйте {@link #getAllByIntersection}
     */
    @NotNull
    public Collection<TableItem> getAll(Key key) {
        return itemDao.getAll(key);
    }

    /**
     * Добавляет запись.
     * Помимо стандартного сохранения и обновления дат окончания предыдущей и текущей записи,
     * актуализирует поля {@code createdInfo} / {@code modifiedInfo}.
     *
     * @param item Новая добавляемая запись.
     */
    public void insertItem(TableItem item, boolean deleteItemWithSameDate) {
        // Casts to WithOperationInfo, so an item class that does not implement it fails with
        // ClassCastException here.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        beforeSave(item);
        ((WithOperationInfo) item).setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        // The returned item is the one previously in force on the new start date. It is the "old"
        // value for the new item's range, so the recompute covers exactly what changed.
        final TableItem oldItemToRecompute = insertItemInternal(item, deleteItemWithSameDate);
        saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), item, oldItemToRecompute);
    }

    /**
     * Заменяет записи в таблице, начиная с указанной даты.
     * Старые записи, начиная с этой даты, удаляются и затем добавляются новые, все сразу.
     */
    public void replaceItems(Key key, Date dateFrom, Collection<TableItem> itemsToInsert) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        for (TableItem item : itemsToInsert) {
            // Items ending at or before dateFrom are left untouched; a null end sorts last, so an
            // open item always counts. Kept items have their start clipped up to dateFrom.
            // Example: dateFrom 10, item [5,20) becomes [10,20).
            if (DateUtils.DATE_NULL_LAST_ORDERING.compare(item.getDateTo(), dateFrom) > 0) {
                item.setDateFrom(Ordering.natural().max(item.getDateFrom(), dateFrom));
                beforeSave(item);
            }
        }
        final ArrayList<TableItem> itemsSorted = new ArrayList<>(itemsToInsert);

        // Sorting throws if two items to insert start on the same date, before anything is
        // deleted.
        Collections.sort(itemsSorted, TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR);

        doReplaceItems(key, dateFrom, itemsSorted);
    }

    /**
     * Expects items sorted by start; each is linked to end where the next starts and the last is
     * extended to MAX_DATE, so the new chain has no gaps.
     */
    private void doReplaceItems(Key key, Date dateFrom, ArrayList<TableItem> itemsSorted) {
        TableItem prevItem = null;
        for (TableItem item : itemsSorted) {
            // Every item must belong to the given key; a mismatch aborts before any deletion.
            if (!item.getKey().equals(key)) {
                throw RestoException.format("Invalid key for item, expected: %s but was: %s", key, item.getKey());
            }
            if (prevItem != null) {
                prevItem.extendDateTo(item.getDateFrom());
            }
            prevItem = item;
        }
        if (prevItem != null) {
            prevItem.extendDateTo(DateUtils.MAX_DATE);
        }

        // Every stored item of the key starting on or after dateFrom is dropped, then the new set
        // is written in its place.
        final Collection<TableItem> itemsToDelete = itemDao.getByDateFrom(key, IntervalCriteria.greaterOrEqualsThan(dateFrom));
        RestoServiceLocator.get(EntityManager.class).deleteAll(itemsToDelete);
        // extend item before dateFrom
        final Collection<TableItem> allItems = itemDao.getAll(key);
        if (!allItems.isEmpty()) {
            final TableItem lastItem = CollectionsUtil.lastOf(allItems);
            // With no new items the surviving last item is stretched to MAX_DATE. Otherwise it
            // ends at the later of the first new start and dateFrom. Example: dateFrom 10, first
            // new item starting 12 gives the old tail an end of 12.
            final Date firstItemDate = itemsSorted.isEmpty() ? DateUtils.MAX_DATE : itemsSorted.get(0).getDateFrom();
            lastItem.extendDateTo(Ordering.natural().max(firstItemDate, dateFrom));
        }
        // Only items ending after dateFrom are stored; clipped-away items from the input are
        // skipped in both loops.
        for (TableItem item : itemsSorted) {
            if (item.getDateTo().after(dateFrom)) {
                RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(item);
            }
        }
        // Notifications run in a second pass, after all items are saved, so listeners and
        // computeFull see the whole new chain.
        for (TableItem item : itemsSorted) {
            if (item.getDateTo().after(dateFrom)) {
                changeListeners.getMulticaster().processChanges(key, item.getDateFrom(), item.getDateTo(), item);
                computeFull(key, item.getDateFrom(), item.getDateTo(), item);
            }
        }
    }

    /**
     * Обновляет или сохраняет запись, в зависимости от того, редактируем уже сохраненную версию записи или создаем новую.
     * @param item Запись.
     */
    public void insertOrUpdateItem(TableItem item, boolean deleteItemWithSameDate) {
        // Decides insert or replace by whether an item with the same id is already stored.
        final TableItem oldItem = itemDao.get(item.getId());

        if (oldItem == item) {
            // The stored copy must be a different object, because replacing compares the old and
            // new versions field by field and by date.
            throw Exceptions.illegalArgument("Updated object %s should not be the same as persisted object %s", item, oldItem);
        }

        if (oldItem == null) {
            insertItem(item, deleteItemWithSameDate);
        } else {
            replaceItemInternal(oldItem, item, deleteItemWithSameDate);
        }
    }

    public boolean isExisting(Guid id) {
        // True when the DAO finds an item with this id.
        return itemDao.get(id) != null;
    }

    /**
     *
     * @param oldItem Заменяемая запись. Должна иметь тот же id, что и {@code newItem}, но быть другим объектом.
     */
    private void replaceItemInternal(final TableItem oldItem, TableItem newItem, boolean deleteItemWithSameDate) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // Repeats the caller's checks since this method relies on oldItem still holding the stored
        // dates while newItem holds the edited ones.
        if (oldItem == newItem) {
            throw Exceptions.illegalArgument("Can replace different versions of item only, but new and old objects are the same (%s)", oldItem);
        }
        if (!oldItem.getId().equals(newItem.getId())) {
            throw Exceptions.illegalArgument(
                    "Can replace different versions of the same item only, " +
                            "but new (%s) and old (%s) items that were specified have different ids", newItem, oldItem);
        }
        beforeSave(newItem);
        ((WithOperationInfo) newItem).setCreatedInfo(((WithOperationInfo) oldItem).getCreatedInfo());
        updateModifiedInfo(newItem);

        final Date oldFrom = oldItem.getDateFrom();
        final Date newFrom = newItem.getDateFrom();

        // Same start date: the item keeps its place in the chain, only its end is re-derived from
        // the next item's start, and that one range is recomputed.
        if (DateUtils.areEqual(newFrom, oldFrom)) {
            // просто обновляем существующую запись
            final TableItem nextItem = itemDao.getNextAfterDate(newItem.getKey(), newItem.getDateFrom());
            final Date dateFromNextItem = (nextItem != null) ? nextItem.getDateFrom() : DateUtils.MAX_DATE;
            newItem.extendDateTo(dateFromNextItem);
            saveItemAndCompute(newItem.getKey(), oldFrom, dateFromNextItem, newItem, oldItem);
        } else {
            // удаляем запись и добавлем заново - из-за изменения даты
            final TableItem itemAtOldDate = deleteItemInternal(oldItem);
            final TableItem itemBeforeNewDate = insertItemInternal(newItem, deleteItemWithSameDate);

            // The same predecessor before and after means the move stayed inside one gap. Example:
            // P [1,5), old item [5,8) moved to 7. Deleting stretches P to 8, inserting cuts it to
            // 7 and returns P. The range [5,7) is recomputed with P against the old item, then [7,
            // end) with the new item.
            if (itemAtOldDate == itemBeforeNewDate) {
                // записи слились - пересчитаем сразу весь диапазон изменившихся записей
                if (newItem.getDateFrom().before(oldFrom)) {
                    // пересчитываем начало диапазона
                    saveItemAndCompute(newItem.getKey(), newItem.getDateFrom(), oldFrom, newItem, itemBeforeNewDate);
                } else if (oldFrom.before(newItem.getDateFrom())) {
                    // пересчитываем начало диапазона
                    saveItemAndCompute(newItem.getKey(), oldFrom, newItem.getDateFrom(), itemAtOldDate, oldItem);
                }
                // диапозон нам нужно пересчитать в любом случае - значение могло равно не измениться,
                // потому что старая запись совпадала со следующей,
                // а новая запись может совпадать с предыдущей.
                final Date max = Ordering.natural().max(newItem.getDateFrom(), oldFrom);
                saveItemAndCompute(newItem.getKey(), max, newItem.getDateTo(), newItem, oldItem);
            } else {
                // Separate positions: the old range now belongs to its predecessor, and the new
                // range replaces what was in force at the new start.
                saveItemAndCompute(newItem.getKey(), oldFrom, oldItem.getDateTo(), itemAtOldDate, oldItem);
                saveItemAndCompute(newItem.getKey(), newItem.getDateFrom(), newItem.getDateTo(), newItem, itemBeforeNewDate);
            }
        }
    }

    private void updateModifiedInfo(TableItem newItem) {
        // Modified info is written only for human-interface clients; other callers leave it as it
        // was.
        if (TerminalSessionImpl.isHumanInterfaceClient()) {
            ((WithOperationInfo) newItem).setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        }
    }

    /**
     * Хук для {@link #insertItem(CachedEntity, boolean)} и {@link #replaceItemInternal(CachedEntity, CachedEntity, boolean)}
     */
    protected void beforeSave(TableItem item) {
    }

    @SuppressWarnings("unused")
    public void deleteItem(Guid id, boolean ifExists) {
        // With ifExists true a missing id is silently ignored; otherwise it throws.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        final TableItem item = itemDao.get(id);
        if (item != null) {
            final TableItem newItemToRecompute = deleteItemInternal(item);
            // The deleted item's range is recomputed with its predecessor, which now covers it, or
            // with null when there was none.
            saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), newItemToRecompute, item);
        } else if (!ifExists) {
            throw RestoException.format("Item not found by id '%s'", id);
        }
    }

    /**
     * Добавляет запись в таблицу.
     *
     * @return Запись, действовавшая на дату начала добавляемой, либо {@code null}, если ничего не было.
     *
     */
    @Nullable
    protected TableItem insertItemInternal(TableItem item, boolean deleteItemWithSameDate) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Key key = item.getKey();
        final Date dateFrom = item.getDateFrom();

        // Start dates past MAX_DATE are rejected because every chain end is capped at MAX_DATE.
        if (dateFrom.after(DateUtils.MAX_DATE))
            throw RestoException.format("Illegal from date: %s", DateUtils.TIMESTAMP_FORMAT.format(dateFrom));

        // An item already stored under this id is being re-inserted, so its modified info is
        // refreshed.
        final TableItem savedItem = itemDao.get(item.getId());
        if (savedItem != null) {
            updateModifiedInfo(item);
        }

        // The item covering the new start either shares the start (replaced or rejected) or is cut
        // to end at the new start.
        final TableItem currItem = getByDate(key, dateFrom);
        if (currItem != null) {
            if (DateUtils.areEqual(currItem.getDateFrom(), dateFrom)) {
                if (deleteItemWithSameDate) {
                    currItem.delete();
                } else {
                    throw RestoException.format("Cannot insert new item, there is another item with id %s and key %s that have same date: %s",
                            currItem.getId(), currItem.getKey(), DateUtils.TIMESTAMP_FORMAT.format(dateFrom));
                }
            } else {
                currItem.extendDateTo(dateFrom);
            }
        }

        // The new item runs up to the next stored start after its own, or to MAX_DATE when it
        // becomes the last.
        final TableItem nextItem = itemDao.getNextAfterDate(key, dateFrom);
        final Date dateFromNextItem = (nextItem != null) ? nextItem.getDateFrom() : DateUtils.MAX_DATE;

        item.extendDateTo(dateFromNextItem);
        em.mergeSaveOrUpdate(item);

        // Returns the covering item even when it was deleted for having the same start, since it
        // is still the value that was replaced.
        return currItem;
    }

    /**
     * Удаляет запись из таблицы.
     *
     * @return Стоявшая перед этой записью (на меньшую дату), либо {@code null}, если ничего не было.
     */
    @Nullable
    protected TableItem deleteItemInternal(TableItem item) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only a predecessor needs relinking; when the first item is deleted its range is left
        // uncovered.
        final TableItem prevItem = itemDao.getByDateBefore(item.getKey(), item.getDateFrom());

        if (prevItem != null) {
            final TableItem nextItem = itemDao.getNextAfterDate(item.getKey(), item.getDateFrom());
            final Date dateFromNextItem = (nextItem != null) ? nextItem.getDateFrom() : DateUtils.MAX_DATE;
            // The predecessor is marked as updating before its end is stretched over the deleted
            // item's range to the next start.
            prevItem.updating();
            prevItem.extendDateTo(dateFromNextItem);
        }

        em.delete(item);

        return prevItem;
    }

    /**
     * Удаляет часть существующей записи или нескольких записей, если они попали в покрываемый интервал, и вставляет
     * заданную запись, начиная с её даты начала до даты окончания. В случае необходимости вставляет
     * часть существующей справа записи, начиная с даты окончания интервала заданной записи и до
     * даты окончания исходной.
     */
    public void insertItemOver(TableItem itemToInsert) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // Rejects a range whose start is after its end.
        if (!itemToInsert.getDateInterval().isValid()) {
            throw Exceptions.illegalArgument("Date interval of %s have 'from' date that is after 'to' date: %s", itemToInsert, itemToInsert.getDateInterval());
        }
        beforeSave(itemToInsert);

        final Key key = itemToInsert.getKey();

        final Date dateTo = itemToInsert.getDateTo();
        // The items covering the new range's end and start decide which neighbours get split,
        // moved or removed.
        final TableItem rightItem = getByDate(key, dateTo);
        final Date dateFrom = itemToInsert.getDateFrom();
        final TableItem leftItem = getByDate(key, dateFrom);

        final List<TableItem> middleItems;
        // Items starting strictly between the new start and the right item's start lie fully
        // inside the new range and are collected for deletion.
        if (rightItem != null && dateFrom.before(rightItem.getDateFrom())) {
            middleItems = Lists.newArrayList(itemDao.getByDateFrom(itemToInsert.getKey(), IntervalCriteria.<Date>betweenExclusive(dateFrom, rightItem.getDateFrom())));
        } else {
            middleItems = Lists.newArrayList();
        }

        if (rightItem != null) {
            if (rightItem.getDateTo().after(dateTo)) {
                // One item spans the whole new range. Example: A [1,10), insert [3,5). A copy of A
                // with new ids starts at 5, the insert then cuts A at 3, giving A [1,3), new
                // [3,5), copy [5, ...).
                if (rightItem.equals(leftItem)) {
                    // правая и левая записи совпадают - вставляем копию с новыми id,
                    // начинающуюся с даты окончания вставляемой записи
                    final TableItem rightItemCloneWithNewId = EntityUtil.deepCloneWithNewIds(rightItem);
                    rightItemCloneWithNewId.setDateFrom(dateTo);
                    insertItem(rightItemCloneWithNewId, true);
                }
                else {
                    // у правой записи переносим дату начала на дату окончания вставляемой записи,
                    // обновляя существующую запись
                    final TableItem rightItemClone = EntityUtil.deepClone(rightItem);
                    rightItemClone.setDateFrom(dateTo);
                    insertOrUpdateItem(rightItemClone, true);
                }
            } else if (!rightItem.getDateFrom().before(dateFrom)) {
                // правая запись полностью покрылась добавляемой
                middleItems.add(rightItem);
            }
        }

        // Inserting with deleteItemWithSameDate true removes a stored item that starts exactly on
        // the new start date.
        insertItem(itemToInsert, true);

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (TableItem item : middleItems) {
            // Items already removed by the earlier inserts are no longer in the EntityManager and
            // are skipped.
            if (em.contains(item)) {
                final TableItem newItemToRecompute = deleteItemInternal(item);
                saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), newItemToRecompute, item);
            }
        }
    }

    /**
     * Loads {@link TimeTableItem}
     */
    public static class KeyedTimeTableItemLoader<Key, TItem extends CachedEntity & KeyedTimeTableItem<Key>> extends TimestampedEntityLoader<TItem> {

        /**
         * Registers the loader for KeyedTimeTableItem, passing dateTo and its accessor function to
         * the timestamped loader.
         */
        public KeyedTimeTableItemLoader() {
            super(KeyedTimeTableItem.class, TimeTableItem.DATE_TO, TimeTableItem.FUNCTION_DATE_TO, true, false);
        }

        /**
         * Обновляем ревизию записи, только если её {@code dateFrom} больше или равно {@code periodStartDate} клиента,
         * иначе оставляем прежнюю ревизию.
         */
        @NotNull
        @Override
        public RevisionIncrementMode getRevisionIncrementMode(@NotNull final TItem entity,
                                                              @Nullable final ByValue<TItem> backup,
                                                              @NotNull final LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                                                              @NotNull final LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            // An entity with no backup has no earlier stored state, so its revision is always
            // bumped.
            if (backup == null) {
                LOG.trace.format("Updating revision of new TimeTable item (without backup): %s", entity);
                return RevisionIncrementMode.NEED_UPDATE;
            }

            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final Date periodStartDate = entityManager.getClientPeriodStartDate();
            // Items starting on or after the client's period start get a new revision; older ones
            // keep the old revision and are recorded in revisionKeepOld.
            final boolean needIncrement = !entity.getDateFrom().before(periodStartDate);
            if (needIncrement) {
                return RevisionIncrementMode.NEED_UPDATE;
            } else {
                final Class<?> entityClass = entity.getClass();
                final int count = revisionKeepOld.put(entityClass.getSimpleName(), entity);
                // The count returned by put chooses the log level: debug while under 20, trace
                // after that.
                final RestoLoggerForLevel loggerForLevel = count < 20 ? LOG.debug : LOG.trace;
                loggerForLevel.format(
                        "NOT updating revision of existing TimeTable item having dateFrom %TF before periodStartDate %TF. Item: %s, backup: %s",
                        entity.getDateFrom(), periodStartDate, entity, backup.value());
                return RevisionIncrementMode.KEEP_OLD;
            }
        }
    }
}
