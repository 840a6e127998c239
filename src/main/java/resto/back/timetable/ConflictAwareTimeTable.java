/*
 * Keeps a keyed timetable consistent when items are inserted or deleted, for items that subclasses
 * mark as needing a conflict search; other items go to the base TimeTable logic unchanged. On
 * insert, the item at the same start date is replaced or rejected, and the currently open items
 * are cut so they end where the new item begins. The new item's end is then set by looking ahead.
 * On delete, the items just before the deleted one are found first, and their ends are recomputed
 * after the deletion. Every search goes through the subclass's batch findConflictingItems, and
 * every write goes through the shared EntityManager.
 */
package resto.back.timetable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.menu.dao.WithDocumentIdNumberNotNull;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Следит за непротиворечивостью таблицы времени при вставке или удалении записей.
 */
@SuppressWarnings("ConstantConditions")
public abstract class ConflictAwareTimeTable<TKey, TItem extends CachedEntity & KeyedTimeTableItem<TKey> & WithDocumentIdNumberNotNull> extends TimeTable<TKey, TItem> {
    @NotNull
    protected final EntityManager em;

    protected ConflictAwareTimeTable(@NotNull TimeTableItemDao<TKey, TItem> itemDao, @NotNull EntityManager entityManager) {
        super(itemDao);
        this.em = entityManager;
    }

    /**
     * Decides, per item, whether insert and delete use the conflict-aware path or fall back to the
     * plain TimeTable behaviour.
     */
    protected abstract boolean isConflictSearchNeeded(@NotNull TItem item);

    @Override
    protected boolean isRecomputeNeeded(@Nullable final TItem newItem, @Nullable final TItem oldItem) {
        // Reports false for every pair of items, whatever they are.
        return false;
    }

    /**
     * Chooses which neighbours findConflictingItems returns relative to a date: earlier items,
     * items current at it (with or without those of the same document), or later items.
     */
    public enum SearchMode {
        PREVIOUS(true, false, false),
        CURRENT_EXCLUDING(false, false, false),
        CURRENT_INCLUDING(false, false, true),
        NEXT(false, true, false)
        ;
        private final boolean getPrevItems;
        private final boolean getNextItems;
        private final boolean includeSameDocument;

        SearchMode(boolean getPrevItems, boolean getNextItems, boolean includeSameDocument) {
            this.getPrevItems = getPrevItems;
            this.getNextItems = getNextItems;
            this.includeSameDocument = includeSameDocument;
        }

        public boolean isGetPrevItems() {
            return getPrevItems;
        }

        public boolean isGetNextItems() {
            return getNextItems;
        }

        public boolean isIncludeSameDocument() {
            return includeSameDocument;
        }
    }

    /**
     * Batch search: every item in newItems is looked up against the same date. The result maps
     * each item to its conflicting items, and an item with no entry in the map has no conflicts.
     */
    @SuppressWarnings("SameParameterValue")
    @NotNull
    protected abstract Map<TItem, Collection<TItem>> findConflictingItems(@NotNull SearchMode mode, @NotNull Date date, @NotNull Collection<TItem> newItems);

    @NotNull
    protected Collection<TItem> findConflictingItems(@NotNull SearchMode mode, @NotNull TItem newItem) {
        // Searches at the item's own start date and returns a fresh empty set when the item has no
        // entry in the result.
        return findConflictingItems(mode, newItem.getDateFrom(), Collections.singleton(newItem)).getOrDefault(newItem, new HashSet<>());
    }

