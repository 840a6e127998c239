/*
 * Keeps an in-memory index from a key to a multiset of values taken from documents of one class.
 * It is filled in bulk by a loader, then kept current through entity events. Each event passes the
 * document through the filter, key function and value function: creation and post-update add the
 * value, while pre-update and deletion remove it. Values are counted, so two documents giving the
 * same value under one key both count, and removing one leaves the other.
 */
package resto.back.documents.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.ObjectEventListener;
import resto.utils.log4j.RestoLogger;

/**
 * Хранилище информации по документам определенного типа.
 *
 * @param <TDocument> тип документа
 * @param <TKey> тип ключа хранения
 * @param <TValue> тип сохраняемого значения
 */
public class DocumentInfoRepository<
        TDocument extends AbstractDocument,
        TKey,
        TValue,
        TLoader extends DocumentInfoLoader<TDocument, TKey, TValue>> implements ObjectEventListener<TDocument> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keys are never removed. A key whose multiset drains empty stays in the map, which is why
     * getValues also checks for emptiness.
     */
    @NotNull
    private final Map<TKey, Multiset<TValue>> values = Maps.newHashMap();

    @NotNull
    private Class<TDocument> documentClass;

    @NotNull
    private Function<TDocument, TKey> keyFunction;

    @NotNull
    private Predicate<TDocument> filterPredicate;

    @NotNull
    private Function<TDocument, TValue> valueFunction;

    @NotNull
    private TLoader loader;

    public DocumentInfoRepository(
            @NotNull Class<TDocument> documentClass,
            @NotNull Predicate<TDocument> filterPredicate,
            @NotNull Function<TDocument, TKey> keyFunction,
            @NotNull Function<TDocument, TValue> valueFunction,
            @NotNull TLoader loader) {
        this.documentClass = documentClass;
        this.filterPredicate = filterPredicate;
        this.keyFunction = keyFunction;
        this.valueFunction = valueFunction;
        this.loader = loader;
    }

    @Nullable
    public Collection<TValue> getValues(TKey key) {
        // Returns null rather than an empty collection, both for unknown keys and for keys whose
        // values were all removed; the returned read-only view follows later changes.
        return values.containsKey(key) && !values.get(key).isEmpty()
                ? Collections.unmodifiableCollection(values.get(key))
                : null;
    }

    @Override
    public void onCreated(TDocument entity) {
        register(entity);
    }

    @Override
    public void onUpdating(TDocument entity) {
        // Removing the old key and value here and adding the new ones in onUpdated moves an edited
        // entry; e.g. value A under key K changed to B leaves K holding only B.
        unregister(entity);
    }

    @Override
    public void onUpdated(TDocument entity) {
        register(entity);
    }

    @Override
    public void onDeleted(TDocument entity) {
        unregister(entity);
    }

    @Override
    public void onUnloading(TDocument entity) {

    }

    @Override
    public void onUnloaded(TDocument entity) {

    }

    /**
     * The filter is checked on each side of an update separately, so a document that stops
     * matching is removed and not added back.
     */
    private void unregister(TDocument entity) {
        if (filterPredicate.apply(entity)) {
            final TKey key = keyFunction.apply(entity);
            final TValue value = valueFunction.apply(entity);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unregister document %s. Key=%s, Value = %s", entity, key, value));
            }
            removeValue(key, value);
        }
    }

    private void register(TDocument entity) {
        if (filterPredicate.apply(entity)) {
            final TKey key = keyFunction.apply(entity);
            final TValue value = valueFunction.apply(entity);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Register document %s. Key=%s, Value = %s", entity, key, value));
            }
            addValue(key, value);
        }
    }

    private void addValue(TKey key, TValue value) {
        if (!values.containsKey(key)) {
            values.put(key, HashMultiset.create());
        }
        values.get(key).add(value);
    }

    private void removeValue(TKey key, TValue value) {
        if (values.containsKey(key)) {
            // Removes one occurrence only; removing an absent value changes nothing.
            values.get(key).remove(value);
        }
    }

    /**
     * Инициализировать хранилище
     */
    public void initialize() {
        // putAll replaces any existing multiset for a loaded key; live events are applied only
        // after the listener is registered on the next line.
        values.putAll(loader.loadAll(documentClass));
        RestoServiceLocator.get(AsyncEntityManager.class).addListener(documentClass, this);
    }

}
