/*
 * Serves read-only REST lookups for product-related reference data (groups, categories, stores,
 * units, users, cooking settings and others), plus the product list and a product search. Each
 * lookup endpoint passes its entity class and the two query parameters to getNamedEntityInfo. That
 * builds one shared filter: revision strictly above revisionFrom, and deleted entities dropped
 * unless includeDeleted is set. It then maps every entity returned by EntityManager.getAll that
 * passes the filter into an id/name DTO. Nutrition components use the same filter but also carry a
 * priority. The product list and search go through a PersistedEntityServiceHelper that the
 * constructor builds once.
 */
package resto.api.v1.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;

import resto.api.util.PersistedEntityServiceHelper;
import resto.api.v1.document.dto.product.NutritionComponentInfoDto;
import resto.api.v1.document.dto.product.ProductPropertyInfoDto;
import resto.api.v1.employees.dto.ProductDto;
import resto.back.store.AccountingCategory;
import resto.back.store.CookingType;
import resto.back.store.CustomCategoryList;
import resto.back.store.CustomCategoryValue;
import resto.back.store.MeasureUnit;
import resto.back.store.NutritionComponent;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTypeForCooking;
import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholClass;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.utils.Named;
import resto.utils.log4j.RestoLogger;

@Path("products")
@Produces({"application/xml", "application/json"})
public class ProductsApiService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Built once per resource instance and used only by list and search; it maps ProductTreeEntity
    // to ProductDto through ProductDto.ProductMapper.
    private final PersistedEntityServiceHelper<ProductTreeEntity, ProductDto> helper;

    @Context
    private UriInfo uriInfo;

    // Fetches the EntityManager from RestoServiceLocator at construction time, so the locator must
    // already hold one when the resource is created.
    public ProductsApiService() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        helper = new PersistedEntityServiceHelper<ProductTreeEntity, ProductDto>(ProductTreeEntity.class, ProductDto.class, new ProductDto.ProductMapper(), em);
        // Ordering is set here, before any request can reach list or search.
        helper.setOrdering(ProductDto.ALPHABETICAL);
    }

    // Every lookup endpoint below has this shape. A missing includeDeleted becomes false, so
    // unboxing the Boolean into getNamedEntityInfo's boolean parameter cannot fail on absence. A
    // missing revisionFrom becomes -1, so any non-deleted entity with revision 0 or more is
    // returned. With revisionFrom=10, only revisions 11 and up come back.
    @GET @Path("productGroup") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getProductGroup(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(ProductGroup.class, includeDeleted, revisionFrom);
    }

    // Uses the same id/name mapping as the other lookups, applied to ProductTreeEntity rather than
    // to the helper's ProductDto mapping that list uses.
    @GET @Path("productTreeEntity") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getProductTreeEntity(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(ProductTreeEntity.class, includeDeleted, revisionFrom);
    }

    @GET @Path("productCategory") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getProductCategory(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(ProductCategory.class, includeDeleted, revisionFrom);
    }

    @GET @Path("accountingCategory") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getAccountingCategory(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(AccountingCategory.class, includeDeleted, revisionFrom);
    }

    @GET @Path("departmentEntity") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getDepartmentEntity(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(DepartmentEntity.class, includeDeleted, revisionFrom);
    }

    @GET @Path("customCategoryList") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getCustomCategoryList(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(CustomCategoryList.class, includeDeleted, revisionFrom);
    }

    @GET @Path("customCategoryValue") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getCustomCategoryValue(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return getNamedEntityInfo(CustomCategoryValue.class, includeDeleted, revisionFrom);
    }

    // Users go through the same generic path, so only their id and name are exposed.
    @GET @Path("user") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getUser(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(User.class, includeDeleted, revisionFrom);
    }

    @GET @Path("alcoholClass") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getAlcoholClass(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(AlcoholClass.class, includeDeleted, revisionFrom);
    }

    @GET @Path("store") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getStore(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(Store.class, includeDeleted, revisionFrom);
    }

    @GET @Path("measureUnit") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getMeasureUnit(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(MeasureUnit.class, includeDeleted, revisionFrom);
    }

    @GET @Path("restaurantSection") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getRestaurantSection(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(RestaurantSection.class, includeDeleted, revisionFrom);
    }

    @GET @Path("cookingPlaceType") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getCookingPlaceType(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(CookingPlaceType.class, includeDeleted, revisionFrom);
    }

    @GET @Path("productTypeForCooking") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getProductTypeForCooking(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(ProductTypeForCooking.class, includeDeleted, revisionFrom);
    }

    @GET @Path("cookingType") @Consumes({"application/xml", "application/json"})
    public List<ProductPropertyInfoDto> getCookingType(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNamedEntityInfo(CookingType.class, includeDeleted, revisionFrom);
    }

    // The only lookup with its own DTO type, because each entry also carries a priority.
    @GET @Path("nutritionComponent") @Consumes({"application/xml", "application/json"})
    public List<NutritionComponentInfoDto> getNutritionComponent(
            @QueryParam("includeDeleted") @DefaultValue("false")
            Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
            int revisionFrom
    ) {
        return getNutritionComponents(includeDeleted, revisionFrom);
    }

    // Unlike the lookups, this passes deletion handling to the helper through includeDeleted, and
    // the predicate here checks only the revision.
    @GET
    public List<ProductDto> list(
            @QueryParam("includeDeleted") @DefaultValue("false")
                    Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1")
                    int revisionFrom
    ) {
        return helper.list(new Predicate<ProductTreeEntity>() {
            @Override
            public boolean test(ProductTreeEntity entity) {
                // Rejects null entries before reading the revision. The comparison is strict, so a
                // client that sends the last revision it saw gets only newer entities.
                return entity!=null && entity.getRevision() > revisionFrom;
            }
        }::test, includeDeleted);
    }

    // Takes UriInfo as a method parameter, so the helper reads the query parameters of this exact
    // request; matching and ordering are left to the helper.
    @GET @Path("search")
    public List<ProductDto> search(@Context UriInfo requestInfo) {
        return helper.search(requestInfo);
    }

    // Adapts the boolean/revision arguments into a predicate for the two-argument overload. The
    // type parameter requires PersistedEntity for deleted/revision checks and Named for getName.
    private <TEntity extends PersistedEntity & Named> List<ProductPropertyInfoDto> getNamedEntityInfo(
            @NotNull final Class<TEntity> clazz, boolean includeDeleted, int revisionFrom
    ) {
        // TEntity is inferred from the target type, so the same static factory serves every entity
        // class.
        Predicate<TEntity> predicate = getRevisionAndIncludeDeletedPredicate(includeDeleted, revisionFrom);
        return getNamedEntityInfo(clazz, predicate);
    }

    // Static, like the filter factory, because it touches no instance state. It looks up the
    // EntityManager on every call instead of using the helper.
    private static List<NutritionComponentInfoDto> getNutritionComponents(boolean includeDeleted, int revisionFrom) {
        Predicate<NutritionComponent> predicate = getRevisionAndIncludeDeletedPredicate(includeDeleted, revisionFrom);

        final List<NutritionComponentInfoDto> result = new ArrayList<NutritionComponentInfoDto>();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads every NutritionComponent and filters in memory; an empty collection yields an
        // empty list, not null.
        final Collection<NutritionComponent> entities = em.getAll(NutritionComponent.class);
        for (final NutritionComponent entity : entities) {
            if (predicate.test(entity)) {
                final NutritionComponentInfoDto info = new NutritionComponentInfoDto();
                // The id is converted with toUUID so that the DTO exposes a UUID rather than the
                // entity's own id type.
                info.setId(entity.getId().toUUID());
                info.setName(entity.getName());
                // Priority is copied as stored. The result keeps getAll's iteration order and is
                // not sorted by priority.
                info.setPriority(entity.getPriority());
                result.add(info);
            }
        }
        return result;
    }

    // Accepts entities newer than revisionFrom, skipping deleted ones unless includeDeleted is set.
    private static <TEntity extends PersistedEntity> Predicate<TEntity> getRevisionAndIncludeDeletedPredicate(boolean includeDeleted, int revisionFrom) {
        // The deleted check runs first and and() short-circuits, so the revision is read only for
        // entities that pass it. Example: a deleted entity with revision 50, includeDeleted=false,
        // revisionFrom=10 is rejected by the first test. With includeDeleted=true, the same entity
        // passes both tests.
        return ((Predicate<TEntity>)entity -> {
            return (includeDeleted || !entity.isDeleted());
        }).and(entity -> entity.getRevision() > revisionFrom);
    }

    // Calls getAll for the class on each request, keeps entities the predicate accepts, and copies
    // only the UUID id and the name. The output follows getAll's iteration order, and an empty
    // collection gives an empty list.
    private <TEntity extends PersistedEntity & Named> List<ProductPropertyInfoDto> getNamedEntityInfo(
            @NotNull final Class<TEntity> clazz,
            @NotNull final Predicate<TEntity> include
    ) {
        final List<ProductPropertyInfoDto> result = new ArrayList<ProductPropertyInfoDto>();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<TEntity> entities = em.getAll(clazz);
        for (final TEntity entity : entities) {
            if (include.test(entity)) {
                final ProductPropertyInfoDto info = new ProductPropertyInfoDto();
                info.setId(entity.getId().toUUID());
                info.setName(entity.getName());
                result.add(info);
            }
        }
        return result;
    }

}
