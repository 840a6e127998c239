/*
 * Generic REST helper that reads entities of one class through an EntityManager, maps them to DTOs
 * with an ObjectsMapper, and writes client DTOs or field patches back to entities. All reads go
 * through the six-argument list method. It fetches entities and filters them by the stored primary
 * predicate, a caller predicate and a deletion check. It then maps the survivors to DTOs and sorts
 * them with the stored ordering, and search adds a DTO-level filter built from query parameters.
 * Writes go through validateAndSave, which in one transaction loads or creates the entity, builds
 * a DTO from it, copies that DTO back, runs the caller's validator and answers 201 or 200. The
 * ordering and primary predicate are mutable state that affects every later list and search call.
 */
package resto.api.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.exceptions.EntityNotFoundException;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.utils.Pair;

/**
 * Синтаксический сахар для упрощения написания REST-сервисов, отдающих сущности с транспонированием в DTO, и принимающих DTO
 *
 * @param <E> type of primary object
 * @param <DTO> type of secondary object
 */
@SuppressWarnings("unused")
public class PersistedEntityServiceHelper<E extends PersistedEntity, DTO> {
    public static final String INCLUDE_DELETED_PARAMETER = "includeDeleted";

    /*

        Фильтр для учёта в листах только неудалённых документов
     */
    private static final Predicate<PersistedEntity> NOT_DELETED_PREDICATE = (entity) -> entity != null && !entity.isDeleted();

    /*

        Маппер объектов, под капотом знает, как преобразовать сущность в DTO и обратно
     */
    @NotNull
    private final ObjectsMapper<E, DTO> mapper;

    /*

        Менеджер сущностей
     */
    @NotNull
    private final EntityManager entityManager;

    /*

        Класс сущности
     */
    @NotNull
    private final Class<E> entityClass;

    /*

        Класс DTO
     */
    @NotNull
    private final Class<DTO> dtoClass;

    /*

        Сортировщик на результатах запроса
     */
    @Nullable
    private Comparator<? super DTO> ordering;

    /*

        Предикат, которым неявно дополняется условие поиска в методах поиска
     */
    @NotNull
    private Predicate<E> primaryPredicate = Predicates.alwaysTrue();

    /**
     * Stores the four collaborators as given, with no null checks; ordering starts null and
     * primaryPredicate starts always-true, so a fresh helper neither sorts nor pre-filters.
     */
    public PersistedEntityServiceHelper(@NotNull Class<E> entityClass, @NotNull Class<DTO> dtoClass, @NotNull ObjectsMapper<E, DTO> mapper, @NotNull EntityManager entityManager) {
        this.entityClass = entityClass;
        this.dtoClass = dtoClass;
        this.mapper = mapper;
        this.entityManager = entityManager;
    }

    public List<DTO> listNotDeleted() {
        throw new IllegalStateException();
    }

    /**
     * Возвращает все документы без условий над полями сущности.
     *
     * @param includeDeleted определяет, считать ли результатом удалённые документы
     */
    public List<DTO> list(@Nullable Boolean includeDeleted) {
        // Uses an always-true caller predicate, so only primaryPredicate and the deletion check
        // decide; includeDeleted null and FALSE both drop deleted entities.
        return list(Predicates.<E>alwaysTrue(), includeDeleted);
    }

    /**
     * Возвращает документы, проходящие встроенным фильтрам и дополнительному фильтру, переданному в параметрах.
     *
     * @param predicate      данный предикат
     * @param includeDeleted определяет, считать ли результатом удалённые документы
     */
    public List<DTO> list(@NotNull Predicate<E> predicate, @Nullable Boolean includeDeleted) {
        // Fetches through getAllCopy inside a read-only transaction, but maps to DTOs with no
        // transaction around the mapping.
        return list(Transacted.TRUE, Readonly.TRUE, Transacted.FALSE, () -> entityManager.getAllCopy(entityClass), predicate, includeDeleted);
    }