    @Override
    @Nullable
    protected TItem insertItemInternal(TItem item, boolean deleteItemWithSameDate) {
        if (!isConflictSearchNeeded(item)) {
            return super.insertItemInternal(item, deleteItemWithSameDate);
        }
        final Date dateFrom = item.getDateFrom();
        // Start dates later than MAX_DATE are rejected before any existing data is touched.
        if (dateFrom.after(DateUtils.MAX_DATE)) {
            throw RestoException.format("Illegal from date: %s", DateUtils.TIMESTAMP_FORMAT.format(dateFrom));
        }
        boolean someItemsDeleted = false;
        Collection<TItem> currentItems = findConflictingItems(SearchMode.CURRENT_INCLUDING, item);
        for (TItem currentItem : currentItems) {
            // An existing item with exactly the same start date either gets deleted first (when
            // the caller allows replacement) or makes the whole insert fail.
            if (DateUtils.areEqual(currentItem.getDateFrom(), dateFrom)) {
                if (deleteItemWithSameDate) {
                    deleteItemInternal(currentItem);
                    someItemsDeleted = true;
                } else {
                    throw RestoException.format("Cannot insert new item with id %s and key %s: there is another item with id %s and key %s that have same date: %s",
                            item.getId(), item.getKey(), currentItem.getId(), currentItem.getKey(), DateUtils.toLocalDate(dateFrom));
                }
            }
        }
        if (someItemsDeleted) {
            // Searches again after deletions, so the truncation loop below never touches an item
            // that has just been removed.
            currentItems = findConflictingItems(SearchMode.CURRENT_INCLUDING, item);
        }
        for (TItem currentItem : currentItems) {
            // A current item that already ends at or before the new start would have to grow to
            // reach it. For example, an item ending on day 3 with a new start on day 5 would
            // become 1..5, so the insert is refused.
            if (DateUtils.isBeforeOrEqual(currentItem.getDateTo(), dateFrom)) {
                throw RestoException.format("Cannot insert new item with id %s and key %s: it would extend length of item %s %s from %s..%s to %s..%s.",
                        item.getId(),
                        item.getKey(),
                        currentItem.getId(),
                        currentItem.getKey(),
                        DateUtils.toLocalDate(currentItem.getDateFrom()), DateUtils.toLocalDate(currentItem.getDateTo()),
                        DateUtils.toLocalDate(currentItem.getDateFrom()), DateUtils.toLocalDate(dateFrom)
                );
            }
            // Cuts the open item so it ends where the new one begins. For example, 1..10 with a
            // new start on day 5 becomes 1..5.
            currentItem.setDateTo(dateFrom);
        }
        extendDateTo(Collections.singleton(item)); //нужно посмотреть следующие значения и выставить дату до
        em.mergeSaveOrUpdate(item);
        return null;
    }

    @Override
    @Nullable
    protected TItem deleteItemInternal(TItem deletingItem) {
        if (!isConflictSearchNeeded(deletingItem)) {
            return super.deleteItemInternal(deletingItem);
        }
        // Searches with a clone, so moving the start date does not change the entity that is about
        // to be deleted.
        final TItem searchItem = XMLConverter.INSTANCE.deepClone(deletingItem, false);
        // Moving the date back 1 ms makes the PREVIOUS search find the items that ended at, or ran
        // up to, the deleted item's start.
        searchItem.setDateFrom(new Date(searchItem.getDateFrom().getTime() - 1));
        // The predecessors have to be collected before the delete, because their ends are
        // recomputed afterwards.
        final Collection<TItem> prevItems = findConflictingItems(SearchMode.PREVIOUS, searchItem); //нужно посмотреть предыдущие
        em.delete(deletingItem);
        extendDateTo(prevItems); //нужно посмотреть предыдущие и выставить дату до
        return null;
    }

    /**
     * First resets each item's end to its getDateToLimit(), then pulls it back to the earliest
     * start among the later items. Items with no entry in the NEXT search result keep the limit.
     */
    private void extendDateTo(@NotNull Collection<TItem> newItems) {
        final Map<Pair<Guid, Date>, Collection<TItem>> byDocumentId = new HashMap<>();
        for (TItem newItem : newItems) {
            newItem.setDateTo(newItem.getDateToLimit());
            // Items are grouped by document and start date, because one batch search takes a
            // single date for all of its items.
            byDocumentId.computeIfAbsent(Pair.create(newItem.getDocumentId(), newItem.getDateFrom()), id -> new ArrayList<>()).add(newItem);
        }
        final Map<TItem, Collection<TItem>> nextItemsMap = new LinkedHashMap<>();
        byDocumentId.values().forEach(items -> {
            final Date dateFrom = items.iterator().next().getDateFrom();
            nextItemsMap.putAll(findConflictingItems(SearchMode.NEXT, dateFrom, items));
        });

        for (Map.Entry<TItem, Collection<TItem>> entry : nextItemsMap.entrySet()) {
            final Collection<TItem> nextItems = entry.getValue();
            Date newDateTo = entry.getKey().getDateTo();
            for (TItem nextItem : nextItems) {
                // Keeps the minimum of the end found so far and each later item's start. For
                // example, with a limit of MAX_DATE and next items starting on days 12 and 8, the
                // end becomes day 8.
                newDateTo = DateUtils.isBeforeOrEqual(newDateTo, nextItem.getDateFrom()) ? newDateTo : nextItem.getDateFrom();
            }
            entry.getKey().setDateTo(newDateTo);
        }
    }
}
