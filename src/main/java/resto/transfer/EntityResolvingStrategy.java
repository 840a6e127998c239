/*
 * Resolves which persisted entity a set of mapping arguments refers to during a transfer, and
 * optionally creates or substitutes one, using an identification strategy chosen per resolving id
 * or per entity class. Strategies are registered through loadConfig, setStrategy or
 * setStrategyForClass, and getById or tryGetById pick one through getStrategyFor. A local-id
 * strategy is delegated to resolvingByLocalId. Any other strategy looks the identifier up in a
 * multimap that createMap builds once per class and identifier class, either from the lazily
 * loaded mapping-element cache or from every entity of the class. Both caches are built from
 * transferType and conception on first use and are never rebuilt, so the transfer type must be set
 * before the first lookup.
 */
package resto.transfer;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.transfer.mappings.IMappingElementIdentifier;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.MappingCreatorEntity;
import resto.transfer.mappings.MappingIdentifier;
import resto.transfer.mappings.MappingStrategyFactory;
import resto.transfer.mappings.MappingStrategyKey;
import resto.transfer.settings.MappingConfig;
import resto.transfer.settings.MappingStrategyConfig;
import resto.utils.log4j.RestoLogger;

/**
 * Объект, определяющий какую сущность следует взять по аргументам мапинга в соответствии со стратегией,
 * заданной для класса, и при необходимости создать её.
 */
public class EntityResolvingStrategy {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Entities returned when getById gets null args, or when the chosen strategy has haveDefault
     * set; keyed by the exact class passed in, not by the normalized mapping class.
     */
    private final Map<Class<? extends PersistedEntity>, PersistedEntity> defaultEntities = Maps.newHashMap();
    /**
     * Strategies registered with a non-blank id; getStrategyFor consults these first, by
     * resolvingId.
     */
    private final Map<String, MappingStrategyConfig> mappingStrategies = Maps.newHashMap();
    /**
     * Per-class fallback strategies; getStrategyFor also adds a LocalIdIdentifier entry here the
     * first time a class without a strategy is looked up, so that choice sticks for later calls.
     */
    private final Map<Class<? extends PersistedEntity>, MappingStrategyConfig> defaultMappingStrategies =
            Maps.newHashMap();

    /**
     * Filled by addAssemblyChartForImport and written to the store only in finishImport.
     */
    private final List<AssemblyChart> assemblyChartsForImport = Lists.newArrayList();
    /**
     * Null until getMappingElementsCache first runs; maps element type to every mapping element
     * loaded for transferType and conception at that moment.
     */
    private Map<String, List<MappingElement>> mappingElementsCache;

    /**
     * Selects which mapping elements are loaded and which external types apply to a class; it also
     * switches createMap to the coffee-house duplicate rule.
     */
    private String transferType = MappingConst.R_KEEPER_TRANSFER_TYPE.getName();

    // может быть null
    private final Conception conception;
    protected final EntityResolvingByLocalId resolvingByLocalId = new EntityResolvingByLocalId();
    /**
     * One multimap per class and identifier class, built on the first lookup and kept for the life
     * of this object; getById writes objects it creates back into it.
     */
    protected final Map<MappingStrategyKey, Multimap<MappingIdentifier, PersistedEntity>> mappings = Maps.newHashMap();

    /**
     * Loaded on demand by getCurrentDepartment and then reused.
     */
    private DepartmentEntity currentDepartment;

    public EntityResolvingStrategy() {
        this(null);
    }

    protected EntityResolvingStrategy(@Nullable Conception conception) {
        this.conception = conception;
    }

    /**
     * Reloads the shared config and registers each strategy in order, so a later entry with the
     * same id, or the same class when it has no id, replaces an earlier one.
     */
    public final void loadConfig() {
        MappingConfig.INSTANCE.load();

        for (MappingStrategyConfig strategyConfig : MappingConfig.INSTANCE.getMappingStrategies()) {
            setStrategy(strategyConfig);
        }
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    @NotNull
    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(@NotNull String transferType) {
        this.transferType = transferType;
    }

    /**
     * Replaces the whole cache; normally reached lazily through getMappingElementsCache rather
     * than called directly.
     */
    protected void initMappingsCache() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Init mapping for transferType: " + transferType + ", conception: " + conception);
        }

        mappingElementsCache = new HashMap<>();