    /**
     * Версия list(entitiesSupplier not transacted, entitiesSupplier readonly, mappingTransacted: false)
     */
    public List<DTO> listNotTransacted(@NotNull Supplier<Collection<E>> entitiesSupplier, @NotNull Predicate<E> predicate, @Nullable Boolean includeDeleted) {
        // The supplier is called directly, so the Readonly flag passed here is never consulted;
        // list reads it only when fetching is transacted.
        return list(Transacted.FALSE, Readonly.TRUE, Transacted.FALSE, entitiesSupplier, predicate, includeDeleted);
    }

    /**
     * @param entitiesSupplierTransacted   нужно ли оборачивать получение сущностей в транзакцию
     * @param entitiesSupplierReadonly     должен ли быть read-only сеанс при получении сущностей
     * @param dtoMapperTransacted          нужно ли оборачивать трансформацию сущностей в DTO
     * @param entitiesSupplier             механизм получения данных
     * @param predicate                    предикат
     * @param includeDeleted               включать ли удалённые документы
     * @return                             лист DTO сущностей, подходящих по условиям
     */
    public List<DTO> list(Transacted entitiesSupplierTransacted, Readonly entitiesSupplierReadonly, Transacted dtoMapperTransacted, @NotNull Supplier<Collection<E>> entitiesSupplier, @NotNull Predicate<E> predicate, @Nullable Boolean includeDeleted) {
        // Deleted entities are kept only when includeDeleted is exactly Boolean.TRUE; null and
        // FALSE both add NOT_DELETED_PREDICATE, which also rejects null elements. Guava's and
        // checks its parts in list order and stops at the first false, and ImmutableList.of
        // rejects null, so neither predicate may be null.
        final Predicate<E> actualPredicate = Boolean.TRUE.equals(includeDeleted)
                ? Predicates.and(ImmutableList.of(primaryPredicate, predicate))
                : Predicates.and(ImmutableList.<Predicate<? super E>>of(primaryPredicate, predicate, NOT_DELETED_PREDICATE));
        // When transacted, the supplier runs through callTransacted with the Readonly flag; the
        // unchecked cast relies on the supplier returning a Collection<E>.
        final Collection<E> entities = entitiesSupplierTransacted.isTrue()
                ? (Collection<E>) entityManager.callTransacted(entitiesSupplierReadonly.isTrue(), entitiesSupplier::get)
                : entitiesSupplier.get();
        // Filled by the lambda below, so the same mapping code can run either inside
        // runTransactedReadonly or directly.
        List<DTO> result = Lists.newArrayList();
        Runnable dtoMapper = () -> {
            for (E e : entities) {
                // Example: with includeDeleted null, an entity that passes the caller predicate
                // but reports isDeleted() is skipped and never reaches createSecondary.
                if (actualPredicate.apply(e)) {
                    result.add(mapper.createSecondary(e));
                }
            }
        };
        // The mapping transaction is always read-only, whatever entitiesSupplierReadonly says.
        if (dtoMapperTransacted.isTrue()) {
            entityManager.runTransactedReadonly(dtoMapper);
        } else {
            dtoMapper.run();
        }
        // Sorting works on DTOs after filtering and mapping; with no ordering, the result keeps
        // the iteration order of the fetched collection.
        if (ordering != null) {
            Collections.sort(result, ordering);
        }
        return result;
    }

    /**
     * Возвращает DTO по идентификатору документа, либо бросает EntityNotFoundException
     *
     * @param guid идентификатор документа
     */
    public DTO getDtoById(UUID guid) {
        // Neither primaryPredicate nor the deleted flag is checked here, so a deleted entity is
        // still mapped if the entity manager returns it.
        E entity = getEntityById(Guid.fromUUID(guid));
        return mapper.createSecondary(entity);
    }

    /**
     * Возвращает сущность по идентификатору документа, либо бросает EntityNotFoundException
     *
     * @param guid идентификатор документа
     */
    public E getEntityById(Guid guid) {
        final E entity = entityManager.get(entityClass, guid);
        // A null from entityManager.get is the only not-found signal; the message carries the
        // entity's simple class name and the requested guid.
        if (entity == null) {
            throw new EntityNotFoundException(String.format("Entity of class %s not found by id (%s)", entityClass.getSimpleName(), guid));
        }
        return entity;
    }


