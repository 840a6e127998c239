/*
 * Keeps in-memory indexes over EGAIS transaction parts and answers read-only queries from them.
 * The constructor registers five views with the shared AbstractMemoryEntityManager, and the query
 * methods only read those views. The views differ in grouping key (the part key, the key's source
 * RarId, or the document id) and in the predicate that admits a part. All of them order a group by
 * getSortValue with nulls last and break ties by entity id. getLastOperations relies on that order
 * to take the last element of each key as the latest income.
 */
package resto.external.egais.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.transaction.EgaisFifoSortValue;
import resto.external.egais.model.transaction.EgaisTransactionPart;
import resto.external.egais.model.transaction.EgaisTransactionPartKey;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;
import resto.utils.log4j.RestoLogger;

public class LoadedEgaisTransactionPartDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Все проведения с разбиением по документу, отсортированные по FIFO.
    protected final DefaultIndexedView<EgaisTransactionPart, Guid, EgaisFifoSortValue, Guid> transactionsByDocumentId =
            new DefaultIndexedView<>(
                    "EgaisTransactionPart_document",
                    EgaisTransactionPart::getDocumentId,
                    IndexHashingStrategy.EQUALITY,
                    Predicates.<EgaisTransactionPart>alwaysTrue(),
                    Entity.FUNCTION_ID,         // Используем уникальный идентификатор сущности как уникальный идентификатор индекса.
                    Ordering.<Guid>natural().nullsFirst(),
                    EgaisTransactionPart::getSortValue,
                    Ordering.natural().nullsLast(),
                    false);

    // Индекс всех приходов с разбиением по ключу, отсортированный по FIFO.
    protected final EgaisTransactionPartIndex indexByKeyIncomesAll =
            new EgaisTransactionPartIndex("EgaisTransactionPart_key_incomesAll", EgaisTransactionPart::isIncome);

    // Приходы, по которым есть остаток.
    protected final EgaisTransactionPartIndex indexByKeyIncomesRemain =
            new EgaisTransactionPartIndex("EgaisTransactionPart_key_incomesRemain", t -> t.isIncome() && t.isRemain());

    // Приходы, которые уже не нетронутые.
    protected final EgaisTransactionPartIndex indexByKeyIncomesRemainWrittenOff =
            new EgaisTransactionPartIndex("EgaisTransactionPart_key_incomesNotIntact", t -> t.isIncome() && !t.isIncomeIntact());

    /**
     * Groups remaining incomes by the source RarId taken from the part key, so one group spans
     * every product key of a formal certificate; getAllRemain reads it with a single lookup
     * instead of scanning keys.
     */
    protected final DefaultIndexedView<EgaisTransactionPart, String, EgaisFifoSortValue, Guid> indexBySourceIdIncomesRemain
            = new DefaultIndexedView<>(
                    "EgaisTransactionPart_sourceId_incomesRemain",
                    t -> t.getKey().getSourceRarId(),
                    IndexHashingStrategy.EQUALITY,
                    t -> t.isIncome() && t.isRemain(),
                    Entity.FUNCTION_ID,         // Используем уникальный идентификатор сущности как уникальный идентификатор индекса.
                    Ordering.<Guid>natural().nullsFirst(),
                    EgaisTransactionPart::getSortValue,
                    Ordering.natural().nullsLast(),
                    false);

    /**
     * Shared manager that the views are registered with; it is used only in the constructor.
     */
    private final AbstractMemoryEntityManager em;

    public LoadedEgaisTransactionPartDao(@NotNull AbstractMemoryEntityManager entityManager) {

        this.em = entityManager;

        // Важно: предикат функции, по которому заносятся или выносятся из индекса элементы, должны содержать проверки,
        // позволяющие проверить, что значение вообще подходит по типу, или что атрибуты хотя бы не null.

        em.addIndexedView(EgaisTransactionPart.class, indexByKeyIncomesAll);
        em.addIndexedView(EgaisTransactionPart.class, indexByKeyIncomesRemain);
        em.addIndexedView(EgaisTransactionPart.class, indexByKeyIncomesRemainWrittenOff);
        em.addIndexedView(EgaisTransactionPart.class, indexBySourceIdIncomesRemain);
        // Every view is registered against EgaisTransactionPart once, at construction, so a DAO
        // instance must exist before parts are loaded into the manager if its views are to be
        // filled by it.
        em.addIndexedView(EgaisTransactionPart.class, transactionsByDocumentId);
    }

    /**
     * Возвращает список всех приходов на соответствующем складе, по которым есть остаток.
     *
     * @param fsRarId регистр формальной справки, в разрезе которой обращаемся к базе
     * @return список приходов
     */
    public List<EgaisTransactionPart> getAllRemain(@NotNull String fsRarId) {
        // Copies the view's collection into a new ArrayList, so the caller can modify the result
        // without touching the index; the list keeps the FIFO order of the view.
        return new ArrayList<>(indexBySourceIdIncomesRemain.getAll(fsRarId));
    }

    /**
     * Возвращает список ключей приходов с последним по ключу приходом для каждого.
     * Если приходов ещё ни одного не было, то возвращает пустой список.
     *
     * @param fsRarId идентификатор формальной справки, по которой лежат проведения
     * @return коллекция актуальных проведений
     */
    @NotNull
    public Map<EgaisTransactionPartKey, EgaisTransactionPart> getLastOperations(
            @NotNull String fsRarId,
            @NotNull EgaisBalanceDocumentType balanceType) {

        // A HashMap, so the result has no order; a key whose group holds no elements is left out,
        // and when nothing matches the map is empty.
        final Map<EgaisTransactionPartKey, EgaisTransactionPart> result = new HashMap<>();

        // The all-incomes view is keyed by the full part key, not by RarId, so every key of every
        // certificate is scanned and filtered in memory; the cost grows with the total number of
        // keys.
        indexByKeyIncomesAll
                .getKeySet().stream()
                .filter(k -> Objects.equals(k.getSourceRarId(), fsRarId))         // Фильтруем по справке
                .filter(k -> k.isOfType(balanceType))                             // Фильтруем по типу
                .forEach(k -> {                                                   // Берём по всем ключам последнее проведение
                    final KeyedSortedSet<EgaisTransactionPart, EgaisFifoSortValue> elements = indexByKeyIncomesAll.getElements(k);
                    // A key can be present in the key set while its group is null or empty, and
                    // the guard skips such keys instead of failing on last().
                    if (elements != null && !elements.isEmpty()) {
                        // last() is the greatest element under the FIFO ordering, where null sort
                        // values go last: for sort values A < B plus one null, the part with the
                        // null value is the one returned.
                        final EgaisTransactionPart last = elements.last();
                        result.put(k, last);
                    }
                });

        return result;

    }

    /**
     * Возвращает проведения, созданные по документу.
     *
     * @param documentId идентификатор документа в системе
     * @return коллекция проведений
     */
    @NotNull
    public Collection<EgaisTransactionPart> getByDocumentId(@NotNull Guid documentId) {
        // Returned as the view gives it, without the copy getAllRemain makes, so callers should
        // not modify it.
        return transactionsByDocumentId.getAll(documentId);
    }

    /**
     * Индекс проведений в разрезе складов и типов продукции, где уже есть свой собственный ключ.
     */
    protected static class EgaisTransactionPartIndex
            extends DefaultIndexedView<EgaisTransactionPart, EgaisTransactionPartKey, EgaisFifoSortValue, Guid> {

        /**
         * Fixes the grouping key to getKey, equality hashing, id tie-breaking and FIFO ordering,
         * so the three key indexes differ only in name and predicate.
         */
        public EgaisTransactionPartIndex(@NotNull String name, @NotNull Predicate<EgaisTransactionPart> predicate) {
            super(name,
                    EgaisTransactionPart::getKey,
                    IndexHashingStrategy.EQUALITY,
                    predicate,
                    Entity.FUNCTION_ID,         // Используем уникальный идентификатор сущности как уникальный идентификатор индекса.
                    Ordering.<Guid>natural().nullsFirst(),
                    EgaisTransactionPart::getSortValue,
                    Ordering.natural().nullsLast(),
                    false);
        }

        /**
         * Delegates unchanged to the base class; adding a part behaves exactly as in
         * DefaultIndexedView.
         */
        @Override
        protected boolean addInternal(EgaisTransactionPart egaisTransactionPart) {
            return super.addInternal(egaisTransactionPart);
        }

        /**
         * Delegates unchanged to the base class; removal behaves exactly as in DefaultIndexedView.
         */
        @Override
        protected boolean removeInternal(EgaisTransactionPart egaisTransactionPart) {
            return super.removeInternal(egaisTransactionPart);
        }
    }
}