        for (MappingElement el : MappingExportContext.loadMappingElementForConception(transferType, conception)) {
            addMappingCache(el);
        }
    }

    /**
     * Going through getMappingElementsCache first means a call made before the cache exists loads
     * the stored elements and then appends this one; duplicates are not filtered.
     */
    protected void addMappingCache(@NotNull MappingElement element) {
        List<MappingElement> elements = getMappingElementsCache().get(element.getElementType());
        if (elements == null) {
            elements = Lists.newArrayList();
            mappingElementsCache.put(element.getElementType(), elements);
        }

        elements.add(element);
    }

    public <T extends PersistedEntity> void setStrategyForClass(Class<T> cls, Function<? super Integer, ? extends
            T> strategyForClass) {
        resolvingByLocalId.setStrategyForClass(cls, strategyForClass);
    }

    /**
     * A null default leaves any earlier default entity for cls in place but registers the new
     * config without haveDefault, so getById will not fall back to it.
     */
    public final <T extends PersistedEntity> void setStrategyForClass(@Nullable String resolvingId,
                                                                      @NotNull Class<T> cls,
                                                                      @NotNull Class<? extends MappingIdentifier> strategyClass,
                                                                      @Nullable T defaultValue) {
        MappingStrategyConfig mappingStrategy = new MappingStrategyConfig(resolvingId, cls, strategyClass);
        if (defaultValue != null) {
            mappingStrategy.setHaveDefault(true);
            defaultEntities.put(cls, defaultValue);
        }
        setStrategy(mappingStrategy);
    }

    /**
     * Class.getInterfaces lists only interfaces declared directly by mapClass, so one inherited
     * from a superclass or a super-interface is not detected here.
     */
    protected static boolean isMappingElementIdentifier(@NotNull Class<? extends MappingIdentifier> mapClass) {
        return Lists.newArrayList(mapClass.getInterfaces()).contains(IMappingElementIdentifier.class);
    }

    @NotNull
    protected <T extends PersistedEntity> Multimap<MappingIdentifier, PersistedEntity> createMap(
            @NotNull Class<T> cls,
            @NotNull Class<? extends MappingIdentifier> mapClass) {
        // LocalIdIdentifier lookups go through resolvingByLocalId, so they get an empty map and no
        // database scan.
        Multimap<MappingIdentifier, PersistedEntity> result = HashMultimap.create();

        if (mapClass.equals(LocalIdIdentifier.class)) {
            return result;
        }

        MappingCreatorEntity creator = MappingStrategyFactory.getCreatorEntity(mapClass);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Element-backed identifiers: each mapping element of every external type for cls is
        // loaded by its native id, missing entities are logged and skipped, and null identifiers
        // are dropped. The HashMultimap keeps an identical identifier and entity pair only once.
        if (isMappingElementIdentifier(mapClass)) {
            // если мапинги
            for (String externalType : MappingConst.getExternalTypesForClass(cls, transferType)) {
                //noinspection ConstantConditions
                List<MappingElement> elements = getMappingElementsCache().get(externalType);
                if (elements == null) {
                    // для этого типа нет записей в таблице мапингов
                    continue;
                }

                for (MappingElement element : elements) {
                    PersistedEntity entity = em.get(PersistedEntity.class, element.getNativeElementId());
                    if (entity == null) {
                        LOG.error.format("Failed find entity with id: %s, type=%s, mappingId=%s",
                                element.getNativeElementId(), element.getElementType(), element.getId());
                        continue;
                    }

                    MappingIdentifier identifier = creator.create(entity, element);
                    if (identifier != null) {
                        result.put(identifier, entity);
                    }
                }
            }

            return result;
        }

        // Otherwise every entity of cls is scanned and keyed by the identifier the creator derives
        // from it alone.
        for (T entity : em.getAll(cls)) {
            MappingIdentifier identifier = creator.create(entity, null);

            if (identifier == null) {
                continue;
            }

            Collection<PersistedEntity> resultEntities = result.get(identifier);
            if (!resultEntities.isEmpty()) {
                // для одного и того же id могут быть несколько объектов.
                // неудалённые объекты вытесняют помеченные удалёнными
                if (MappingConst.COFFE_HOUSE_TRANSFER_TYPE.getName().equals(transferType)) {

                    // Coffee-house rule: the first stored entity is captured before any
                    // replacement. A live entity displaces a deleted one. Then, outside the chain
                    // edition, if that first entity is the current department it is put back as
                    // the sole value. Any other duplicate is dropped.
                    PersistedEntity oldEntity = resultEntities.iterator().next();
                    if (oldEntity.isDeleted() && !entity.isDeleted()) {
                        result.replaceValues(identifier, Collections.singletonList(entity));
                    }
                    if (oldEntity instanceof Department && !EditionManager.INSTANCE.current().isChain()) {
                        // не в сетевой оставляем текущее подразделение
                        if (oldEntity.equals(getCurrentDepartment())) {
                            result.replaceValues(identifier, Collections.singletonList(oldEntity));
                        }
                    }
                    continue;
                }
                // Other transfer types keep every candidate of the best kind. With {A deleted}
                // stored, live B gives {B}, while deleted C gives {A, C}. With a live entity
                // stored, a new deleted one is ignored and a new live one is added. Two or more
                // values later make getById report duplicates.
                if (resultEntities.stream().allMatch(PersistedEntity::isDeleted)) {
                    // old всё deleted
                    if (entity.isDeleted()) {
                        // new deleted
                        result.put(identifier, entity);
                    } else {
                        // new not deleted
                        result.replaceValues(identifier, Collections.singletonList(entity));
                    }
                } else {
                    // old хоть один не deleted
                    if (!entity.isDeleted()) {
                        // new not deleted - у нескольких элементов может совпадать код
                        result.put(identifier, entity);
                    }
                }
            } else {
                result.put(identifier, entity);
            }
        }

        return result;
    }

    /**
     * A blank or null id turns the config into the class-wide default for its object class.
     */
    public void setStrategy(MappingStrategyConfig mappingStrategy) {
        if (StringUtils.hasText(mappingStrategy.getId())) {
            mappingStrategies.put(mappingStrategy.getId(), mappingStrategy);
        } else {
            defaultMappingStrategies.put(mappingStrategy.getObjectClass(), mappingStrategy);
        }
    }

    /**
     * The class is normalized through MappingConst.getMappingClass first. The config registered
     * under resolvingId wins, then the class default; failing both, a LocalIdIdentifier config is
     * created and cached, so the result is never null.
     */
    @NotNull
    public MappingStrategyConfig getStrategyFor(@Nullable String resolvingId,
                                                @NotNull Class<? extends PersistedEntity> objectClass) {

        objectClass = MappingConst.getMappingClass(objectClass);
        final MappingStrategyConfig mappingStrategyConfig;

        MappingStrategyConfig defaultConfig = null;
        if (StringUtils.hasText(resolvingId)) {
            defaultConfig = mappingStrategies.get(resolvingId);
        }

        if (defaultConfig != null) {
            mappingStrategyConfig = defaultConfig;
        } else {
            defaultConfig = defaultMappingStrategies.get(objectClass);
            if (defaultConfig != null) {
                mappingStrategyConfig = defaultConfig;
            } else {
                defaultConfig = new MappingStrategyConfig(null, objectClass, LocalIdIdentifier.class);
                defaultMappingStrategies.put(objectClass, defaultConfig);
                mappingStrategyConfig = defaultConfig;
            }
        }

        return mappingStrategyConfig;
    }

    @NotNull
    public Class<? extends MappingIdentifier> getResolvingClass(@NotNull Class<? extends PersistedEntity> objectClass,
                                                                @Nullable String resolvingId) {
        return getStrategyFor(resolvingId, objectClass).getStrategyClass();
    }

    /**
     * Only stores the entity; getById uses it for null args, or when the strategy has haveDefault
     * set.
     */
    public <T extends PersistedEntity> void setDefaultValue(Class<T> cls, T defaultValue) {
        defaultEntities.put(cls, defaultValue);
    }

    @NotNull
    public <T extends PersistedEntity> T getById(@NotNull Class<T> cls, @Nullable MappingArgs args) {
        return getById(cls, null, args);
    }

    /**
     * Попытаться найти сущность по коду, вернуть значение, если есть, иначе null
     *
     * @param cls      - класс для поиска
     * @param resolvingId - id стратегии
     * @param args     - аргументы поиска
     * @return - найденный объект или null
     */
    @Nullable
    public <T extends PersistedEntity> T tryGetById(@NotNull Class<T> cls, @Nullable String resolvingId,
                                                    @NotNull MappingArgs args) {
        // Uses the same strategy selection as getById but never creates objects or throws for a
        // missing or ambiguous code; it returns null instead.
        Class<? extends MappingIdentifier> mapClass = getResolvingClass(cls, resolvingId);

        // Returns null for LocalIdIdentifier, which is resolved below without a map.
        Multimap<MappingIdentifier, PersistedEntity> map = getMapping(mapClass, cls);

        if (mapClass.equals(LocalIdIdentifier.class)) {
            int localId = getLocalId(args);
            // getLocalId gives -1 when the args carry no local id, which means nothing can be
            // found.
            if (localId < 0) {
                return null;
            }

            return resolvingByLocalId.getByLocalIdOptional(cls, localId);
        }

        // Null when args holds no argument for this identifier class, and then the result is null.
        MappingIdentifier identifier = args.getArgument(mapClass);

        if (map != null && identifier != null) {
            Collection<PersistedEntity> persistedEntities = map.get(identifier);
            // Only a unique match counts; zero or several candidates give null.
            if (persistedEntities.size() == 1) {
                //noinspection unchecked
                return (T) persistedEntities.iterator().next();
            }
        }

        return null;
    }

    @Nullable
    protected Multimap<MappingIdentifier, PersistedEntity> getMapping(@NotNull Class<? extends MappingIdentifier> mapClass,
                                                                      @NotNull Class<? extends PersistedEntity> cls) {
        Multimap<MappingIdentifier, PersistedEntity> map;
        // The key uses the normalized class, so classes that normalize to the same mapping class
        // share one map.
        cls = MappingConst.getMappingClass(cls);
        MappingStrategyKey mappingKey = new MappingStrategyKey(cls, mapClass);
        map = mappings.get(mappingKey);
        // LocalIdIdentifier never gets a cached map, so null is returned for it.
        if (map == null && !mapClass.equals(LocalIdIdentifier.class)) {
            map = createMap(cls, mapClass);
            mappings.put(mappingKey, map);
        }

        return map;
    }

    @NotNull
    public <T extends PersistedEntity> T getById(@NotNull Class<T> cls, @Nullable String resolvingId,
                                                 @Nullable MappingArgs args) {
        // Without args only a registered default entity can answer; otherwise ObjectNotFound is
        // thrown with the class name.
        if (args == null) {
            PersistedEntity entity = defaultEntities.get(cls);
            if (entity != null) {
                return (T) entity;
            } else {
                throw DisplayableException.error(RestoServerErrors.ObjectNotFound, cls.getSimpleName());
            }
        }

        MappingStrategyConfig mappingStrategy = getStrategyFor(resolvingId, cls);

        Class<? extends MappingIdentifier> mapClass;
        Multimap<MappingIdentifier, PersistedEntity> map = null;

        if (mappingStrategy == null) {
            mapClass = LocalIdIdentifier.class;
        } else {
            mapClass = mappingStrategy.getStrategyClass();

            // Builds the map on first use and caches it for this class and identifier class, as
            // getMapping does.
            MappingStrategyKey mappingKey = new MappingStrategyKey(MappingConst.getMappingClass(cls), mapClass);
            map = mappings.get(mappingKey);
            if (map == null && !mapClass.equals(LocalIdIdentifier.class)) {
                map = createMap(MappingConst.getMappingClass(cls), mapClass);
                mappings.put(mappingKey, map);
            }
        }

        if (mapClass.equals(LocalIdIdentifier.class)) {
            // A missing local id is an error here, unlike in tryGetById; the message gets the raw
            // local-id argument appended.
            int localId = getLocalId(args);
            if (localId < 0) {
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NotFoundObjectWithArgument), cls.getSimpleName()) + args.getArgument(LocalIdIdentifier.class));
            }

            return resolvingByLocalId.getByLocalId(cls, localId);
        }

        // Null when args lacks an argument for the strategy's identifier class; that skips the map
        // lookup and rules out creation below.
        MappingIdentifier identifier = args.getArgument(mapClass);

        if (map != null && identifier != null) {
            Collection<PersistedEntity> entities = map.get(identifier);
            if (entities.size() == 1) {
                //noinspection unchecked
                return (T) entities.iterator().next();
            }
        }

        // Fallback order: create the object if the strategy allows it and an identifier exists;
        // else return the registered default; else, for User, return the cafe's system user. A
        // created object replaces every candidate for its identifier, so the next lookup finds
        // exactly one.
        if (mappingStrategy != null) {
            if (mappingStrategy.getCreateIfNull() && identifier != null) {
                // создаем и кэшируем, если определено стратегией

                T newObject = identifier.createObject(cls, mappingStrategy, this);
                if (map != null && newObject != null) {
                    map.replaceValues(identifier, Collections.singletonList(newObject));
                }

                return newObject;
            } else if (mappingStrategy.getHaveDefault()) {
                // возвращаем значение, установленное по умолчанию.
                PersistedEntity entity = defaultEntities.get(cls);
                if (entity != null) {
                    return (T) entity;
                } else if (cls.equals(User.class)) {
                    // для пользователя берём системного пользователя кафе
                    return (T) CafeSetup.getCafe().getSystemUser();
                }
            }
        }

        // или выбрасываем исключение

        //noinspection ConstantConditions
        Collection<PersistedEntity> entities = map.get(identifier);

        // Text shown in the error: the identifier class and identifier when both are known,
        // otherwise the whole args.
        String code = identifier != null && mapClass != null ?
                mapClass.toString() + "-" + identifier.toString() :
                args.toString();

        // No candidates means the code is unknown; several means it is ambiguous, and the count is
        // reported.
        if (entities.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.TheObjectCodeIsNotFound, cls.getSimpleName(), code);
        } else {
            throw DisplayableException.error(RestoServerErrors.TheObjectWithCodeHasDuplicates, entities.size(),
                    cls.getSimpleName(), code);
        }
    }

    /**
     * Returns -1 unless args holds a LocalIdIdentifier under its class key.
     */
    private int getLocalId(@NotNull MappingArgs args) {
        // -1, если локальный id не задан
        int localId = -1;

        MappingIdentifier identifier = args.getArgument(LocalIdIdentifier.class);
        if (identifier != null && identifier instanceof LocalIdIdentifier) {
            localId = ((LocalIdIdentifier) identifier).getLocalId();
        }

        return localId;
    }

    public void addAssemblyChartForImport(AssemblyChart assemblyChart) {
        assemblyChartsForImport.add(assemblyChart);
    }

    /**
     * Opens a store update only if none is open, and closes it in finally only when it opened it,
     * so a caller's session survives. Each chart is inserted with the false flag and followed by
     * endUpdate.
     */
    public void finishImport() {
        if (assemblyChartsForImport.isEmpty()) {
            return;
        }

        boolean wasOpened = RestoServiceLocator.get(StoreSessionAccessor.class).isOpened();
        if (!wasOpened) {
            RestoServiceLocator.get(StoreSessionAccessor.class).beginUpdate();
        }

        try {
            for (AssemblyChart chart : assemblyChartsForImport) {
                AssemblyChartTable.getInstance().insertItem(chart, false);

                RestoServiceLocator.get(StoreSessionAccessor.class).endUpdate();
            }
        } finally {
            if (!wasOpened) {
                RestoServiceLocator.get(StoreSessionAccessor.class).close();
            }
        }
    }

    /**
     * Получение объекта по локальному, возможно не определенному id
     *
     * @param cls     - класс
     * @param localId - id
     * @return - найденная сущность
     */
    @Nullable
    public <T extends PersistedEntity> T getByLocalIdOptional(Class<T> cls, int localId) {
        return resolvingByLocalId.getByLocalIdOptional(cls, localId);
    }

    /**
     * Lazily builds the cache; createMap and addMappingCache depend on this instead of reading the
     * field directly.
     */
    protected Map<String, List<MappingElement>> getMappingElementsCache() {
        if (mappingElementsCache == null) {
            initMappingsCache();
        }
        return mappingElementsCache;
    }

    /**
     * Unsupported in the chain edition; otherwise the server instance singleton's RMS department
     * is read once and cached, and createMap uses it to pick which department keeps a shared code.
     */
    public DepartmentEntity getCurrentDepartment() {
        if (this.currentDepartment == null) {
            // в сетевой редакции не поддерживается
            if (EditionManager.INSTANCE.current().isChain()) {
                throw RestoException.format("getCurrentDepartment not supported for chain");
            }
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            this.currentDepartment = em.getSingleton(ServerInstance.class).getRmsDepartment();
        }
        return this.currentDepartment;
    }
}