    /**
     * Выполняет поиск по полям документа, возвращает листом. Выбор полей зависит от структуры DTO
     */
    public List<DTO> search(@Context UriInfo requestInfo) {
        // Maps without a transaction around the DTO conversion.
        return search(requestInfo, Transacted.FALSE);
    }

    public List<DTO> search(@Context UriInfo requestInfo, Transacted dtoMapperTransacted) {
        // The builder derives the DTO filter from dtoClass and the query parameters; the second
        // element of its result becomes list's includeDeleted flag.
        SearchPredicateBuilder<DTO> predicateBuilder = new SearchPredicateBuilder<>(dtoClass);
        final Pair<Predicate<DTO>, Boolean> predicatePair = predicateBuilder.buildPredicate(requestInfo.getQueryParameters());
        // Every entity that passes primaryPredicate and the deletion check is mapped to a DTO
        // first; the query filter runs only afterwards, on DTOs.
        List<DTO> all = list(
                Transacted.TRUE,
                Readonly.TRUE,
                dtoMapperTransacted,
                () -> entityManager.getAllCopy(entityClass),
                Predicates.<E>alwaysTrue(),
                predicatePair.getSecondStrict());
        // Iterables.filter keeps the order, so a sorted list stays sorted; copying into a new
        // ArrayList materialises the lazy view.
        return Lists.newArrayList(Iterables.filter(all, predicatePair.getFirstStrict()));
    }

    /**
     * Выполняет частичное изменение сущности, полученной из БД по id по переданным пользователем полям.
     * Если сущности нет в БД, производит вставку с указанным id.
     *
     * @param id          идентификатор сущности
     * @param requestInfo параметры запроса
     * @param params      параметры, по которым будет изменяться документ
     */
    public Response saveOrUpdateEntityByParams(@NotNull UUID id, @NotNull UriInfo requestInfo, @NotNull MultivaluedMap<String, String> params, @NotNull Consumer<E> validator) {
        // Passes null for both parseXmlPredicate and collectionStateMap.
        return saveOrUpdateEntityByParams(id, requestInfo, params, validator, null, null);
    }

    /**
     * Выполняет частичное изменение сущности, полученной из БД по id по переданным пользователем полям.
     * Если сущности нет в БД, производит вставку с указанным id.
     *
     * @param id          идентификатор сущности
     * @param requestInfo параметры запроса
     * @param params      параметры, по которым будет изменяться документ
     */
    public Response saveOrUpdateEntityByParams(@NotNull UUID id, @NotNull UriInfo requestInfo, @NotNull MultivaluedMap<String, String> params, @NotNull Consumer<E> validator,
                                               @Nullable java.util.function.Predicate<Field> parseXmlPredicate, @Nullable Map<String, String> collectionStateMap) {
        // The patch is built from params before any transaction opens, so parsing happens before
        // the entity is loaded or created.
        EntityUpdater<DTO> updater = new EntityUpdater<>(dtoClass);
        final EntityUpdater<DTO>.Patch patch = updater.createPatch(params, parseXmlPredicate, collectionStateMap);
        // Runs inside validateAndSave's transaction: the DTO starts from the entity's current
        // state and the patch is laid on top, so fields the patch leaves alone go back through
        // copyBackward unchanged.
        Function<E, DTO> dtoSupplier = (entity) -> {
            DTO dto = mapper.createSecondary(entity);
            patch.apply(dto);
            return dto;
        };
        return validateAndSave(id, dtoSupplier, validator, requestInfo);
    }

    /**
     * Выполняет сохранение сущности с проверками в исключаемой транзакции
     * Документ создаётся если его не было, но только после успешного сохранения DTO
     * Только для complete-сущностей, причём с известным набором полей, приходящих от клиента
     * В идеале не должно существовать, должен быть saveOrUpdateEntityByParams с mapper.copyBackward в validator
     * Например, крайне не рекомендуется использовать для work-сущностей
     * Если DTO-объекты используются только на чтение - нефиг тут делать
     *
     * @param id          идентификатор документа
     * @param requestInfo параметры запроса
     * @param dto         модифицируемый документ
     */
    public Response putById(@NotNull UUID id, @NotNull UriInfo requestInfo, @NotNull DTO dto, @NotNull Consumer<E> validator) {
        // The supplier ignores the entity and returns the client's DTO, so copyBackward writes
        // every mapped field from it instead of patching.
        return validateAndSave(id, (entity) -> dto, validator, requestInfo);
    }

