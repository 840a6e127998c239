/*
 * Keeps in-memory indexes of loaded product write-off and inventory events and answers queries by
 * document, product, store and date range from them. Inventory events that are not in memory are
 * tracked in two maps, keyed by store id and by a (store id, product id) pair. Each map holds
 * inventory document ids grouped by date, newest date first. The maps are filled once from the
 * database in initialize and again by a listener each time an inventory event is unloaded.
 * getLastInventories merges the loaded index with these maps to choose the most recent inventory
 * ids, then fetches the documents. A nested loader keeps only unprocessed sale events in memory,
 * and only outside chain editions.
 */
package resto.back.store.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingInventory;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.Store;
import resto.config.ServerComponent;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.index.DefaultIndexedView;
import resto.index.IdentityFunction;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.index.KeyedSortedSet;
import resto.rpc.NotTransacted;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

@ServiceContext(RestoContexts.AEM)
public class LoadedStoreEvents implements StoreEventsDao, ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Write-off events keyed by the product instance with identity hashing, so lookups must pass
     * the same Product object the events hold; each bucket is ordered by event date.
     */
    private final DefaultIndexedView<ProductWriteoffEvent, Product, Date, Guid> indexWriteoffByProduct;

    /**
     * Write-off events keyed by their write-off document id, ordered by date;
     * getWriteoffEvents(document) reads from it.
     */
    private final DefaultIndexedView<ProductWriteoffEvent, Guid, Date, Guid> indexWriteoffByDocument;

    private final DefaultIndexedView<ProductInventoryEvent, Guid, Date, Guid> indexInventoryByDocument;

    /**
     * The key is the event itself; the strategy below treats two events as equal when store and
     * product match, so a stub event carrying a store and product finds every loaded event for
     * that pair.
     */
    private final DefaultIndexedView<ProductInventoryEvent, ProductInventoryEvent, Date, Guid> indexInventoryByProductStore;

    private final DefaultIndexedView<ProductInventoryEvent, Store, Date, Guid> indexInventoryByStore;

    /**
     * Inventory document ids of events not held in memory, per (store id, product id); the inner
     * map is sorted by date descending and each date holds a sorted set of ids.
     */
    private final Map<Pair<Guid, Guid>, Map<Date, SortedSet<Guid>>> dbInventoryByStoreProductMap = new HashMap<>();

    /**
     * Same as the pair map, but keyed by store id only, so it covers every product of the store.
     */
    private final Map<Guid, Map<Date, SortedSet<Guid>>> dbInventoryByStoreIdMap = new HashMap<>();

    public LoadedStoreEvents(AbstractMemoryEntityManager entityManager)
    {
        indexWriteoffByProduct = DefaultIndexedView.createIndexedView("ProductWriteoffEvent_product",
                writeoff -> writeoff.getProduct(), RestoEvent.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);
        entityManager.addIndexedView(ProductWriteoffEvent.class, indexWriteoffByProduct);

        indexWriteoffByDocument = DefaultIndexedView.createIndexedView("ProductWriteoffEvent_documentId",
                writeoff -> writeoff.getWriteoffDocumentId(), RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);
        entityManager.addIndexedView(ProductWriteoffEvent.class, indexWriteoffByDocument);

        indexInventoryByProductStore = DefaultIndexedView.createIndexedView("ProductInventoryEvent_productStore", new IdentityFunction<>(), RestoEvent.FUNCTION_DATE, new IndexHashingStrategy<ProductInventoryEvent>() {

            @Override
            public boolean areEqual(ProductInventoryEvent o1, ProductInventoryEvent o2) {
                return o1.getStore().equals(o2.getStore()) && o1.getProduct().equals(o2.getProduct());
            }

            @Override
            public int computeHashCode(ProductInventoryEvent object) {
                // Hashing uses the identity of the store and product objects, so a lookup stub
                // must carry the very instances held by the loaded events; equal but distinct
                // instances land in another bucket.
                return System.identityHashCode(object.getStore()) * 31 + System.identityHashCode(object.getProduct());
            }

            @Override
            public boolean isIncluded(ProductInventoryEvent object) {
                return true; // все элементы индексируются
            }
        });
        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByProductStore);

        indexInventoryByStore = DefaultIndexedView.createIndexedView("ProductInventoryEvent_store",
                inventory -> inventory.getStore(), IndexHashingStrategy.IDENTITY, RestoEvent.FUNCTION_DATE, Comparator.reverseOrder(), false);        // с сортировкой по убыванию
        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByStore);

        indexInventoryByDocument = DefaultIndexedView.createIndexedView("ProductInventoryIndex_document",
                inventory -> inventory.getInventoryId(), RestoEvent.FUNCTION_DATE, IndexHashingStrategy.EQUALITY_NOTNULL);
        entityManager.addIndexedView(ProductInventoryEvent.class, indexInventoryByDocument);

        // When an inventory event leaves memory, its document id moves into the database maps so
        // that getLastInventories still sees it.
        entityManager.addListener(ProductInventoryEvent.class, new AbstractObjectEventListener<ProductInventoryEvent>() {

            @Override
            public void onUnloaded(@NotNull ProductInventoryEvent event) {
                Guid inventoryId = event.getInventoryId();
                Store store = event.getStore();
                // Without an inventory id or a store there is no key to file the event under, so
                // it is dropped.
                if (inventoryId == null || store == null) return;
                // The map key is a copy of the event date rather than the event's own Date object.
                Date date = DateUtils.copyDate(event.getDate());

                dbInventoryByStoreIdMap.computeIfAbsent(store.getId(), i -> new TreeMap<>(Comparator.reverseOrder()))
                        .computeIfAbsent(date, i -> new TreeSet<>())
                        .add(inventoryId);

                Product product = event.getProduct();
                // The store-level entry has already been recorded at this point, so an event
                // without a product still counts for the whole store.
                if (product == null) return;
                Pair<Guid, Guid> storeProductPair = new Pair<>(store.getId(), product.getId());
                dbInventoryByStoreProductMap.computeIfAbsent(storeProductPair, i-> new TreeMap<>(Comparator.reverseOrder()))
                        .computeIfAbsent(date, i-> new TreeSet<>())
                        .add(inventoryId);
            }
        });
    }

    @Override
    public void initialize()
    {
        // Reads only four columns per inventory event in a read-only session instead of loading
        // whole entities.
        AsyncEntityManager em = RestoServiceLocator.get(AsyncEntityManager.class);
        List<CriteriaResult> events = HibernateSession.execReadonly(() -> {
                ProjectionBuilder builder = new ProjectionBuilder();
                builder.append(RestoEvent.DATE.typedValue());
                builder.append(ProductInventoryEvent.INVENTORY_ID.typedValue());
                builder.append(ProductInventoryEvent.PRODUCT.typedValue());
                builder.append(ProductInventoryEvent.STORE.typedValue());
                Criteria criteria = HibernateSession.get().createCriteria(ProductInventoryEvent.class);
                return builder.buildAndList(criteria);
        });
        List<Guid> notValid = new ArrayList<>();
        for (CriteriaResult event : events) {
            Store store = event.get(ProductInventoryEvent.STORE.typedValue());
            Product product = event.get(ProductInventoryEvent.PRODUCT.typedValue());
            Date date = DateUtils.copyDate(event.get(RestoEvent.DATE.typedValue()));
            Guid inventoryId = event.get(ProductInventoryEvent.INVENTORY_ID.typedValue());
            // Rows with no inventory id, or whose inventory id the async entity manager already
            // contains, are not recorded in the maps.
            if (inventoryId == null || em.contains(inventoryId)) continue;
            // Rows missing a store or product are collected and reported together in one warning
            // after the loop.
            if (store == null) {
                notValid.add(event.get(Entity.ID.typedValue()));
                continue;
            }

            dbInventoryByStoreIdMap.computeIfAbsent(store.getId(), i -> new TreeMap<>(Comparator.reverseOrder()))
                    .computeIfAbsent(date, i -> new TreeSet<>())
                    .add(inventoryId);

            if (product == null) {
                notValid.add(event.get(Entity.ID.typedValue()));
                continue;
            }
            Pair<Guid, Guid> storeProductPair = new Pair<>(store.getId(), product.getId());
            // getOrDefault followed by put has the same effect as computeIfAbsent: a new
            // date-descending map and id set are stored only when absent.
            Map<Date, SortedSet<Guid>> inventoryIdsByDate = dbInventoryByStoreProductMap.getOrDefault(storeProductPair, new TreeMap(Comparator.reverseOrder()));
            SortedSet<Guid> inventoryIds = inventoryIdsByDate.getOrDefault(date, new TreeSet<>());
            inventoryIds.add(inventoryId);
            inventoryIdsByDate.put(date, inventoryIds);
            dbInventoryByStoreProductMap.put(storeProductPair, inventoryIdsByDate);
        }
        if (notValid.isEmpty() == false) {
            LOG.warn.stacktrace(RestoException.format("ProductInventoryEvent has empty product or store: %s", notValid));
        }
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(AbstractDocument<?> document) {
        return indexWriteoffByDocument.getAll(document.getId());
    }

    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(AbstractDocument<?> document) {
        return indexInventoryByDocument.getAll(document.getId());
    }


    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, IntervalCriteria<Date> dateCriteria) {
        return indexWriteoffByProduct.searchRange(product, dateCriteria);
    }

    @Override
    public Collection<ProductInventoryEvent> getInventoryEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria){
        // The stub event only serves as a lookup key for the product-and-store index; its store
        // and product must be the instances the loaded events hold.
        return indexInventoryByProductStore.searchRange(new ProductInventoryEvent(store, product, ProductInventoryEventStubCreationToken.INSTANCE), dateCriteria);
    }

    @NotTransacted
    @NotNull
    public Collection<IncomingInventory> getLastInventories(@NotNull Store store, @NotNull Product product, int requestedCount){
        // Looks up loaded events by a stub key and database ids by the (store id, product id)
        // pair, so both sources cover the same store and product.
        Collection<IncomingInventory> result = getLastInventoriesInternal(new ProductInventoryEvent(store, product, ProductInventoryEventStubCreationToken.INSTANCE), indexInventoryByProductStore,
                new Pair(store.getId(), product.getId()), dbInventoryByStoreProductMap, requestedCount);
        return result;
    }

    @NotTransacted
    @NotNull
    public Collection<IncomingInventory> getLastInventories(@NotNull Store store, int requestedCount) {
        // Store-wide variant: loaded events are keyed by the Store instance and database ids by
        // the store id.
        Collection<IncomingInventory> result = getLastInventoriesInternal(store, indexInventoryByStore, store.getId(), dbInventoryByStoreIdMap, requestedCount);
        return result;
    }

    /**
     * Sorts the loaded events newest first, with inventory id breaking ties. Events with the same
     * date and inventory id collapse into one element. Ids are taken until requestedCount is
     * reached, but events sharing the last taken date are also kept. Example with requestedCount 2
     * and loaded dates D3, D2, D2, D1: D3 and both D2 are taken, and the loop stops at D1, giving
     * 3 ids. If still short, whole date groups from the database map are appended newest first.
     * Example: with one loaded id, the group D5:{a,b} is added, giving 3 ids, and the loop stops.
     */
    @NotTransacted
    @NotNull
    private static<TKey, TDbKey> Collection<IncomingInventory> getLastInventoriesInternal(@NotNull TKey key,
                                                                                          @NotNull DefaultIndexedView<ProductInventoryEvent, TKey, Date, Guid> loadedIndex,
                                                                                          @NotNull TDbKey dbKey,
                                                                                          @NotNull Map<TDbKey, Map<Date, SortedSet<Guid>>> dbIndex,
                                                                                          int requestedCount)
    {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The index is read inside a transaction; getElements may return null when no event exists
        // for the key, hence the check below.
        AtomicReference<KeyedSortedSet<ProductInventoryEvent, Date>> events = em.callTransacted(() -> new AtomicReference<>(loadedIndex.getElements(key)));
        Set<ProductInventoryEvent> reversedSet = new TreeSet<>(Comparator.<ProductInventoryEvent, Date>comparing(RestoEvent::getDate, Comparator.reverseOrder()).thenComparing(ProductInventoryEvent::getInventoryId));
        if (events.get() != null) {
            reversedSet.addAll(events.get().getElements());
        }
        ArrayList<IncomingInventory> result = new ArrayList<IncomingInventory>();
        Date previousDate = null;
        List<Guid> ids = new ArrayList<>();
        for (ProductInventoryEvent event : reversedSet) {
            // The date comparison keeps a date group whole, so the count can exceed
            // requestedCount.
            if (ids.size() < requestedCount || event.getDate().equals(previousDate)) {
                ids.add(event.getInventoryId());
                previousDate = event.getDate();
            } else {
                break;
            }
        }

        // дополняем из базы, если нужно
        Map<Date, SortedSet<Guid>> dateIdsMap = dbIndex.get(dbKey);
        // Database ids are appended after all loaded ids regardless of their dates, and each date
        // group is added whole.
        if (ids.size() < requestedCount && dateIdsMap != null) {
            for (Map.Entry<Date, SortedSet<Guid>> entry : dateIdsMap.entrySet()) {
                if (ids.size() < requestedCount) {
                    ids.addAll(entry.getValue());
                } else {
                    break;
                }
            }
        }
        // The cast below relies on every document fetched for the INCOMING_INVENTORY type being an
        // IncomingInventory.
        List<AbstractDocument<?>> inventories = HibernateSession.exec(() -> DocumentService.getDocuments(DocumentType.INCOMING_INVENTORY, ids));
        result.addAll(inventories.stream().map(document -> (IncomingInventory)document).collect(Collectors.toList()));
        return result;
    }

    /**
     * Passed to the ProductInventoryEvent constructor that builds the lookup stubs used in this
     * class; INSTANCE is package-private.
     */
    public static final class ProductInventoryEventStubCreationToken
    {
        static final ProductInventoryEventStubCreationToken INSTANCE = new ProductInventoryEventStubCreationToken();
    }

    @Override
    public Collection<ProductWriteoffEvent> getWriteoffEvents(Product product, Store store, IntervalCriteria<Date> dateCriteria)
    {
        ArrayList<ProductWriteoffEvent> result = new ArrayList<ProductWriteoffEvent>();
        // Reuses the product and date-range index and then filters by source store with equals, so
        // every matching event must have a non-null store-from.
        for (ProductWriteoffEvent event : getWriteoffEvents(product, dateCriteria))
        {
            if (event.getStoreFrom().equals(store))
                result.add(event);
        }
        return result;
    }

    /**
     * Loader for item sale events, deciding which are cached in memory and when they may be
     * unloaded.
     */
    public static class ItemSaleEventsLoader extends RestoEventLoader<ItemSaleEvent>
    {
        @Override
        @NotNull
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval)
        {
            // The date interval is ignored; only unprocessed sale events pass the filter.
            Criterion equalTo = ItemSaleEvent.PROCESSED.isEqualTo(false);
            return equalTo;
        }

        @Override
        public void save(@NotNull ItemSaleEvent entity)
        {
            // Saving delegates to updateOrMerge, so an entity from another session is merged
            // rather than rejected.
            super.updateOrMerge(entity);
        }

        public boolean isCacheable()
        {
            // Sale events are cached only when the current edition is not a chain.
            return !EditionManager.getInstance().current().isChain();
        }

        public boolean isPreloadRequired() {
            return false;
        }

        @Override
        public boolean isCachedInMemory(ItemSaleEvent saleEvent) {
            // A sale event stays in memory only while caching is on and it is still unprocessed.
            return isCacheable() && !saleEvent.isProcessed();
        }

        @Override
        public boolean canBeUnloaded(@NotNull ItemSaleEvent entity, @NotNull Date periodStartDate) {
            // The unload decision is exactly the inverse of the in-memory rule; periodStartDate
            // plays no part.
            return !isCachedInMemory(entity);
        }
    }
}
