/*
 * JSON REST resource under v2/entities that exposes stored reference entities. The list endpoint
 * accepts only names in ALLOWED_TYPES, loads each requested type through EntityManager, keeps
 * entities newer than a revision and turns each into a type-specific DTO through createDto. The
 * ids endpoint resolves any persisted entity class by its simple name through
 * ClassPathEntityClassesResolver and returns only the entity ids. The static initializer checks at
 * class load that every whitelisted class implements Named and that selected classes implement
 * WithCode; a failure throws from the initializer, so the class cannot be used at all.
 */
package resto.api.v2.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.api.v2.entities.dto.AccountDto;
import resto.api.v2.entities.dto.AccountingCategoryDto;
import resto.api.v2.entities.dto.AlcoholClassDto;
import resto.api.v2.entities.dto.AllergenGroupEntityDto;
import resto.api.v2.entities.dto.AttendanceTypeEntityDto;
import resto.api.v2.entities.dto.ConceptionDto;
import resto.api.v2.entities.dto.CookingPlaceTypeEntityDto;
import resto.api.v2.entities.dto.DiscountTypeDto;
import resto.api.v2.entities.dto.EntityDto;
import resto.api.v2.entities.dto.MeasureUnitDto;
import resto.api.v2.entities.dto.OrderTypeDto;
import resto.api.v2.entities.dto.OuterEanCodeDto;
import resto.api.v2.entities.dto.PaymentTypeDto;
import resto.api.v2.entities.dto.ProductCategoryEntityDto;
import resto.api.v2.entities.dto.ProductScaleEntityDto;
import resto.api.v2.entities.dto.ProductSizeEntityDto;
import resto.api.v2.entities.dto.ScheduleTypeEntityDto;
import resto.api.v2.entities.dto.TaxCategoryDto;
import resto.back.accounting.Account;
import resto.back.employees.AttendanceType;
import resto.back.employees.ScheduleType;
import resto.back.sales.OrderType;
import resto.back.store.AccountingCategory;
import resto.back.store.AllergenGroup;
import resto.back.store.MeasureUnit;
import resto.back.store.ProductCategory;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.TaxCategory;
import resto.back.store.alcohol.AlcoholClass;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.ClassPathEntityClassesResolver;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.utils.Named;
import resto.utils.WithCode;

import static java.util.stream.Collectors.toCollection;
import static resto.RestoException.format;