    /**
     * Выполняет сохранение сущности с проверками в исключаемой транзакции
     * Документ создаётся если его не было, но только после успешного сохранения DTO
     * Только для complete-сущностей, причём с известным набором полей, приходящих от клиента
     * В идеале не должно существовать, должен быть saveOrUpdateEntityByParams с mapper.copyBackward в validator
     * Например, крайне не рекомендуется использовать для work-сущностей
     * Если DTO-объекты используются только на чтение - нефиг тут делать
     *
     * @param id          идентификатор документа
     * @param dtoSupplier механизм получения DTO псевдо-конкретного объекта.
     *                    Используется вместо того, чтобы жёстко привязаться к типу DTO, который по хорошему вообще может отличаться от входящего по структуре
     * @param requestInfo параметры запроса
     */
    @NotNull
    private Response validateAndSave(@NotNull UUID id, @NotNull Function<E, DTO> dtoSupplier, @NotNull Consumer<E> validator, @NotNull UriInfo requestInfo) {
        final Guid guid = Guid.fromUUID(id);
        // Load-or-create, copy-back and validation all run in one callTransacted call, whose
        // result is the Response built inside.
        Response response = entityManager.callTransacted(() -> {
            E entity = entityManager.get(entityClass, guid);
            final boolean creation = entity == null;
            // A missing entity is created with mapper.createPrimary, given the requested guid and
            // saved before any DTO is applied, so dtoSupplier always receives a stored entity.
            if (creation) {
                entity = mapper.createPrimary();
                entity.setId(guid);
                entity.save();
            }
            // Order matters: the DTO is built from the entity and copied back before validation,
            // so the validator sees the entity with the client's values applied.
            DTO dto = dtoSupplier.apply(entity);
            mapper.copyBackward(dto, entity);
            validator.accept(entity);
            // Reapplies the requested guid after copyBackward and the validator, so the entity
            // holds the path id whatever id they left on it.
            entity.setId(guid);
            // New entities answer 201 Created with the request URI as Location, and existing ones
            // answer 200; both bodies are fresh DTOs of the entity after the update.
            return creation
                    ? Response.created(requestInfo.getRequestUri()).entity(mapper.createSecondary(entity)).build()
                    : Response.ok(mapper.createSecondary(entity)).build();
        });
        return response;
    }

    /**
     * Удаляет документ по id, либо бросает EntityNotFoundException
     *
     * @param guid идентификатор документа
     */
    public Response delete(UUID guid) {
        // Soft delete that only marks the entity inside a transaction; for an unknown id,
        // getEntityById throws EntityNotFoundException before anything is marked, and no 200 is
        // built.
        entityManager.runTransacted(() -> {
            E entity = getEntityById(Guid.fromUUID(guid));
            entity.markDeleted();
        });
        return Response.ok().build();
    }

    //Далее следуют геттеры и сеттеры

    @NotNull
    public ObjectsMapper<E, DTO> getMapper() {
        return mapper;
    }

    @NotNull
    public EntityManager getEntityManager() {
        return entityManager;
    }

    @Nullable
    public Comparator<? super DTO> getOrdering() {
        return ordering;
    }

    /**
     * Replaces the sort for all later list and search calls on this helper; null turns sorting
     * off.
     */
    public void setOrdering(@Nullable Comparator<? super DTO> ordering) {
        this.ordering = ordering;
    }

    @NotNull
    public Predicate<E> getPrimaryPredicate() {
        return primaryPredicate;
    }

    /**
     * Combined into every list and search call, but getEntityById, delete and the save methods do
     * not apply it. It must not be null, because ImmutableList.of in list would then throw
     * NullPointerException.
     */
    public void setPrimaryPredicate(@NotNull Predicate<E> primaryPredicate) {
        this.primaryPredicate = primaryPredicate;
    }
}
