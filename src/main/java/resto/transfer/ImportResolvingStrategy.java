/*
 * Resolves the external keys found in import data to persisted entities. Each entity class is
 * bound to a mapping-identifier strategy, and when a key has no match a new entity is created.
 * That entity is tracked as uninitialized until the importer reports it through onInitialized.
 * Lookups, creation and updateId share the created map, the uninitialized list, the set of
 * unchanged ids and the list of new mapping elements. Callers create the instance through
 * newInstance, resolve or create entities, call onInitialized for each one, then
 * validateUninitializedEntities, and finally saveImportedEntities per class plus saveEntities.
 * Products per payment system are gathered alongside for callers to read back.
 */
package resto.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.AccountingCategory;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.chain.corporation.Department;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountPeriod;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.incentive.IncentiveProgram;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.mappings.AccountingCategoryByCode;
import resto.transfer.mappings.CreationCallback;
import resto.transfer.mappings.DepartmentCodeIdentifier;
import resto.transfer.mappings.DiscountCardBySlip;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.MappingIdentifier;
import resto.transfer.mappings.MappingStrategyFactory;
import resto.transfer.mappings.OuterEconomicActivityNomenclatureCodeByCodeIdentifier;
import resto.transfer.mappings.UserCodeIdentifier;
import resto.utils.log4j.RestoLogger;

/**
 * Every lookup and registration below passes IMPORT_STRATEGY (null) as the strategy name, so all
 * of them use the bindings made in setStrategyMapping.
 */
public class ImportResolvingStrategy extends EntityResolvingStrategy {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Стратегия привязки сущностей */
    public static final @Nullable String IMPORT_STRATEGY = null;
    
    /**
     * Filled only by getOrCreateCachedEntity and emptied by onInitialized; anything still here
     * makes validateUninitializedEntities throw.
     */
    private final List<PersistedEntity> uninitializedEntities = Lists.newArrayList();
    /**
     * Filled by addEntityToSave and persisted only by saveEntities, in insertion order.
     */
    private final List<PersistedEntity> entitiesToSave = Lists.newArrayList();

    /** Все созданные сущности. */
    private final Map<Guid, PersistedEntity> created = Maps.newHashMap();
    /** Связанные сущности, которые не помечаются удаленными при сохранении импортированных данных. */
    private final Collection<Guid> relatedEntities = Lists.newArrayList();
    /**
     * The getters return these maps themselves, so changes made by callers show up here.
     */
    private final Map<PaymentSystem, Product> paymentSystemReplenishProduct = Maps.newHashMap();
    private final Map<PaymentSystem, List<Product>> paymentSystemActivationProducts = Maps.newHashMap();
    /**
     * Mapping elements created by updateId during this import; saveEntities persists them after
     * the entities.
     */
    private final List<MappingElement> newMappingElements = Lists.newArrayList();
    /**
     * Null until getMappingElementMap first builds it; keyed by native entity id.
     */
    private Map<Guid, MappingElement> mappingElementMap;
    private @NotNull ClientInfo clientInfo;

    /**
     * Protected: callers go through newInstance. The transfer type taken from the client type is
     * later stamped on every MappingElement that updateId creates.
     */
    protected ImportResolvingStrategy(@NotNull ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        this.setTransferType(clientInfo.getClientType());
    }
    public @NotNull ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * Strategy bindings are registered before loadConfig runs, and the instance is only returned
     * once both calls have finished.
     */
    public static ImportResolvingStrategy newInstance(@NotNull ClientInfo clientInfo) {
        ImportResolvingStrategy resolvingStrategy = new ImportResolvingStrategy(clientInfo);
        resolvingStrategy.setStrategyMapping();
        resolvingStrategy.loadConfig();
        return resolvingStrategy;
    }