@Path("v2/entities")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class EntitiesApiService {
    /**
     * Maps the API type name to its entity class. It is filled in insertion order and then wrapped
     * unmodifiable, so request handling only reads it.
     */
    private static final Map<String, Class<? extends PersistedEntity>> ALLOWED_TYPES;

    static {
        final Map<String, Class<? extends PersistedEntity>> allowedTypes = new LinkedHashMap<>();
        allowedTypes.put("Account", Account.class);
        allowedTypes.put("AccountingCategory", AccountingCategory.class);
        allowedTypes.put("AlcoholClass", AlcoholClass.class);
        allowedTypes.put("AllergenGroup", AllergenGroup.class);
        allowedTypes.put("AttendanceType", AttendanceType.class);
        allowedTypes.put("Conception", Conception.class);
        allowedTypes.put("CookingPlaceType", CookingPlaceType.class);
        allowedTypes.put("DiscountType", DiscountType.class);
        allowedTypes.put("MeasureUnit", MeasureUnit.class);
        allowedTypes.put("OrderType", OrderType.class);
        allowedTypes.put("OuterEconomicActivityNomenclatureCode", OuterEconomicActivityNomenclatureCode.class);
        allowedTypes.put("PaymentType", PaymentType.class);
        allowedTypes.put("ProductCategory", ProductCategory.class);
        allowedTypes.put("ProductScale", ProductScale.class);
        allowedTypes.put("ProductSize", ProductSize.class);
        allowedTypes.put("ScheduleType", ScheduleType.class);
        allowedTypes.put("TaxCategory", TaxCategory.class);

        // Any whitelisted class that lacks Named aborts class initialization with the formatted
        // exception.
        for (Class<? extends PersistedEntity> cls : allowedTypes.values()) {
            if (!Named.class.isAssignableFrom(cls)) {
                throw format("Class must implement Named: %s", cls);
            }
        }

        // The WithCode checks cover a separate list that includes User, which is not in
        // ALLOWED_TYPES.
        assertWithCode(Account.class);
        assertWithCode(AccountingCategory.class);
        assertWithCode(AlcoholClass.class);
        assertWithCode(AllergenGroup.class);
        assertWithCode(Conception.class);
        assertWithCode(MeasureUnit.class);
        assertWithCode(PaymentType.class);
        assertWithCode(User.class);

        ALLOWED_TYPES = Collections.unmodifiableMap(allowedTypes);
    }

    private static void assertWithCode(Class<?> cls) {
        if (!WithCode.class.isAssignableFrom(cls)) {
            throw format("Class must implement WithCode: %s", cls);
        }
    }

    /**
     * includeDeleted defaults to true here but to false on the ids endpoint. With the default
     * revisionFrom of -1, the filter keeps every entity with revision 0 or higher; with
     * revisionFrom=5 only revisions 6 and up are returned.
     */
    @GET
    @Path("list")
    public static Collection<? extends EntityDto> getEntitiesByTypes(@QueryParam("rootType") List<String> rootTypes,
                                                                     @QueryParam("includeDeleted") @DefaultValue("true") boolean includeDeleted,
                                                                     @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // An absent rootType parameter gives an empty list, so the request is refused instead of
        // returning nothing.
        if (rootTypes.isEmpty()) {
            throw new DisplayableApiException("rootType is not specified");
        }

        // Set difference of requested and allowed names. For rootType=Account and rootType=Foo,
        // the error lists [Foo], and no entities are loaded when any name is unknown.
        Set<String> notSupported = new LinkedHashSet<>(rootTypes);
        notSupported.removeAll(ALLOWED_TYPES.keySet());
        if (!notSupported.isEmpty()) {
            throw new DisplayableApiException(String.format("Following types are not supported: %s", notSupported));
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<EntityDto> result = new ArrayList<>();
        // Iterates the original list, not the set, so results follow request order and a type
        // named twice is loaded and returned twice.
        for (String rootTypeName : rootTypes) {
            Class<? extends PersistedEntity> cls = ALLOWED_TYPES.get(rootTypeName);
            final Collection<? extends PersistedEntity> entities = includeDeleted ? em.getAll(cls) : em.getAllNotDeletedCopy(cls);
            // The collector supplier returns the shared result list, so each stream appends its
            // DTOs to it instead of building a new collection.
            entities.stream()
                    .filter(entity -> entity.getRevision() > revisionFrom)
                    .map(EntitiesApiService::createDto)
                    .collect(toCollection(() -> result));
        }
        return result;
    }

    /**
     * The first matching instanceof wins, so a subtype of an earlier checked class gets that
     * earlier DTO. Anything unmatched falls back to the generic EntityDto.
     */
    private static EntityDto createDto(PersistedEntity entity) {
        if (entity instanceof Account) {
            return new AccountDto((Account) entity);
        }
        if (entity instanceof AccountingCategory) {
            return new AccountingCategoryDto((AccountingCategory) entity);
        }
        if (entity instanceof AlcoholClass) {
            return new AlcoholClassDto((AlcoholClass) entity);
        }
        if (entity instanceof AllergenGroup) {
            return new AllergenGroupEntityDto((AllergenGroup) entity);
        }
        if (entity instanceof AttendanceType) {
            return new AttendanceTypeEntityDto((AttendanceType) entity);
        }
        if (entity instanceof Conception) {
            return new ConceptionDto((Conception) entity);
        }
        if (entity instanceof CookingPlaceType) {
            return new CookingPlaceTypeEntityDto((CookingPlaceType) entity);
        }
        if (entity instanceof DiscountType) {
            return new DiscountTypeDto((DiscountType) entity);
        }
        if (entity instanceof MeasureUnit) {
            return new MeasureUnitDto((MeasureUnit) entity);
        }
        if (entity instanceof OrderType) {
            return new OrderTypeDto((OrderType) entity);
        }
        if (entity instanceof OuterEconomicActivityNomenclatureCode) {
            return new OuterEanCodeDto((OuterEconomicActivityNomenclatureCode) entity);
        }
        if (entity instanceof PaymentType) {
            return new PaymentTypeDto((PaymentType) entity);
        }
        if (entity instanceof ProductCategory) {
            return new ProductCategoryEntityDto((ProductCategory) entity);
        }
        if (entity instanceof ProductScale) {
            return new ProductScaleEntityDto((ProductScale) entity);
        }
        if (entity instanceof ProductSize) {
            return new ProductSizeEntityDto((ProductSize) entity);
        }
        if (entity instanceof ScheduleType) {
            return new ScheduleTypeEntityDto((ScheduleType) entity);
        }
        if (entity instanceof TaxCategory) {
            return new TaxCategoryDto((TaxCategory) entity);
        }
        return new EntityDto(entity);
    }

    /**
     * Unlike the list endpoint, this one is not limited to ALLOWED_TYPES: any PersistedEntity
     * class known to the resolver can be queried by simple name. If two classes share a simple
     * name, the first one in the resolver's order is used.
     */
    @GET
    @Path("{entityType}/ids")
    public List<UUID> getEntityIdsByEntityType(@NotNull @PathParam("entityType") String entityType,
                                               @QueryParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                               @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<Class<?>> classes = RestoServiceLocator.get(ClassPathEntityClassesResolver.class).getEntityClasses();
        Class<?> entityClass = classes
                .stream()
                .filter(cls -> PersistedEntity.class.isAssignableFrom(cls) && entityType.equals(cls.getSimpleName()))
                .findFirst().orElseThrow(() -> new DisplayableApiException(String.format("Entity type %s is not supported", entityType)));
        Collection<? extends PersistedEntity> entities = includeDeleted ? em.getAll((Class<? extends PersistedEntity>) entityClass) : em.getAllNotDeletedCopy((Class<? extends PersistedEntity>) entityClass);
        Stream<? extends PersistedEntity> filteredStream = entities.stream();
        // -1 turns off revision filtering entirely; any other value keeps only entities whose
        // revision is strictly greater.
        if (revisionFrom != -1) {
            filteredStream = filteredStream.filter(entity -> entity.getRevision() > revisionFrom);
        }
        // Returns ids only, in the order the entity manager supplied them.
        return filteredStream.map(entity -> entity.getId().toUUID())
                .collect(Collectors.toList());
    }
}
