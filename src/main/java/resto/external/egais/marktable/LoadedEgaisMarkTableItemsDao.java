/*
 * Keeps in-memory lookups over EGAIS mark table items and the mark states derived from them, and
 * keeps those states current as items change. The constructor registers five indexed views with
 * the entity manager: two over items and three over states. It also registers a listener, so that
 * every created, updated or deleted item recomputes the single latest state for its key. That
 * state holds a 0/1 mark count, an end date, an alcCode and a remaining volume in millilitres.
 * Read methods answer queries by document, by partial bRegId search key, or by source RAR id plus
 * mark, using those views.
 */
package resto.external.egais.marktable;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.ComparablePair;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * A time-table DAO whose items are keyed by EgaisMarkTableItemKey; the inherited getAll(key) is
 * what the listener below uses to find the newest item for a key.
 */
public class LoadedEgaisMarkTableItemsDao extends LoadedTimeTableItemDao<EgaisMarkTableItemKey, EgaisMarkTableItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Groups items by owning document, ordered within a document by document item number with
     * nulls first.
     */
    private final DefaultIndexedView<EgaisMarkTableItem, Guid, Integer, Guid> itemByDocumentId =
            new DefaultIndexedView<>("LoadedEgaisMarkTableItemsDao_itemByDocumentId",
                    EgaisMarkTableItem::getDocumentId,
                    IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
                    Entity::getId, Ordering.natural().nullsFirst(),
                    EgaisMarkTableItem::getDocumentItemNumber, Ordering.natural().nullsFirst(), false);

    /**
     * Groups items by the key's partial bRegId search key, so keys that differ only in mark share
     * a bucket, ordered by dateFrom; getAllBySearchKey runs its date ranges over this order.
     */
    private final DefaultIndexedView<EgaisMarkTableItem, EgaisMarkTableItemKey, Date, Guid> itemBybRegIdSearchKey =
            new DefaultIndexedView<>("EgaisMarkTableItem_bRegIdSearchKey",
                    item -> item.getKey().getPartialBRRegSearchKey(),
                    IndexHashingStrategy.EQUALITY, Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                    TimeTableItem.FUNCTION_DATE_FROM, Ordering.natural().nullsFirst(), false);

    /**
     * Состояния марок с пустыми alcCode
     */
    private final DefaultIndexedView<EgaisMarkState, EgaisMarkTableItemKey, Date, Guid> statesWithNullAlcCode =
            new DefaultIndexedView<>("EgaisMarkTableItem_broken",
                    state -> state.getKey().getPartialBRRegSearchKey(),
                    IndexHashingStrategy.EQUALITY, state -> state.getAlcCode() == null,
                    Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                    EgaisMarkState::getDateTo, Ordering.natural().nullsFirst(), false);

    /**
     * Only states that carry a mark are indexed here, grouped by their full key; the update
     * listener reads this view to find the state it must overwrite.
     */
    private final DefaultIndexedView<EgaisMarkState, EgaisMarkTableItemKey, Date, Guid> stateByKey =
            new DefaultIndexedView<>("LoadedEgaisMarkTableItemsDao_stateByKey",
                    EgaisMarkState::getKey,
                    IndexHashingStrategy.EQUALITY, state -> state.getKey().getEgaisMark() != null,
                    Entity::getId, Ordering.natural().nullsFirst(),
                    EgaisMarkState::getDateTo, Ordering.natural().nullsFirst().reversed(), false);

    /**
     * Groups marked states by source RAR id plus mark, ignoring bRegId, so one physical mark can
     * be found without knowing its registration id; entries sort by mark count and then by dateTo,
     * descending.
     */
    private final DefaultIndexedView<EgaisMarkState, Pair<String, EgaisMark>, ComparablePair<Integer, Date>, Guid> stateByRarMark =
            new DefaultIndexedView<>("LoadedEgaisMarkTableItemsDao_stateByRarMark",
                    state -> Pair.create(state.getKey().getSourceRarId(), state.getKey().getEgaisMark()),
                    IndexHashingStrategy.EQUALITY, state -> state.getKey().getEgaisMark() != null,
                    Entity::getId, Ordering.natural().nullsFirst(),
                    state -> new ComparablePair<>(state.getMarkCount(), state.getDateTo()),
                    Ordering.natural().nullsFirst().reversed(), false);

    /**
     * The views and the listener must be registered before any items are loaded, or existing
     * entities would be missing from the indexes and no states would be derived for them.
     */
    public LoadedEgaisMarkTableItemsDao(AbstractMemoryEntityManager entityManager, LoadedEgaisReplyFormsDao replyFormsDao) {
        super(EgaisMarkTableItem.class, entityManager);
        entityManager.addIndexedView(EgaisMarkTableItem.class, itemByDocumentId);
        entityManager.addIndexedView(EgaisMarkTableItem.class, itemBybRegIdSearchKey);
        entityManager.addIndexedView(EgaisMarkState.class, statesWithNullAlcCode);
        entityManager.addIndexedView(EgaisMarkState.class, stateByKey);
        entityManager.addIndexedView(EgaisMarkState.class, stateByRarMark);

        // From here on, every item change passes through EgaisStateUpdateListener, which needs
        // replyFormsDao to resolve alcCode when a state has none.
        entityManager.addListener(EgaisMarkTableItem.class, new EgaisStateUpdateListener(replyFormsDao));
    }

    @NotNull
    public Collection<EgaisMarkTableItem> getAllByDocumentId(@NotNull Guid documentId) {
        return itemByDocumentId.getAll(documentId);
    }

    /**
     * The search key is built with a null mark, so it reduces to the same partial bRegId key that
     * statesWithNullAlcCode groups by.
     */
    @NotNull
    public Collection<EgaisMarkState> getAllNullAlcCodeStatesByRegId(@NotNull String sourceRarId, @NotNull String bRegId) {
        return statesWithNullAlcCode.getAll(new EgaisMarkTableItemKey(sourceRarId, bRegId, null).getPartialBRRegSearchKey());
    }

    /**
     * Returns the item with the given key in the document. An item whose documentItemId equals
     * documentItemId is preferred, including when both are null. Ties are broken by item number,
     * item id and entity id, so the choice is repeatable.
     */
    @Nullable
    public EgaisMarkTableItem getByDocumentId(@NotNull EgaisMarkTableItemKey key, @NotNull Guid documentId, @Nullable Guid documentItemId) {
        final List<EgaisMarkTableItem> keyItems = getAllByDocumentId(documentId).stream()
                .filter(it -> Objects.equals(it.getKey(), key))
                .sorted(
                        Comparator.comparing((EgaisMarkTableItem it) -> !Objects.equals(it.getDocumentItemId(), documentItemId))
                                .thenComparing(EgaisMarkTableItem::getDocumentItemNumber, Comparator.nullsFirst(Comparator.naturalOrder()))
                                .thenComparing(EgaisMarkTableItem::getDocumentItemId, Comparator.nullsFirst(Comparator.naturalOrder()))
                                .thenComparing(EgaisMarkTableItem::getId)
                )
                .collect(Collectors.toList());

        // Duplicates are logged, not rejected; the first item in the sorted order is still
        // returned.
        switch (keyItems.size()) {
            case 0: return null;
            case 1:
                return keyItems.iterator().next();
            default: {
                LOG.warn(String.format("Too many items with same key: documentId %s, key %s, items: %s", documentId, key, keyItems));
                return keyItems.iterator().next();
            }
        }
    }

    /**
     * Возвращает по одному элементу на каждый ключ, подходящий под ключ поиска с маркой '*'
     * @param date дата
     * @param searchKey ключ поиска, марка должна быть '*'
     * @param exceptDocumentId документ, элементы которого не учитываются
     * @param getNextItems искать элементы после даты, иначе действующие на дату
     */
    @NotNull
    public Map<EgaisMarkTableItemKey, EgaisMarkTableItem> getAllBySearchKey(@NotNull Date date,
                                                                            @NotNull EgaisMarkTableItemKey searchKey,
                                                                            @Nullable Guid exceptDocumentId,
                                                                            boolean getNextItems) {
        EgaisMarkTableProcessing.isInPeriod(date);

        // Only a wildcard mark '*' is accepted, because the method collects every concrete mark
        // under the same bRegId; any other key, including one with a null mark, throws.
        if (searchKey.getEgaisMark() != null && "*".equals(searchKey.getEgaisMark().getMark())) {
            final List<EgaisMarkTableItem> items;
            if (getNextItems) {
                items = new ArrayList<>(
                        itemBybRegIdSearchKey.searchRange(searchKey, IntervalCriteria.greaterThan(date))
                );
            } else {
                // Items that started on or before the date come in ascending dateFrom order.
                // Reversing them lets the first item put for each key be the most recent one, so
                // older items for that key are skipped.
                items = new ArrayList<>(
                        itemBybRegIdSearchKey.searchRange(searchKey, IntervalCriteria.lessOrEqualsThan(date))
                );
                Collections.reverse(items);
            }

            Map<EgaisMarkTableItemKey, EgaisMarkTableItem> result = new HashMap<>();
            for (EgaisMarkTableItem item : items) {
                // In the current-date mode, an item that ended on or before the date is dropped
                // even if it was the latest to start. For example, dateTo equal to the date means
                // it is no longer in force, and the next older item for that key may be taken
                // instead.
                if (getNextItems || !DateUtils.isBeforeOrEqual(item.getDateTo(), date)) {
                    EgaisMarkTableItemKey realKey = item.getKey();
                    // Items from exceptDocumentId are skipped without taking the slot, so another
                    // item for the same key can still fill it.
                    if (!result.containsKey(realKey) && (exceptDocumentId == null || !exceptDocumentId.equals(item.getDocumentId()))) {
                        result.put(realKey, item);
                    }
                }
            }
            return result;
        } else {
            throw RestoException.format("Malformed search key (mark must be '*'): %s", searchKey);
        }
    }

    /**
     * Looks states up by RAR id and mark across all bRegIds and returns the one with the latest
     * dateTo, or null when none exists.
     */
    @Nullable
    public EgaisMarkState tryGetEgaisMarkState(@NotNull String fsRarId, @NotNull EgaisMark egaisMark) {
        final Pair<String, EgaisMark> rarMark = Pair.create(fsRarId, egaisMark);

        final Collection<EgaisMarkState> allStates = stateByRarMark.getAll(rarMark);
        return allStates.stream()
                .sorted(Comparator.comparing(EgaisMarkState::getDateTo).reversed())
                .findFirst()
                .orElse(null);
    }

    /**
     * Gives the bRegId of the latest state for the mark, so a mark scanned without its
     * registration id can be resolved.
     */
    @Nullable
    public String tryGetbRegId(@NotNull String fsRarId, @NotNull EgaisMark egaisMark) {
        final EgaisMarkState state = tryGetEgaisMarkState(fsRarId, egaisMark);
        return state == null
                ? null
                : state.getKey().getbRegId();
    }

    /**
     * Translates entity events into state updates. Creation adds the item's volume delta, deletion
     * reverses it, and an update only refreshes count and date without touching volume.
     */
    public class EgaisStateUpdateListener implements ObjectEventListener<EgaisMarkTableItem> {
        @NotNull
        private LoadedEgaisReplyFormsDao replyFormsDao;

        public EgaisStateUpdateListener(@NotNull LoadedEgaisReplyFormsDao replyFormsDao) {
            this.replyFormsDao = replyFormsDao;
        }

        @Override
        public void onCreated(EgaisMarkTableItem newItem) {
            updateLastState(newItem, true, true);
        }

        @Override
        public void onUpdating(EgaisMarkTableItem entity) {
        }

        @Override
        public void onUpdated(EgaisMarkTableItem entity) {
            updateLastState(entity, true, false);
        }

        @Override
        public void onDeleted(EgaisMarkTableItem entity) {
            updateLastState(entity, false, true);
        }

        @Override
        public void onUnloading(EgaisMarkTableItem entity) {

        }

        @Override
        public void onUnloaded(EgaisMarkTableItem entity) {

        }

        /**
         * Marks with no EGAIS mark have no state and are ignored. Otherwise, the item with the
         * latest dateFrom among all items for the key decides the new state.
         */
        private void updateLastState(EgaisMarkTableItem newItem, boolean itemIsAdded, boolean shouldUpdateVolume) {
            final EgaisMarkTableItemKey key = newItem.getKey();
            if (key.getEgaisMark() == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("ignore: newCount = %s, newItem = %s",
                            newItem.getMarkCount() > 0, newItem));
                }

                return;
            }

            final EgaisMarkTableItem lastItem = getAll(key).stream()
                    .sorted(Comparator.comparing(EgaisMarkTableItem::getDateFrom).reversed())
                    .findFirst()
                    .orElse(null);


            // A first item for the key becomes the state as it is, with a positive count when the
            // item's own mark count is above zero.
            if (lastItem == null && itemIsAdded) {
                saveOrUpdateEgaisMarkState("create", shouldUpdateVolume, itemIsAdded, newItem.getMarkCount() > 0, key, newItem.getDateTo(), newItem, null);
            } else if (lastItem == null) {
                saveOrUpdateEgaisMarkState("delete", shouldUpdateVolume, itemIsAdded, false, key, TerminalSessionImpl.getOpDate(), newItem, null);
            } else {
                // The mark counts as present only while the latest item has a positive count and
                // has not yet ended by the operation date.
                final boolean newCount = lastItem.getMarkCount() > 0 && lastItem.getDateTo().after(TerminalSessionImpl.getOpDate());
                saveOrUpdateEgaisMarkState("update", shouldUpdateVolume, itemIsAdded, newCount, key, lastItem.getDateTo(), newItem, lastItem);
            }
        }

        /**
         * Finds the existing state for the exact key, or creates one. The state then gets the 0/1
         * count, the end date, a resolved alcCode and a recomputed remaining volume in
         * millilitres.
         */
        private void saveOrUpdateEgaisMarkState(
                String reason,
                boolean shouldUpdateVolume,
                boolean isItemAdded,
                boolean newCount,
                EgaisMarkTableItemKey key,
                Date dateTo,
                @NotNull EgaisMarkTableItem newItem,
                @Nullable EgaisMarkTableItem lastItem
        ) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format(
                        "%s: newCount = %s, newItem = %s, lastItem = %s",
                        reason, newCount, newItem, lastItem
                ));
            }

            final int markCount = newCount ? 1 : 0;
            // If several states share the key, the one with the latest dateTo is updated and the
            // others are left as they are.
            EgaisMarkState state = stateByKey.getAll(key).stream()
                    .sorted(Comparator.comparing(EgaisMarkState::getDateTo).reversed())
                    .findFirst()
                    .orElse(null);

            final Integer volumeDelta = newItem.getDeltaVolume();

            // An alcCode already on the state wins. Otherwise it is looked up from reply forms by
            // bRegId, and it may still be null there.
            final String existedAlcCode = state == null ? null : state.getAlcCode();
            // Поддержка пустых alcCode
            final String alcCode = existedAlcCode != null
                    ? existedAlcCode
                    : replyFormsDao.getAlcCodeByBRegId(key.getbRegId());

            // Capacity is in millilitres, taken from the product's capacity in litres. For
            // example, 0.7 L gives 700 ml, and a missing product, missing info or zero capacity
            // gives 10 L, which is 10000 ml.
            final BigDecimal capacityMl;
            if (alcCode != null) {
                final EgaisProductEntity egaisProduct = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getByAlcCode(alcCode);

                final BigDecimal productCapacityL = egaisProduct != null
                        ? egaisProduct.getProductInfoV2() == null ? null : egaisProduct.getProductInfoV2().getCapacity()
                        : null;
                // По умолчанию вместимость product = 10 л
                final BigDecimal normalisedCapacityL = DecimalUtils.isNullOrZero(productCapacityL) ? BigDecimal.TEN : productCapacityL;
                capacityMl = normalisedCapacityL.multiply(BigDecimal.valueOf(1_000)); // to ml
            } else {
                capacityMl = null;
            }

            // Volume stays unchanged when this event must not touch it (updates) or when no
            // alcCode was found, since there is then no capacity.
            final Integer newVolumeRemained;
            if (
                    !shouldUpdateVolume || capacityMl == null
            ) {
                newVolumeRemained = state == null ? null : state.getVolumeRemained();
            } else {
                // Without a delta, the remaining volume is carried over as is, whatever the count.
                if (volumeDelta == null) {
                    if (state == null || state.getVolumeRemained() == null) {
                        newVolumeRemained = null;
                    } else if (newCount) {
                        newVolumeRemained = state.getVolumeRemained();
                    } else {
                        newVolumeRemained = state.getVolumeRemained();
                    }
                } else if (volumeDelta > 0) {
                    if (state == null || state.getVolumeRemained() == null) {
                        newVolumeRemained = null;
                    } else if (isItemAdded) {
                        newVolumeRemained = state.getVolumeRemained() + volumeDelta;
                    } else {
                        newVolumeRemained = state.getVolumeRemained() - volumeDelta;
                    }
                } else if (volumeDelta < 0) {
                    if (state == null || state.getVolumeRemained() == null) {
                        if (isItemAdded) {
                            newVolumeRemained = capacityMl.intValue() + volumeDelta;
                        } else {
                            newVolumeRemained = null;
                        }
                    } else if (isItemAdded) {
                        newVolumeRemained = state.getVolumeRemained() + volumeDelta;
                    } else {
                        newVolumeRemained = state.getVolumeRemained() - volumeDelta;
                    }
                } else { // == 0
                    newVolumeRemained = state == null || state.getVolumeRemained() == null ? capacityMl.intValue() : state.getVolumeRemained();
                }
            }

            // With no existing state, a new state with a fresh Guid is saved; otherwise the found
            // state is changed in place.
            if (state == null) {
                entityManager.save(
                        state = new EgaisMarkState(
                                Guid.next(),
                                key,
                                dateTo,
                                markCount,
                                newVolumeRemained
                        )
                );
            } else {
                state.setVolumeRemained(newVolumeRemained);
                state.setDateTo(dateTo);
                state.setMarkCount(markCount);
            }
            // alcCode is only filled in when the state lacks it, so a state keeps the first code
            // resolved for it and then leaves the null-alcCode view.
            if (state.getAlcCode() == null) {
                state.setAlcCode(alcCode);
            }
        }
    }
}