    /**
     * Binds each importable class to the identifier used to match its keys. For example, User keys
     * are matched by UserCodeIdentifier, DiscountCard by DiscountCardBySlip, and most other
     * classes by EntityMappingElementIdentifier, which goes through stored mapping elements.
     */
    public void setStrategyMapping() {
        setStrategyForClass(IMPORT_STRATEGY, Role.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, User.class, UserCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, Department.class, DepartmentCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountPeriod.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountCardType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, ProductCategory.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountCard.class, DiscountCardBySlip.class, null);
        setStrategyForClass(IMPORT_STRATEGY, CookingPlaceType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, RemovalType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, Product.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, ProductGroup.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, PaymentType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, AccountingCategory.class, AccountingCategoryByCode.class, null);
        setStrategyForClass(IMPORT_STRATEGY, OuterEconomicActivityNomenclatureCode.class,
                OuterEconomicActivityNomenclatureCodeByCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, IncentiveProgram.class, EntityMappingElementIdentifier.class, null);
    }

    /**
     * Пытается получить из мапинга персистетную сущность
     *
     * @return Найденная сущность или null.
     */
    public @Nullable <T extends PersistedEntity> T tryGetEntity(
            @NotNull Class<T> cls,
            @NotNull String key) {
        // The raw key is wrapped in an identifier of the class's bound type. For Department, a key
        // "12" becomes a DepartmentCodeIdentifier built from "12" before the lookup.
        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);
        return tryGetById(cls, IMPORT_STRATEGY, MappingArgs.create(MappingStrategyFactory.create(cls, mapClass, key)));
    }

    /**
     * Возвращает сущность по идентификатору
     *
     * @throws DisplayableException если сущность не найдена.
     */
    public @NotNull <T extends PersistedEntity> T getEntity(@NotNull Class<T> cls, @NotNull String key) {
        @Nullable
        T entry = tryGetEntity(cls, key);
        // Turns a missing match into a DisplayableException that names the simple class name and
        // the key.
        if (entry == null) {
            throw new DisplayableException("Can't find " + cls.getSimpleName() + " with key: " + key);
        }
        return entry;
    }

    /**
     * Пытается получить из мапинга ссылку на сущность
     *
     * @return Найденная сущность или null.
     */
    public @Nullable <T extends PersistedEntity> T tryGetEntity(
            @NotNull Class<T> cls,
            @NotNull MappingArgs mappingArgs) {
        return tryGetById(cls, IMPORT_STRATEGY, mappingArgs);
    }

    /**
     * Возвращает ссылку на сущность по стратегии
     *
     * @throws DisplayableException если сущность не найдена.
     */
    public @NotNull <T extends PersistedEntity> T getEntity(
            @NotNull Class<T> cls,
            @NotNull MappingArgs mappingArgs) {
        @Nullable
        T entry = tryGetEntity(cls, mappingArgs);
        if (entry == null) {
            // The key in the message is read from the argument whose type matches the class's
            // bound identifier.
            Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);
            MappingIdentifier mappingIdentifier = mappingArgs.getArgument(mapClass);
            String key = mappingIdentifier != null ? mappingIdentifier.getKey() : null;
            throw new DisplayableException("Can't find " + cls.getSimpleName() + " with key: " + key);
        }

        return entry;
    }

    /**
     * Пытается получить из мапинга сущность по ссылке или создает временную
     */
    public @NotNull <T extends PersistedEntity> T getOrCreateCachedEntity(
            @NotNull Class<T> cls,
            @NotNull String id,
            @NotNull CreationCallback<T> creator) {
        // Uses startUpdate = true, so a pre-existing entity that is found is put into update mode.
        return getOrCreateCachedEntity(cls, id, creator, true);
    }

    /**
     * Пытается получить из мапинга сущность по ссылке или создает временную
     */
    public @NotNull <T extends PersistedEntity> T getOrCreateCachedEntity(
            @NotNull Class<T> cls,
            @Nullable MappingArgs args,
            @NotNull CreationCallback<T> creator,
            boolean startUpdate) {
        T entity = tryGetEntity(cls, args);
        // A found entity gets updating() only if this import did not create it and startUpdate is
        // set. Entities created here already had updating() called when they were created.
        if (entity != null) {
            if (!created.containsKey(entity.getId()) && startUpdate) {
                entity.updating();
            }
            return entity;
        }
        // A new entity is recorded as created and as uninitialized before being put into update
        // mode; onInitialized must follow, or validation fails.
        entity = creator.createEntity();
        created.put(entity.getId(), entity);
        uninitializedEntities.add(entity);
        entity.updating();

        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);
        
        // The key is registered only when the arguments contain an identifier of the class's bound
        // type; otherwise the new entity stays unmapped and later lookups with the same arguments
        // will not find it.
        MappingIdentifier mappingIdentifier = args.getArgument(mapClass);
        if (mappingIdentifier != null) {
            updateId(cls, entity, mappingIdentifier.getKey());
        }
        // For LocalIdIdentifier the key must be numeric. Key "42" sets localId 42, while a
        // non-numeric key makes Integer.valueOf throw NumberFormatException.
        if (mappingIdentifier != null && mapClass.equals(LocalIdIdentifier.class)) {
            entity.setLocalId(Integer.valueOf(mappingIdentifier.getKey()));
        }
        return entity;
    }

    /**
     * Пытается получить из мапинга сущность по ссылке или создает временную
     */
    public @NotNull <T extends PersistedEntity> T getOrCreateCachedEntity(
            @NotNull Class<T> cls,
            @NotNull String id,
            @NotNull CreationCallback<T> creator,
            boolean startUpdate) {
        // Same flow as the MappingArgs variant, except that the string key is always registered
        // through updateId.
        T entity = tryGetEntity(cls, id);
        if (entity != null) {
            if (!created.containsKey(entity.getId()) && startUpdate) {
                entity.updating();
            }
            return entity;
        }
        entity = creator.createEntity();
        created.put(entity.getId(), entity);
        uninitializedEntities.add(entity);
        entity.updating();

        updateId(cls, entity, id);
        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);
        if (mapClass.equals(LocalIdIdentifier.class)) {
            entity.setLocalId(Integer.valueOf(id));
        }
        return entity;
    }

    /**
     * Получить ключ по сущности
     */
    public @Nullable String getExternalKey(@NotNull PersistedEntity entity) {
        // Normalises the concrete entity class to its mapping class before the strategy is looked
        // up, so the lookup finds the binding made in setStrategyMapping.
        Class<? extends PersistedEntity> cls = MappingConst.getMappingClass(entity.getClass());
        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);
        // Element-based strategies read the external id from the stored mapping element for the
        // entity. Other strategies rebuild the key from the entity itself through the strategy's
        // creator, so the result is null when neither yields a key.
        if (isMappingElementIdentifier(mapClass)) {
            MappingElement mappingElement = getMappingElementMap().get(entity.getId());
            if (mappingElement != null) {
                return mappingElement.getExternalElementId();
            }
        } else {
            MappingIdentifier mappingIdentifier = MappingStrategyFactory.getCreatorEntity(mapClass).create(entity, null);
            if (mappingIdentifier != null) {
                return mappingIdentifier.getKey();
            }
        }
        return null;
    }

    /**
     * Обновляет ключ сущности в мапинге. Для новой привязки по элементу мапинга создает новый элемент мапинга.
     */
    public void updateId(@NotNull Class<? extends PersistedEntity> cls, @NotNull PersistedEntity entity, @NotNull String key) {
        // Normalised first so the key lands in the same multimap that lookups for this class read.
        cls = MappingConst.getMappingClass(cls);
        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, IMPORT_STRATEGY);

        Multimap<MappingIdentifier, PersistedEntity> map = getMapping(mapClass, cls);
        // When no multimap exists for this class and strategy, nothing is registered.
        if (map != null) {
            // replaceValues leaves exactly this entity under the key and returns the previous
            // values. An empty result means the key was new.
            Collection<PersistedEntity> oldEntity = map.replaceValues(MappingStrategyFactory.create(cls, mapClass, key), Collections.singleton(entity));
            // Only a new key under EntityMappingElementIdentifier creates a MappingElement, which
            // links the entity's native id to the external key. Existing keys reuse their stored
            // element.
            if (oldEntity.isEmpty() && mapClass.equals(EntityMappingElementIdentifier.class)) {
                MappingElement element = new MappingElement(
                        Guid.next(),
                        getTransferType(),
                        MappingConst.getTypeName(entity, getTransferType()),
                        entity.getId(),
                        key);
                // The element is added to the shared cache for lookups, queued for saveEntities,
                // and put into the lazily built map so getExternalKey can see it before anything
                // is saved.
                addMappingCache(element);
                newMappingElements.add(element);
                getMappingElementMap().put(element.getNativeElementId(), element);
            }
        }
    }

    /**
     * Отметить сущность как проинициализированную. Удаляем ее из списка неинициализированных объектов.
     */
    public void onInitialized(@NotNull PersistedEntity entity) {
        onInitialized(entity, true);
    }

    /**
     * Отметить сущность как проинициализированную. Удаляем ее из списка неинициализированных объектов.
     */
    public void onInitialized(@NotNull PersistedEntity entity, boolean changed) {
        // An entity reported more than once is simply not found in the list the second time.
        uninitializedEntities.remove(entity);
        // Only a pre-existing entity reported as unchanged is recorded, so saveImportedEntities
        // skips saving it. Created entities always call update(), even when changed is false.
        if (!changed && !created.containsKey(entity.getId())) {
            notChangedEntityIds.add(entity.getId());
        } else {
            entity.update();
        }
    }

    public void addEntityToSave(@NotNull PersistedEntity entity) {
        entitiesToSave.add(entity);
    }

    /**
     * Filled by onInitialized and read by saveImportedEntities to decide which entities to skip.
     */
    private Set<Guid> notChangedEntityIds = Sets.newHashSet();

    /**
     * Возвращает сущности, которые были созданы в процессе импорта.
     */
    public Collection<PersistedEntity> getCreatedPersistedEntities() {
        // The read-only view still follows the live map, so entities created later appear in it.
        return Collections.unmodifiableCollection(created.values());
    }

    /**
     * Убедиться что все данные заинициализированы. Если что-то пошло не так выкинуть exception.
     */
    public void validateUninitializedEntities() {
        LOG.info("created entities: " + created.size());
        // Any entity still waiting for initialization was referenced but never described by the
        // import data. Each one is listed in the log and in the localized error.
        if (!uninitializedEntities.isEmpty()) {
            String formatedEntities = formatUninitializedEntities();
            LOG.error.format("В данных для импорта отсутствуют следующие объекты: %s", new Object[]{formatedEntities});
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.AsThereAreNoDataToImportFollowingItems), formatedEntities));
        }
    }

    /**
     * Produces entries such as " class resto.front.User[<id>]", since getClass() renders with the
     * "class " prefix.
     */
    private String formatUninitializedEntities() {
        StringBuilder builder = new StringBuilder();
        for (PersistedEntity entity : uninitializedEntities) {
            builder.append(" ").append(entity.getClass()).append("[").append(entity.getId()).append("]");
        }
        return builder.toString();
    }

    /**
     * Сохраняет в БД обновленные данные и новые элементы мапинга.
     */
    public void saveEntities() {
        LOG.info("Save entities: " + entitiesToSave.size());
        LOG.info("Save mappingElements: " + newMappingElements.size());
        // Entities are saved before the mapping elements that refer to them.
        for (PersistedEntity entity : entitiesToSave) {
            entity.mergeSaveOrUpdate();
        }

        for (MappingElement element : newMappingElements) {
            element.mergeSaveOrUpdate();
        }
    }

    /**
     * Cравнивает импортированные данные с уже существующими и отмечает удаленными старые данные, которых нет в новой
     * версии.
     *
     * @param entities  новая версия данных.
     * @param cls       класс сущности.
     * @param markNotImportedAsDeleted - отмечать ли как удаленные не импортированные сущности
     */
    public <T extends PersistedEntity> Map<Guid, T> saveImportedEntities(
            @NotNull Collection<T> entities, @NotNull Class<T> cls, boolean markNotImportedAsDeleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        int updated = 0;
        int skipped = 0;
        // Empty input with the flag marks every existing entity of the class deleted. This path
        // does not consult relatedEntities or check isDeleted, and it returns an empty map.
        if (entities.isEmpty()) {
            if (markNotImportedAsDeleted) {
                for (T entity : em.getAll(cls)) {
                    entity.markDeleted();
                }
            }
            return Collections.emptyMap();
        }

        // Index of every stored entity of this class, used both for matching and for finding
        // entities missing from the import.
        Map<Guid, T> entityById = Maps.newHashMap();
        for (T entity : em.getAll(cls)) {
            entityById.put(entity.getId(), entity);
        }

        Map<Guid, T> importedById = Maps.newHashMap();
        for (T entity : entities) {
            Guid id = entity.getId();
            if (entityById.containsKey(id)) {
                T originalEntity = entityById.get(id);
                entity.setId(originalEntity.getId());
            }
            // Entities recorded as unchanged by onInitialized are counted as skipped instead of
            // being saved.
            if (!notChangedEntityIds.contains(entity.getId())) {
                entity.mergeSaveOrUpdate();
                updated++;
            } else {
                skipped++;
            }

            // The result is keyed by the imported id, and each value is re-read from the
            // EntityManager so callers receive the stored instance.
            importedById.put(id, (T) em.get(entity.getClass(), entity.getId()));
        }

        // Existing A,B and imported B,C with the flag: A is marked deleted unless it is related or
        // already deleted, and {B,C} is returned. Without the flag, {A,B,C} is returned with
        // nothing deleted.
        if (markNotImportedAsDeleted) {
            for (Map.Entry<Guid, T> entry : entityById.entrySet()) {
                if (!importedById.containsKey(entry.getKey())) {
                    if (!isEntityRelated(entry.getValue()) && !entry.getValue().isDeleted()) {
                        entry.getValue().markDeleted();
                        updated++;
                    }
                }
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("saveImportedEntities for type: " + cls.getName() + ", all: " + importedById.size() + ", updated: " + updated + ", skipped: " + skipped);
            }
            return importedById;
        } else {
            // Imported instances overwrite existing entries that share an id.
            entityById.putAll(importedById);
            if (LOG.isInfoEnabled()) {
                LOG.info("saveImportedEntities for type: " + cls.getName() + ", all: " + entityById.size() + ", updated: " + updated + ", skipped: " + skipped);
            }
            return entityById;
        }
    }

    /**
     * Отметить как связанную сущность. Такая сущность не будет помечена удаленной при сохранении импортированных данных.
     */
    public void markRelatedEntity(@NotNull PersistedEntity entity) {
        // Protects the entity only from the deletion pass in saveImportedEntities when the
        // imported collection is non-empty.
        relatedEntities.add(entity.getId());
    }

    /**
     * Проверка, является ли сущность связанной. См. {@link ImportResolvingStrategy#markRelatedEntity(PersistedEntity)}
     */
    public boolean isEntityRelated(@NotNull PersistedEntity entity) {
        return relatedEntities.contains(entity.getId());
    }

    public Map<PaymentSystem, Product> getPaymentSystemReplenishProduct() {
        return paymentSystemReplenishProduct;
    }

    public Map<PaymentSystem, List<Product>> getPaymentSystemActivationProducts() {
        return paymentSystemActivationProducts;
    }

    public void addPaymentSystemReplenishProduct(@NotNull PaymentSystem paymentSystem, @NotNull Product product) {
        paymentSystemReplenishProduct.put(paymentSystem, product);
    }

    /**
     * The list for a payment system is created on first use; duplicates are kept and insertion
     * order is preserved.
     */
    public void addPaymentSystemActivationProducts(@NotNull PaymentSystem paymentSystem, @NotNull Product product) {
        List<Product> activationProducts = paymentSystemActivationProducts.get(paymentSystem);
        if (activationProducts == null) {
            activationProducts = Lists.newArrayList();
            paymentSystemActivationProducts.put(paymentSystem, activationProducts);
        }
        activationProducts.add(product);
    }

    /**
     * Built once from the mapping element cache; elements created later by updateId are put into
     * it directly.
     */
    private Map<Guid, MappingElement> getMappingElementMap() {
        if (mappingElementMap == null) {
            mappingElementMap = Maps.newHashMap();
            for (List<MappingElement> elements : getMappingElementsCache().values()) {
                for (MappingElement element : elements) {
                    mappingElementMap.put(element.getNativeElementId(), element);
                }
            }
        }
        return mappingElementMap;
    }
}
