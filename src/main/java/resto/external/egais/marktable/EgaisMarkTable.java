/*
 * Manages the time table that links EGAIS mark codes to permit-document rows, and finds which
 * stored rows clash with a batch of new rows that all start on the same date. The base class
 * consults isConflictSearchNeeded, which always answers true here, so findConflictingItems runs
 * for every item. For each new item, candidate old rows come from one of two sources, depending on
 * whether the key carries a mark. Rows from another document are kept or dropped according to the
 * SearchMode. The candidates are then narrowed to those whose validity interval overlaps the new
 * item's interval.
 */
package resto.external.egais.marktable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;

/**
 * Доступ к таблице связей ЕГАИС Ф2 и КМ
 */
public class EgaisMarkTable extends ConflictAwareTimeTable<EgaisMarkTableItemKey, EgaisMarkTableItem> {
    public EgaisMarkTable(TimeTableItemDao<EgaisMarkTableItemKey, EgaisMarkTableItem> itemDao, @NotNull EntityManager entityManager) {
        super(itemDao, entityManager);
    }

    /**
     * Always true, so no item skips the conflict check in the base class.
     */
    @Override
    protected boolean isConflictSearchNeeded(@NotNull final EgaisMarkTableItem egaisMarkTableItem) {
        return true;
    }

    /**
     * {@inheritDoc}
     * Для пустых наборов возвращает пустую таблицу
     */
    @NotNull
    protected Map<EgaisMarkTableItem, Collection<EgaisMarkTableItem>> findConflictingItems(
            @NotNull final SearchMode mode, @NotNull final Date dateFrom, @NotNull final Collection<EgaisMarkTableItem> newItems
    ) {
        // An empty batch yields a fresh empty map and makes no lookups.
        if (newItems.isEmpty()) {
            return new HashMap<>();
        }

        // Lookups use the date returned by fixDate, while the consistency check below compares
        // against the raw dateFrom.
        final Date dateInPeriod = EgaisMarkTableProcessing.fixDate(dateFrom);
        final Map<EgaisMarkTableItem, Collection<EgaisMarkTableItem>> result = new HashMap<>();
        for (EgaisMarkTableItem newItem : newItems) {
            // Every item in the batch must carry exactly the shared dateFrom, otherwise
            // Validate.isTrue throws IllegalArgumentException and the whole batch fails.
            Validate.isTrue(dateFrom.equals(newItem.getDateFrom()),
                            String.format("newItem.dateFrom %tF %<tT is different from common dateFrom %tF %<tT: %s",
                                          newItem.getDateFrom(), dateFrom, newItem));
            final EgaisMarkTableItemKey newKey = newItem.getKey();
            final List<EgaisMarkTableItem> oldItems = new ArrayList<>();
            // A key without a mark is matched against the wildcard key, so every stored row of the
            // same source and bRegId is a candidate; passing null as the document id keeps rows of
            // the same document.
            if (newKey.getEgaisMark() == null) {
                final Collection<EgaisMarkTableItem> markItems = RestoServiceLocator.get(LoadedEgaisMarkTableItemsDao.class)
                        .getAllBySearchKey(dateInPeriod, newKey.getPartialBRRegSearchKey(),
                                           mode.isIncludeSameDocument() ? null : newItem.getDocumentId(),
                                           mode.isGetNextItems()).values();
                oldItems.addAll(markItems);
            } else {
                // A key with a mark is looked up twice: once as the full key and once with the
                // mark dropped. This finds both a row for this exact mark and a row bound to the
                // whole bRegId, so there are at most two candidates.
                for (final EgaisMarkTableItemKey key : Arrays.asList(newKey, newKey.getBoundBRegKey())) {
                    final EgaisMarkTableItem item;
                    // In next-items mode the lookup takes the first row after the date instead of
                    // the row in force on it.
                    if (mode.isGetNextItems()) {
                        item = itemDao.getNextAfterDate(key, dateInPeriod);
                    } else {
                        item = itemDao.getByDate(key, dateInPeriod);
                    }
                    // Unless includeSameDocument is set, a row from the same document as the new
                    // item is not a conflict.
                    if (item != null &&
                            (mode.isIncludeSameDocument() || !Objects.equals(item.getDocumentId(), newItem.getDocumentId()))) {
                        oldItems.add(item);
                    }
                }
            }
            // убеждаемся, что действуют одновременно
            for (Iterator<EgaisMarkTableItem> iterator = oldItems.iterator(); iterator.hasNext(); ) {
                EgaisMarkTableItem oldItem = iterator.next();
                if (!IntervalCriteria.intersects(oldItem.getDateCriteria(), newItem.getDateCriteria())) {
                    iterator.remove();
                }
            }
            // Every new item gets an entry, even when its list is empty, so callers can look up
            // any item of the batch.
            result.put(newItem, oldItems);
        }
        return result;
    }
}
