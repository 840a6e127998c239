/*
 * Exposes REST endpoints for listing, creating, updating, deleting and restoring products, product
 * groups and product categories, all behind the nomenclature-editing permission. The list
 * endpoints load every entity of one type from EntityManager and narrow it in memory with a chain
 * of filters. A filter is skipped when its criterion list is null or empty. The write endpoints
 * first resolve any front image in its own Hibernate session, then run a validateAnd* helper
 * inside callTransacted. Those helpers edit a new entity or a deep clone and collect recoverable
 * problems as ErrorDto entries, throwing DisplayableApiException for fatal ones. ProductsService
 * persists the change only when the error list is empty; otherwise the request DTO is returned
 * with the errors.
 */
package resto.api.v2.entities;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.RestoPermissions;
import resto.api.util.TypeConversions;
import resto.api.v1.dto.IdCodeDto;
import resto.api.v1.document.dto.product.IdListDto;
import resto.api.v1.dto.IdDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ProductCategoryDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.api.v2.entities.product.dto.BarcodeContainerDto;
import resto.api.v2.entities.product.dto.ChoiceBindingDto;
import resto.api.v2.entities.product.dto.ContainerDto;
import resto.api.v2.entities.product.dto.DepartmentFilterDto;
import resto.api.v2.entities.product.dto.ProductDto;
import resto.api.v2.entities.product.dto.ProductGroupDto;
import resto.api.v2.entities.product.dto.ProductTreeEntityDto;
import resto.api.v2.entities.product.dto.ProductTypeDto;
import resto.api.v2.entities.product.dto.ProductsAndGroupsDto;
import resto.back.images.SavedImageInfo;
import resto.back.store.AccountingCategory;
import resto.back.store.AllergenGroup;
import resto.back.store.BarcodeContainer;
import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.back.store.TaxCategory;
import resto.back.store.dao.DuplicateNumException;
import resto.back.store.dao.LoadedProductsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.config.tableseditor.SavedImage;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.front.ChoiceBinding;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.permissions.Permission;
import resto.utils.RGBColor;
import resto.utils.math.Decimal;

import static java.lang.String.format;
import static resto.ErrorCodesDto.*;
import static resto.back.store.ProductType.DISH;
import static resto.back.store.ProductType.GOODS;
import static resto.back.store.ProductType.MODIFIER;
import static resto.back.store.ProductType.PREPARED;
import static resto.back.store.ProductType.RATE;
import static resto.back.store.ProductType.SERVICE;
import static resto.utils.DecimalUtils.HUNDRED;
import static resto.utils.DecimalUtils.areEqual;
import static resto.utils.DecimalUtils.guardNulls;

/**
 * CRUD for nomenclature
 */
@Path("v2/entities/products")
@Consumes({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
@Produces({MediaType.APPLICATION_JSON + "; charset=UTF-8"})
@RestoPermissions(Permission.CAN_EDIT_NOMENCLATURE)
public class ProductApiService {

    // Upper bound for estimatedPurchasePrice in createOrUpdateProduct. The accepted range is zero
    // inclusive up to this value exclusive. For example, 9,999,999.99 is stored, while exactly
    // 10,000,000 or -0.01 adds ESTIMATED_PURCHASE_PRICE_OUT_OF_LIMITS.
    private static final BigDecimal MAX_LIMIT_OF_ESTIMATED_PURCHASE_PRICE = BigDecimal.valueOf(10_000_000);

    /**
     * возвращает все продукты.
     *
     * @param revisionFrom - ревизия с которой загружаются блюда
     */
    @GET
    @Path("list")
    public static Collection<ProductDto> getAll(@QueryParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                                @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
                                                @QueryParam("ids") @Nullable List<UUID> ids,
                                                @QueryParam("nums") @Nullable List<String> nums,
                                                @QueryParam("codes") @Nullable List<String> codes,
                                                @QueryParam("types") @Nullable List<ProductTypeDto> typeDtos,
                                                @QueryParam("categoryIds") @Nullable List<UUID> categoryIds,
                                                @QueryParam("parentIds") @Nullable List<UUID> parentIds) {
        // A null id list becomes an empty set, which filter treats as "no restriction". A
        // non-empty list becomes a Guid set so each product's id can be tested with a hash lookup.
        final Set<Guid> guids = ids == null ? Collections.emptySet() : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());
        // ProductTypeDto.valueOf maps each requested DTO type onto the persisted ProductType, so
        // the sets can be compared directly with Product.getType().
        final Set<ProductType> types = typeDtos == null ? Collections.emptySet() : typeDtos.stream().map(ProductTypeDto::valueOf).collect(Collectors.toSet());
        final Set<Guid> categoryGuids = categoryIds == null ? Collections.emptySet() : categoryIds.stream().map(TypeConversions::toGuid).collect(Collectors.toSet());
        final Set<Guid> parentGuids = parentIds == null ? Collections.emptySet() : parentIds.stream().map(TypeConversions::toGuid).collect(Collectors.toSet());

        // Every product known to EntityManager is scanned in memory; no query is issued per
        // filter. The revision test is strict, so revisionFrom=10 keeps revision 11 but drops
        // revision 10. The default of -1 lets every revision through. A product with no category
        // or parent yields null for that filter, so it survives only when that list was not given.
        return RestoServiceLocator.get(EntityManager.class).getAll(Product.class).stream()
                .filter(p -> p.getRevision() > revisionFrom)
                .filter(p -> includeDeleted || !p.isDeleted())
                .filter(p -> filter(guids, p.getId()))
                .filter(p -> filter(nums, p.getNum()))
                .filter(p -> filter(codes, p.getCode()))
                .filter(p -> filter(types, p.getType()))
                .filter(p -> filter(categoryGuids, p.getCategory() == null ? null : p.getCategory().getId()))
                .filter(p -> filter(parentGuids, p.getParent() == null ? null : p.getParent().getId()))
                .map(ProductDto::new).collect(Collectors.toList());
    }

    /**
     * возвращает все продукты.
     *
     * @param revisionFrom - ревизия с которой загружаются блюда
     */
    @POST
    @Path("list")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public static Collection<ProductDto> listAll(@FormParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                                 @FormParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
                                                 @FormParam("ids") @Nullable List<UUID> ids,
                                                 @FormParam("nums") @Nullable List<String> nums,
                                                 @FormParam("codes") @Nullable List<String> codes,
                                                 @FormParam("types") @Nullable List<ProductTypeDto> typeDtos,
                                                 @FormParam("categoryIds") @Nullable List<UUID> categoryIds,
                                                 @FormParam("parentIds") @Nullable List<UUID> parentIds) {
        // The form-encoded POST variant takes the same parameters in the request body and
        // delegates, so both verbs share one filtering path.
        return getAll(includeDeleted, revisionFrom, ids, nums, codes, typeDtos, categoryIds, parentIds);
    }

    // Returns true when no criterion was given (null or empty collection); otherwise it reports
    // membership. For example, objects=["A1"] with object "B2" gives false, while objects=[] gives
    // true for any value, including null.
    private static boolean filter(@Nullable Collection<?> objects, @Nullable Object object) {
        return objects == null || objects.isEmpty() || objects.contains(object);
    }

    /**
     * Создает продукт.
     */
    @POST
    @Path("save")
    public static ResultDto<ProductDto> saveProduct(@NotNull ProductDto dto,
                                               @QueryParam("generateFastCode") @DefaultValue("true") boolean generateFastCode,
                                               @QueryParam("generateNomenclatureCode") @DefaultValue("true") boolean generateNomenclatureCode) {
        // The image is looked up before the transaction starts. An unknown frontImageId makes
        // resolveImage throw, so the request fails before any product is built.
        final SavedImage frontImage = dto.getFrontImageId() == null ? null : HibernateSession.exec(() -> resolveImage(dto.getFrontImageId()));
        // Validation and creation run in a single transaction. Validation problems come back
        // inside ResultDto instead of being thrown, so in that case ProductsService.createProduct
        // is never reached.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndCreateProduct(dto, frontImage, generateFastCode, generateNomenclatureCode));
    }

    /**
     * Обновляет продукт.
     */
    @POST
    @Path("update")
    public static ResultDto<ProductDto> updateProduct(@NotNull ProductDto dto,
                                            @QueryParam("overrideFastCode") boolean overrideFastCode,
                                            @QueryParam("overrideNomenclatureCode") boolean overrideNomenclatureCode) {
        // Same image pre-resolution as on save. Unlike save, the override flags here have no
        // default value and are false when absent, so the DTO's own num and code are validated and
        // kept unless an override is requested.
        final SavedImage frontImage = dto.getFrontImageId() == null ? null :
                HibernateSession.exec(() -> resolveImage(dto.getFrontImageId()));
        // The explicit type witness only pins the generic result of callTransacted; the whole
        // update, including the deep-clone edit, happens inside this one transaction.
        return RestoServiceLocator.get(EntityManager.class).<ResultDto<ProductDto>>callTransacted(
                () -> validateAndUpdateProduct(dto, frontImage, overrideFastCode, overrideNomenclatureCode));
    }

    /**
     * Удаляет продукты.
     *
     * @param dto содержит id продуктов, которые надо удалить.
     */
    @POST
    @Path("delete")
    public static ResultDto<Collection<ProductDto>> deleteProducts(@NotNull IdListDto dto) {
        // Deletion runs transacted. validateAndDeleteProducts throws when none of the ids resolve
        // or when any product is already deleted.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndDeleteProducts(dto));
    }

    /**
     * Восстанавливает продукты.
     *
     * @param dto содержит id продуктов, которые надо восстановить.
     */
    @POST
    @Path("restore")
    public static ResultDto<Collection<ProductDto>> restoreProducts(@NotNull IdListDto dto,
                                                               @QueryParam("overrideNomenclatureCode") boolean overrideNomenclatureCode) {
        // With overrideNomenclatureCode, a product whose num now collides with another entity gets
        // a newly generated num instead of failing.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndRestoreProducts(dto, overrideNomenclatureCode));
    }

    /**
     * возвращает все группы продуктов.
     *
     * @param includeDeleted флаг удаленности
     * @param revisionFrom - ревизия с которой загружаются группы.
     * @return коллекция групп продуктов.
     */
    @GET
    @Path("group/list")
    public static Collection<ProductGroupDto> getAllProductGroups(
            @QueryParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
            @QueryParam("ids") @Nullable List<UUID> ids,
            @QueryParam("nums") @Nullable List<String> nums,
            @QueryParam("codes") @Nullable List<String> codes,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
            @QueryParam("parentIds") @Nullable List<UUID> parentIds) {
        // A null ids or parentIds list becomes an empty set, which means "no restriction" in
        // filter.
        final Set<Guid> guids = ids == null ? Collections.emptySet() : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());
        final Set<Guid> parentGuids = parentIds == null ? Collections.emptySet() : parentIds.stream().map(TypeConversions::toGuid).collect(Collectors.toSet());

        // Same in-memory filter chain as the product list, but without type and category criteria.
        // Groups whose parent is null pass the parent filter only when parentIds is empty.
        return RestoServiceLocator.get(EntityManager.class).getAll(ProductGroup.class).stream()
                .filter(p -> p.getRevision() > revisionFrom)
                .filter(p -> includeDeleted || !p.isDeleted())
                .filter(p -> filter(guids, p.getId()))
                .filter(p -> filter(nums, p.getNum()))
                .filter(p -> filter(codes, p.getCode()))
                .filter(p -> filter(parentGuids, p.getParent() == null ? null : p.getParent().getId()))
                .map(ProductGroupDto::new)
                .collect(Collectors.toList());
    }

    /**
     * возвращает все группы продуктов.
     *
     * @param includeDeleted флаг удаленности
     * @param revisionFrom   - ревизия с которой загружаются группы.
     * @return коллекция групп продуктов.
     */
    @POST
    @Path("group/list")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public static Collection<ProductGroupDto> listAllProductGroups(@FormParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                                                   @FormParam("ids") @Nullable List<UUID> ids,
                                                                   @FormParam("nums") @Nullable List<String> nums,
                                                                   @FormParam("codes") @Nullable List<String> codes,
                                                                   @FormParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
                                                                   @FormParam("parentIds") @Nullable List<UUID> parentIds) {
        // Form-encoded POST variant of the group list; note that revisionFrom comes after codes in
        // this parameter order.
        return getAllProductGroups(includeDeleted, ids, nums, codes, revisionFrom, parentIds);
    }

    /**
     * Сохраняет группу продуктов.
     *
     * @return сохраненная группа продуктов.
     */
    @POST
    @Path("group/save")
    public static ResultDto<ProductGroupDto> saveProductGroup(@NotNull ProductGroupDto dto,
                                            @QueryParam("generateFastCode") @DefaultValue("true") boolean generateFastCode,
                                            @QueryParam("generateNomenclatureCode") @DefaultValue("true") boolean generateNomenclatureCode) {
        // Resolves the front image in a separate Hibernate session before the write transaction,
        // so a missing image aborts before any group is built.
        final SavedImage frontImage = dto.getFrontImageId() == null ? null : HibernateSession.exec(
                () -> resolveImage(dto.getFrontImageId())
        );
        // Both generation flags default to true, so unless the caller sends false, the group's num
        // and fast code are produced by ProductsService rather than taken from the DTO.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndCreateProductGroup(dto, frontImage, generateFastCode, generateNomenclatureCode));
    }

    /**
     * Обновляет группу продуктов.
     */
    @POST
    @Path("group/update")
    public static ResultDto<ProductGroupDto> updateProductGroup(@NotNull ProductGroupDto dto,
                                            @QueryParam("overrideFastCode") boolean overrideFastCode,
                                            @QueryParam("overrideNomenclatureCode") boolean overrideNomenclatureCode) {
        // Same image pre-resolution as group save; an image id that does not exist raises
        // DisplayableApiException here.
        final SavedImage frontImage = dto.getFrontImageId() == null ?
                null :
                HibernateSession.exec(() -> resolveImage(dto.getFrontImageId()));

        // The override flags are false when absent, so by default the supplied num and code are
        // validated against existing entities and then copied.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndUpdateProductGroup(dto, frontImage, overrideFastCode, overrideNomenclatureCode));
    }

    /**
     * Удаляет группы и продукты
     *
     * @param productsAndGroups содержит id продуктов и групп
     */
    @POST
    @Path("group/delete")
    public static ResultDto<ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>>> deleteProductGroups(
            @NotNull ProductsAndGroupsDto<IdListDto, IdListDto> productsAndGroups) {
        // Products and groups are deleted together in one transaction. Either list may be null,
        // but every descendant of a requested group must appear in the request.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndDeleteProductGroups(productsAndGroups.getProducts(), productsAndGroups.getProductGroups()));
    }

    /**
     * Восстанавливает группы и продукты
     *
     * @param productsAndGroups содержит id продуктов и групп
     */
    @POST
    @Path("group/restore")
    public static ResultDto<ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>>> restoreProductGroups(
            @NotNull ProductsAndGroupsDto<IdListDto, IdListDto> productsAndGroups,
            @QueryParam("overrideNomenclatureCode") boolean overrideNomenclatureCode) {
        // Restores the requested products and groups in one transaction. Every deleted group
        // listed by the entities' getProductGroupTree must also be in the group list.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndRestoreProductGroups(productsAndGroups.getProducts(), productsAndGroups.getProductGroups(), overrideNomenclatureCode));
    }

    /**
     * Возвращает коллекцию категорий продуктов.
     *
     * @param includeDeleted флаг удаленности
     * @return коллекцию категорий продуктов.
     */
    @GET
    @Path("category/list")
    public static Collection<ProductCategoryDto> getProductCategories(@QueryParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                                                      @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
                                                                      @QueryParam("ids") @Nullable List<UUID> ids) {
        // Only the ids filter is offered for categories; a null list is treated as no restriction.
        final Set<Guid> guids = ids == null ? Collections.emptySet() : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());

        // Categories have no num, code or parent, so only revision, deletion state and id are
        // checked.
        return RestoServiceLocator.get(EntityManager.class).getAll(ProductCategory.class).stream()
                .filter(p -> p.getRevision() > revisionFrom)
                .filter(p -> includeDeleted || !p.isDeleted())
                .filter(p -> filter(guids, p.getId()))
                .map(ProductCategoryDto::new)
                .collect(Collectors.toList());
    }

    /**
     * Возвращает коллекцию категорий продуктов
     *
     * @param includeDeleted флаг удаленности
     * @return коллекцию категорий продуктов.
     */
    @POST
    @Path("category/list")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public static Collection<ProductCategoryDto> listProductCategories(@FormParam("includeDeleted") @DefaultValue("false") boolean includeDeleted,
                                                                       @FormParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
                                                                       @FormParam("ids") @Nullable List<UUID> ids) {
        // Form-encoded POST variant that delegates to the GET implementation.
        return getProductCategories(includeDeleted, revisionFrom, ids);
    }

    /**
     * Импортирует категорию продуктов.
     *
     * @param category категория продуктов для импорта.
     * @return импортированная категория продуктов.
     */
    @POST
    @Path("category/save")
    public static ResultDto<ProductCategoryDto> importProductCategory(@NotNull ProductCategoryDto category) {
        // Only the name of the DTO is used; any id in the request is ignored by
        // validateAndCreateProductCategory.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndCreateProductCategory(category));
    }

    /**
     * Сохраняет категорию продуктов.
     *
     * @param category категория продуктов для сохранения.
     */
    @POST
    @Path("category/update")
    public static ResultDto<ProductCategoryDto> updateProductCategory(@NotNull ProductCategoryDto category) {
        // A missing id or a blank name throws. A deleted category produces a returned error
        // instead.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndUpdateProductCategory(category));
    }

    /**
     * Восстанавливает категорию продуктов.
     *
     * @param dto id категории продуктов для восстановления.
     * @return восстановленная категория продуктов.
     */
    @POST
    @Path("category/restore")
    public static ResultDto<ProductCategoryDto> restoreProductCategory(@NotNull IdDto dto) {
        // Throws when the id is absent or when the category is not currently deleted.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndRestoreProductCategory(dto.getId()));
    }

    /**
     * Удаляет категорию продуктов.
     *
     * @param dto id категории продуктов для удаления.
     * @return удаленная категория продуктов.
     */
    @POST
    @Path("category/delete")
    public static ResultDto<ProductCategoryDto> deleteProductCategory(@NotNull IdDto dto) {
        // Throws when the id is absent or when the category is already deleted.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> validateAndDeleteProductCategory(dto.getId()));
    }

    // Loads a SavedImage by id and converts a missing row into DisplayableApiException naming the
    // id. This guarantees that callers get either a real image or a failed request. Callers run it
    // inside HibernateSession.exec because it uses HibernateUtil directly.
    @NotNull
    private static SavedImage resolveImage(@NotNull UUID imageId) {
        final SavedImage image = HibernateUtil.getById(SavedImage.class, Guid.fromUUID(imageId));
        if (image == null) {
            throw new DisplayableApiException(format("SavedImage entity with id '%s' not found", imageId));
        }
        return image;
    }

    // Creation path for products. Passing null as the copy makes createOrUpdateProduct build a new
    // Product with a fresh Guid. The generate flags are fed into the override parameters, so
    // "generate" here means the same as "override" on update.
    private static ResultDto<ProductDto> validateAndCreateProduct(@NotNull ProductDto dto,
                                              @Nullable SavedImage frontImage,
                                              boolean generateFastCode,
                                              boolean generateNomenclatureCode) {
        List<ErrorDto> errors = Lists.newArrayList();
        // Everything is validated and applied to the new, unsaved Product in one pass, and every
        // recoverable problem lands in errors.
        Product productToCreate = createOrUpdateProduct(dto, null, frontImage, generateFastCode, generateNomenclatureCode, errors);
        ResultDto<ProductDto> result;
        if (errors.isEmpty()) {
            // Only an error-free entity reaches ProductsService. The response is built from the
            // returned Product, not from productToCreate.
            Product product = ProductsService.createProduct(ByValue.wrap(productToCreate), false, false);
            result = new ResultDto<>(new ProductDto(product));
        } else {
            // On failure, the request DTO itself is echoed back together with the collected
            // errors.
            result = new ResultDto<>(errors, dto);
        }

        return result;
    }

    private static ResultDto<ProductDto> validateAndUpdateProduct(@NotNull ProductDto dto,
                                              @Nullable SavedImage frontImage,
                                              boolean overrideFastCode,
                                              boolean overrideNomenclatureCode) {
        List<ErrorDto> errors = Lists.newArrayList();
        // Resolves the stored product by the DTO id. The cached instance is never edited here; all
        // changes go to the clone made next.
        Product original = EntityResolverHelper.resolveCachedEntity(Product.class, dto.getId());

        // Working on a deep clone means that a request rejected with errors leaves the cached
        // original untouched.
        Product copy = EntityUtil.deepClone(original);

        // The override flags reuse the create-path parameters. When true, the num or code in the
        // DTO is replaced with a generated one.
        Product productToUpdate = createOrUpdateProduct(dto, copy, frontImage, overrideFastCode, overrideNomenclatureCode, errors);
        ResultDto<ProductDto> result;
        if (errors.isEmpty()) {
            // ByValue.wrap passes the edited clone to ProductsService, and the returned instance
            // is the one reported back.
            Product updated = ProductsService.updateProduct(ByValue.wrap(productToUpdate), false, false);
            // Position is already copied onto the clone by validateAndUpdateProductTreeEntity.
            // Here it is applied again to the persisted instance, but only when the DTO carries
            // one.
            if (dto.getPosition() != null) {
                updated.setPosition(dto.getPosition());
            }
            result = new ResultDto<>(new ProductDto(updated));
        } else {
            result = new ResultDto<>(errors, dto);
        }

        return result;

    }

    // Deletes a flat list of products without any group-cascade checks. It fails as a whole if
    // nothing resolves or if any item is already deleted.
    private static ResultDto<Collection<ProductDto>> validateAndDeleteProducts(@NotNull IdListDto dto) {
        // Items with a null id are dropped before resolution.
        Collection<Product> productsToDelete = findProductTreeEntity(Product.class, dto);

        // An empty resolution result, for example a request whose items all lack ids, is treated
        // as fatal rather than as an empty success.
        if (productsToDelete.isEmpty()) {
            throw new DisplayableApiException("Products not found.");
        }
        // All-or-nothing: a single already-deleted product makes the whole request throw, and the
        // message lists the offending ids.
        checkEntitiesNotDeleted(productsToDelete, "Could not delete already deleted products");

        // A nested transaction inside the outer callTransacted performs the actual deletion.
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> ProductsService.deleteProducts(Lists.newArrayList(productsToDelete)));

        // The ids are resolved again after deletion so that the response reflects the state
        // ProductsService stored, not the pre-delete instances.
        Collection<ProductDto> deleted = findProductTreeEntity(Product.class, dto).stream()
                .map(ProductDto::new)
                .collect(Collectors.toList());
        ResultDto<Collection<ProductDto>> result = new ResultDto<>(deleted);

        return result;
    }

    // Restores products only. It shares validation and undelete logic with the group-restore path
    // by passing an empty group list.
    private static ResultDto<Collection<ProductDto>> validateAndRestoreProducts(@NotNull IdListDto dto,
                                                             boolean overrideNomenclatureCode) {
        List<Product> productsToRestore = findProductTreeEntity(Product.class, dto);
        if (productsToRestore.isEmpty()) {
            throw new DisplayableApiException("Products not found.");
        }

        // With no groups in the request, any product whose getProductGroupTree contains a deleted
        // group makes validation throw.
        List<ErrorDto> errors = validateBeforeRestoreProductsAndProductGroups(productsToRestore, Collections.emptyList(), overrideNomenclatureCode);
        // At this point errors can only be duplicate-num entries, and they appear only when
        // overrideNomenclatureCode is false.
        if (errors.isEmpty()) {
            ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>> result = restoreProductsAndProductGroups(productsToRestore, Collections.emptyList(), overrideNomenclatureCode);
            return new ResultDto<>(result.getProducts());
        } else {
            // There is no single request DTO to echo on this path, so the data part of the result
            // is null.
            return new ResultDto<>(errors, null);
        }
    }

    // Name, type and main unit are treated as fatal. They are thrown instead of collected, so
    // later code in createOrUpdateProduct can rely on them being present. A name made only of
    // spaces counts as missing.
    private static void mainFieldsRequireNotNull(@NotNull ProductDto dto) {
        final String name = dto.getName();
        if (StringUtils.isBlank(name)) {
            throw new DisplayableApiException("Product name is not specified or consist of whitespaces.");
        }

        if (dto.getType() == null) {
            throw new DisplayableApiException("Product type is not specified.");
        }

        if (dto.getMainUnit() == null) {
            throw new DisplayableApiException("Main unit is not specified.");
        }
    }

    // Applies a ProductDto to either a new Product (productCopy null) or a deep clone of an
    // existing one, and returns the edited entity. Fatal problems throw. Everything else adds an
    // ErrorDto and usually leaves the affected field unchanged. The steps run in a fixed order:
    // type and name, shared tree-entity fields, unit, cooking place and menu sections, prices and
    // weights, containers, loss percents, allergens, purchase price, outer code, and last the
    // barcodes. The barcode step depends on both the rebuilt container list and the container
    // snapshot taken before it.
    private static Product createOrUpdateProduct(@NotNull ProductDto dto,
                                         @Nullable Product productCopy,
                                         @Nullable SavedImage frontImage,
                                         boolean overrideFastCode,
                                         boolean overrideNomenclatureCode,
                                         @NotNull Collection<ErrorDto> errors) {
        mainFieldsRequireNotNull(dto);
        // OUTER is rejected both as the requested type and as the stored type of the product being
        // updated, so no product can move into or out of OUTER through this API.
        if (dto.getType() == ProductTypeDto.OUTER || productCopy != null && productCopy.getType() == ProductType.OUTER) {
            throw new DisplayableApiException("Operations with supplier product not supported");
        }

        //mainUnit
        MeasureUnit mainUnit = EntityResolverHelper.resolveCachedEntity(MeasureUnit.class, dto.getMainUnit());

        if (productCopy == null) {
            dto.setId(null); // id из запроса при создании не используется
            // A new product takes its type, name and main unit from the constructor. The unit is
            // checked for deletion only further down, after the shared fields are applied.
            productCopy = new Product(Guid.next(),
                    ProductTypeDto.valueOf(dto.getType()),
                    dto.getName(),
                    mainUnit,
                    "");
        } else {
            // On update, an illegal type change adds WRONG_NOMENCLATURE_TYPE and keeps the old
            // type, while the name is still replaced.
            updateProductType(dto, productCopy, errors);
            productCopy.setNameLocal(dto.getName());
        }

        // Fills the fields shared with groups. That helper stops at its first error among
        // accounting category, num, code and parent. The product-specific checks below still run
        // and can add more errors to the same list.
        validateAndUpdateProductTreeEntity(dto, productCopy, frontImage, overrideFastCode, overrideNomenclatureCode, errors);
        //measure unit
        if (mainUnit.isDeleted()) {
            // A deleted main unit is reported by id, and the copy keeps whatever unit it already
            // had.
            errors.add(new ErrorDto(Guid.formatUUID(mainUnit.getId()), MEASURE_UNIT_DELETED));
        } else {
            productCopy.setMainUnit(mainUnit);
        }

        //cooking place
        if (dto.isDefaultIncludedInMenu() && dto.getPlaceType() == null) {
            // A product that is included in the menu by default must name a cooking place type.
            // When it does not, neither placeType nor the inclusion flag is copied.
            errors.add(new ErrorDto("placeType", COOKING_PLACE_EMPTY_FOR_SALE_DISH));
        } else {
            // A null placeType is valid for products not included in the menu and clears any
            // existing place type.
            CookingPlaceType placeType = dto.getPlaceType() == null ? null : EntityResolverHelper.resolveCachedEntity(CookingPlaceType.class, dto.getPlaceType());
            if (placeType != null && placeType.isDeleted()) {
                errors.add(new ErrorDto(Guid.formatUUID(placeType.getId()), COOKING_PLACE_DELETED));
            } else {
                productCopy.setPlaceType(placeType);
            }

            // The inclusion flag is copied even when the place type was rejected as deleted; the
            // error alone blocks saving.
            productCopy.setDefaultIncludedInMenu(dto.isDefaultIncludedInMenu());
        }

        //excluded sections
        Set<RestaurantSection> sections = dto.getExcludedSections() == null ? null : dto.getExcludedSections().stream()
                .map(uuid -> EntityResolverHelper.resolveCachedEntity(RestaurantSection.class, uuid))
                .collect(Collectors.toSet());

        // Only a null set counts as "no excluded sections". A product not included by default that
        // sends even an empty set gets NOT_INCLUDED_IN_MENU_WITH_EXCLUDED_SECTIONS.
        if (!dto.isDefaultIncludedInMenu() && sections != null) {
            errors.add(new ErrorDto("isDefaultIncludedInMenu", NOT_INCLUDED_IN_MENU_WITH_EXCLUDED_SECTIONS));
        }

        List<ErrorDto> sectionErrors = Lists.newArrayList();
        if (sections != null) {
            // Collects the ids of every deleted section, so one ErrorDto is produced per deleted
            // section rather than a single error.
            Set<String> deleted = sections.stream()
                    .filter(PersistedEntity::isDeleted)
                    .map(rs -> Guid.formatUUID(rs.getId()))
                    .collect(Collectors.toSet());

            if (!deleted.isEmpty()) {
                sectionErrors = deleted.stream()
                        .map(id -> new ErrorDto(id, RESTAURANT_SECTION_DELETED))
                        .collect(Collectors.toList());
            }
        }

        // Sections are applied only when none is deleted. A null set clears the exclusions on the
        // copy.
        if (sectionErrors.isEmpty()) {
            productCopy.setExcludedSections(sections);
        } else {
            errors.addAll(sectionErrors);
        }

        productCopy.setDefaultSalePrice(guardNulls(dto.getDefaultSalePrice()));
        productCopy.setUnitCapacity(guardNulls(dto.getUnitCapacity()));

        productCopy.setNotInStoreMovement(dto.isNotInStoreMovement());

        // When the unit is a main unit, the unit weight must equal 1 by areEqual. For example,
        // unitWeight 0.5 on such a unit adds WRONG_UNIT_WEIGHT and leaves the copy's previous
        // weight. For other units any value is copied.
        if (mainUnit.isMainUnit() && !areEqual(BigDecimal.ONE, dto.getUnitWeight())) {
            errors.add(new ErrorDto("Only \"1\" is allowed for current measure unit.", WRONG_UNIT_WEIGHT));
        } else {
            productCopy.setUnitWeight(dto.getUnitWeight());
        }
        // A null Boolean means "not sent", so the existing value is left as it is.
        if (dto.isUseBalanceForSell() != null) {
            productCopy.setUseBalanceForSell(dto.isUseBalanceForSell());
        }

        // Snapshot of the containers keyed by id, taken before createOrUpdateContainers replaces
        // the list. The barcode step uses it to recognise containers that the request dropped.
        Map<Guid, Container> existingContainers = new HashMap<>();
        for (Container container : productCopy.getContainers()) {
            existingContainers.put(container.getId(), container);
        }
        // Контейнеры
        createOrUpdateContainers(dto, productCopy, errors);
        // Проценты списания
        if (HUNDRED.compareTo(dto.getColdLossPercent()) < 0) {
            // The bound is inclusive: 100 is accepted and 100.01 is rejected, and the stored value
            // keeps its previous setting.
            errors.add(new ErrorDto("Cold loss percent is greater then 100.", LOSS_PERCENT_TOO_BIG));
        } else {
            productCopy.setColdLossPercent(Decimal.valueOf(dto.getColdLossPercent()));
        }

        // Same inclusive limit of 100 as for the cold loss percent, checked independently, so both
        // errors can appear in one response.
        if (HUNDRED.compareTo(dto.getHotLossPercent()) < 0) {
            errors.add(new ErrorDto("Hot loss percent is greater then 100.", LOSS_PERCENT_TOO_BIG));
        } else {
            productCopy.setHotLossPercent(Decimal.valueOf(dto.getHotLossPercent()));
        }
        // Allergen group ids are resolved one by one; a null list stores null on the product.
        productCopy.setAllergenGroups(getAllergenGroups(dto.getAllergenGroups()));
        // Absence leaves the current price unchanged. A present value must satisfy 0 <= price <
        // MAX_LIMIT_OF_ESTIMATED_PURCHASE_PRICE before it is stored.
        if (dto.getEstimatedPurchasePrice() != null) {
            if (dto.getEstimatedPurchasePrice().signum() >= 0 &&
                dto.getEstimatedPurchasePrice().compareTo(MAX_LIMIT_OF_ESTIMATED_PURCHASE_PRICE) < 0) {
                productCopy.setEstimatedPurchasePrice(dto.getEstimatedPurchasePrice());
            } else {
                errors.add(new ErrorDto("Estimated purchase price is out of limits.", ESTIMATED_PURCHASE_PRICE_OUT_OF_LIMITS));
            }
        }
        if (dto.getCanSetOpenPrice() != null) {
            productCopy.setCanSetOpenPrice(dto.getCanSetOpenPrice());
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Three cases: null clears the code; a value equal to Guid.EMPTY.toUUID() leaves the
        // current code untouched; any other value is parsed and looked up through EntityManager.
        if (dto.getOuterEconomicActivityNomenclatureCode() == null) {
            productCopy.setOuterEconomicActivityNomenclatureCode(null);
        } else if (!Guid.EMPTY.toUUID().equals(dto.getOuterEconomicActivityNomenclatureCode())){
            OuterEconomicActivityNomenclatureCode outerEanCode = em.get(
                    OuterEconomicActivityNomenclatureCode.class,
                    Guid.parseUUID(dto.getOuterEconomicActivityNomenclatureCode())
            );
            // A lookup that finds nothing is reported as a wrong code, and a deleted code as
            // deleted. In both cases the product keeps its previous code.
            if (outerEanCode != null) {
                if (outerEanCode.isDeleted()) {
                    errors.add(new ErrorDto(
                            "Outer economic activity nomenclature code is deleted.",
                            OUTER_ECONOMIC_ACTIVITY_NOMENCLATURE_CODE_DELETED
                    ));
                } else {
                    productCopy.setOuterEconomicActivityNomenclatureCode(outerEanCode);
                }
            } else {
                errors.add(new ErrorDto(
                        "Wrong outer economic activity nomenclature code.",
                        WRONG_OUTER_ECONOMIC_ACTIVITY_NOMENCLATURE_CODE
                ));
            }
        }

        // Barcodes run last because they refer to containers in the freshly rebuilt list and, as a
        // fallback, to the snapshot.
        createOrUpdateBarcodes(dto, productCopy, existingContainers, errors);

        return productCopy;
    }

    // Resolves each allergen group id through the entity cache into a set. Null input gives null,
    // and duplicate ids collapse into one entry.
    @Nullable
    private static Set<AllergenGroup> getAllergenGroups(@Nullable Collection<UUID> allergenGroupIds) {
        return allergenGroupIds == null
                ? null
                : allergenGroupIds.stream()
                .map(id -> EntityResolverHelper.resolveCachedEntity(AllergenGroup.class, id))
                .collect(Collectors.toSet());
    }

    // Rebuilds the product's container list from the DTO. Any container not sent again is removed
    // from the list. Each ContainerDto is validated on its own, and a container is added only when
    // it passes and its num is not already used in this request.
    private static void createOrUpdateContainers(@NotNull ProductDto dto,
                                                 @NotNull Product productToUpdate,
                                                 @NotNull Collection<ErrorDto> errors) {
        // Built from the containers before the list is cleared. Guava's uniqueIndex throws if two
        // existing containers share an id.
        Map<Guid, Container> oldContainers = Maps.uniqueIndex(productToUpdate.getContainers(), Entity::getId);
        Set<String> nums = new HashSet<>();
        // The list is emptied first, so the result contains only containers from this request, in
        // request order.
        productToUpdate.setContainers(new ArrayList<>());
        for (ContainerDto containerDto : dto.getContainers()) {
            List<ErrorDto> containerErrors = validateContainer(containerDto, oldContainers);
            if (containerErrors.isEmpty()) {
                // Контейнеры с одинаковыми номерами нельзя сохранять
                if (nums.contains(containerDto.getNum())) {
                    // When two containers share a num, the first is kept and the second is
                    // reported with the product name. For example, nums "1","2","1" keep the first
                    // two.
                    errors.add(new ErrorDto(dto.getName(), DUPLICATE_CONTAINER_NUM));
                } else {
                    nums.add(containerDto.getNum());
                    productToUpdate.addContainer(createContainer(containerDto));
                }
            } else {
                // All of a container's validation errors are reported, and that container is left
                // out of the rebuilt list.
                errors.addAll(containerErrors);
            }
        }
    }

    // Returns every rule that a single container breaks, without stopping at the first. Existence
    // of a supplied id is checked against the product's containers from before the rebuild.
    private static List<ErrorDto> validateContainer(@NotNull ContainerDto dto,
                                                    @NotNull Map<Guid, Container> oldContainers) {
        List<ErrorDto> result = new ArrayList<>();

        // New containers come without an id. A supplied id must match one of the product's current
        // containers, so ids cannot be invented or taken from another product.
        if (dto.getId() != null) {
            Guid id = Guid.fromUUID(dto.getId());
            if (!oldContainers.containsKey(id)) {
                result.add(new ErrorDto(dto.getId().toString(), CONTAINER_NOT_FOUND));
            }
        }
        if (dto.getName().isEmpty()) {
            result.add(new ErrorDto("", NAME_NOT_SPECIFIED));
        }
        if (dto.getNum().isEmpty()) {
            result.add(new ErrorDto(dto.getName(), CONTAINER_NUM_IS_NOT_SPECIFIED));
        }
        // Count must be strictly positive; zero and negative counts both report
        // CONTAINER_COUNT_IS_NOT_SPECIFIED.
        if (dto.getCount().signum() <= 0) {
            result.add(new ErrorDto(dto.getName(), CONTAINER_COUNT_IS_NOT_SPECIFIED));
        }
        // The range rules apply only when min or max is non-zero; both zero means no range. For
        // example, min 0.5, max 2, count 1 passes. With count 3 the count is out of range. With
        // min 0 and max 2, the min weight counts as not specified.
        if ((dto.getMaxContainerWeight().signum() != 0) || (dto.getMinContainerWeight().signum() != 0)) {
            if (dto.getMaxContainerWeight().signum() <= 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_MAX_WEIGHT_IS_NOT_SPECIFIED));
            }
            if (dto.getMinContainerWeight().signum() <= 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_MIN_WEIGHT_IS_NOT_SPECIFIED));
            }
            if (dto.getMinContainerWeight().compareTo(dto.getMaxContainerWeight()) > 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_MIN_WEIGHT_IS_GREATER_THEN_MAX_WEIGHT));
            }
            if (dto.getMinContainerWeight().compareTo(dto.getCount()) > 0 ||
                    dto.getMaxContainerWeight().compareTo(dto.getCount()) < 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_COUNT_IS_OUT_OF_RANGE));
            }
        }
        // Tare rules apply only when either weight is non-zero. Container weight may be zero but
        // not negative, and full weight must be positive and at least the container weight. For
        // example, 0.2 with 1.2 passes; 1.5 with 1.2 fails.
        if ((dto.getContainerWeight().signum() != 0) || dto.getFullContainerWeight().signum() != 0) {
            if (dto.getContainerWeight().signum() < 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_WEIGHT_IS_NEGATIVE));
            }
            if (dto.getFullContainerWeight().signum() <= 0) {
                result.add(new ErrorDto(dto.getName(), FULL_CONTAINER_WEIGHT_IS_NOT_SPECIFIED));
            }
            if (dto.getContainerWeight().compareTo(dto.getFullContainerWeight()) > 0) {
                result.add(new ErrorDto(dto.getName(), CONTAINER_WEIGHT_IS_GREATER_THEN_FULL_CONTAINER_WEIGHT));
            }
        }
        return result;
    }

    // Builds a Container entity from an already validated DTO. A supplied id is kept, so an edited
    // container keeps its identity; a new one gets Guid.next().
    private static Container createContainer(ContainerDto dto) {
        Container result = new Container(
                dto.getId() == null ? Guid.next() : Guid.fromUUID(dto.getId()),
                dto.getNum(),
                dto.getName(),
                dto.getCount(),
                dto.getContainerWeight(),
                dto.getFullContainerWeight());
        result.setMinContainerWeight(dto.getMinContainerWeight());
        result.setMaxContainerWeight(dto.getMaxContainerWeight());
        result.setUseInFront(dto.isUseInFront());
        // The deleted flag is taken from the DTO. A container can therefore stay in the list as
        // deleted, and the barcode step later drops its barcodes.
        result.setDeleted(dto.isDeleted());
        return result;
    }

    // Produces the product's final barcode map. When the DTO sends barcodes, they replace the
    // existing map after each barcode is grouped by container and checked for emptiness, for a
    // missing or deleted container, and for repeats inside the request. Then, in every case,
    // barcodes tied to containers that are gone or deleted are filtered out. The remaining
    // barcodes are checked against all other products, and the filtered map is stored even if
    // errors were added.
    private static void createOrUpdateBarcodes(@NotNull ProductDto dto,
                                               @NotNull Product productCopy,
                                               @NotNull Map<Guid, Container> existingContainers,
                                               @NotNull Collection<ErrorDto> errors){
        // Пользователь может не заполнять поле List Barcodes ContainerDto, тогда мы не должны удалить существующие коды
        if (dto.getBarcodes() != null) {
            // Keyed by container, with null for barcodes not tied to any container. Used to detect
            // a barcode repeated anywhere in the request.
            Map<Container, Collection<String>> barcodesToCheck = new HashMap<>();
            for (BarcodeContainerDto barcodeDto : dto.getBarcodes()) {
                // An empty or null barcode is reported, but processing of that entry continues;
                // the error alone prevents saving.
                if (barcodeDto.getBarcode() == null || barcodeDto.getBarcode().isEmpty()){
                    errors.add(new ErrorDto("Barcode should not be empty", BARCODE_NOT_SPECIFIED));
                }
                Container container = null;
                if (barcodeDto.getContainerId() != null) {
                    // Пытаемся найти в уже сохраненных в новом состоянии контейнерах под удаление или изменение
                    container = productCopy.getContainerById(Guid.fromUUID(barcodeDto.getContainerId()));
                    // Возможно, контейнер уже удален или отсутствует
                    if ((container == null)) {
                        // Просто ищем в исходных контейнерах
                        container = existingContainers.get(Guid.fromUUID(barcodeDto.getContainerId()));
                    }
                    // Ссылаться на удаленный контейнер нельзя
                    if (container == null || container.isDeleted()) {
                        // The barcode is still grouped under the unresolved or deleted container.
                        // The error blocks the save, and the later filter drops such entries.
                        errors.add(new ErrorDto("Container is not found or deleted.", CONTAINER_NOT_FOUND));
                    }
                }
                // Один и тот же код не может встречаться дважды
                if (barcodesToCheck.values().stream().anyMatch(e -> e.contains(barcodeDto.getBarcode()))) {
                    // Repeats are checked across all containers. For example, "abc" without a
                    // container and "abc" for container C produce this error once, and only the
                    // first occurrence is kept.
                    errors.add(new ErrorDto("There should not be two containers with the same codes.",
                            DUPLICATE_CONTAINER_NUM));
                } else {
                    // Добавляем код
                    barcodesToCheck.computeIfAbsent(container, k -> new HashSet<>()).add(barcodeDto.getBarcode());
                }
            }

            // Подготавливаем коды для сохранения
            Map<String, BarcodeContainer> barcodesUpdated = new HashMap<>();
            for (Map.Entry<Container, Collection<String>> entry : barcodesToCheck.entrySet()) {
                // Добавляем ссылку на уже сохраненный контейнер
                for (String barcode : entry.getValue()) {
                    // Each barcode maps to exactly one BarcodeContainer; the containsKey guard
                    // keeps the first one met.
                    if (!barcodesUpdated.containsKey(barcode)) {
                        // A null key produces a product-level barcode; otherwise the barcode is
                        // bound to that container.
                        BarcodeContainer barcodeContainer = entry.getKey() == null ?
                                new BarcodeContainer(barcode) : new BarcodeContainer(barcode, entry.getKey());
                        barcodesUpdated.put(barcode, barcodeContainer);
                    }
                }
            }
            // Сохраняем коды в сущности
            productCopy.setBarcodes(barcodesUpdated);
        }

        // Отбрасываем коды, связанные с удаленными контейнерами
        Map<String, BarcodeContainer> barcodesToCheckContainer = productCopy.getBarcodes();
        // Runs even when the DTO sent no barcodes. In that case the product's existing barcodes
        // are filtered too, so barcodes of containers removed or deleted in this request
        // disappear.
        Map<String, BarcodeContainer> barcodesChecked = new HashMap<>();
        // Index of the rebuilt container list by id, used first when deciding whether a barcode's
        // container is still active.
        List<Container> containers = productCopy.getContainers();
        Map<Guid, Container> updatedContainers = new HashMap<>();
        if (!containers.isEmpty()) {
            for (Container container : containers) {
                updatedContainers.put(container.getId(), container);
            }
        }

        if (barcodesToCheckContainer != null) {
            for (Map.Entry<String, BarcodeContainer> barcodeEntry : barcodesToCheckContainer.entrySet()) {
                BarcodeContainer barcodeContainer = barcodeEntry.getValue();
                Container container = barcodeContainer.getContainer();
                // Код без контейнера сохраняется всегда
                if (container == null) {
                    barcodesChecked.put(barcodeEntry.getKey(), barcodeContainer);
                    continue;
                }
                // если контейнер сущность, то исключаем удаленные, возможно, сейчас их восстанавливают
                Container updatedContainer = updatedContainers.get(container.getId());
                // Fallback for containers that the request left out of the rebuilt list.
                Container existingContainer = existingContainers.get(container.getId());

                // A barcode is kept when its container is in the new list and not deleted, or is
                // absent from the new list but was active before. For example, container C sent
                // with deleted=true loses its barcodes, while C not resent but previously active
                // keeps them.
                if (((updatedContainer != null) && !updatedContainer.isDeleted())
                        || ((updatedContainer == null) && (existingContainer != null) && !existingContainer.isDeleted())) {

                    barcodesChecked.put(barcodeEntry.getKey(), barcodeContainer);
                }
            }
        }
        // Проверяем, что коды не заняты другими продуктами
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Every product is loaded to build the set of barcodes owned by others. The current
        // product is skipped by comparing with dto.getId(); on create that id was set to null, so
        // every product counts.
        Collection<Product> products = entityManager.getAll(Product.class);
        Collection<String> allBarcodes = new HashSet<>();
        for (Product product : products) {
            if (product.getBarcodes() != null && !product.getId().toUUID().equals(dto.getId())) {
                allBarcodes.addAll(product.getBarcodes().keySet());
            }
        }
        for (String barcodeChecked : barcodesChecked.keySet()) {
            if (allBarcodes.contains(barcodeChecked)) {
                // Each barcode already owned by another product adds its own error naming the
                // barcode.
                errors.add(new ErrorDto("Barcode already exists: " + barcodeChecked, DUPLICATE_CONTAINER_NUM));
            }
        }
        // The filtered map is stored even when collisions were found; the errors prevent
        // ProductsService from saving it.
        productCopy.setBarcodes(barcodesChecked);
    }

    // Creation path for groups. Null as the existing group makes createOrUpdateProductGroup
    // construct a new one, and the generate flags feed its override parameters.
    private static ResultDto<ProductGroupDto> validateAndCreateProductGroup(@NotNull ProductGroupDto dto,
                                                                         @Nullable SavedImage frontImage,
                                                                         boolean generateFastCode,
                                                                         boolean generateNomenclatureCode) {
        List<ErrorDto> errors = Lists.newArrayList();
        ProductGroup productGroup = createOrUpdateProductGroup(dto, null, frontImage, generateFastCode, generateNomenclatureCode, errors);
        if (errors.isEmpty()) {
            // Persists only when validation added no errors, and reports the instance returned by
            // ProductsService.
            ProductGroup newProductGroup = ProductsService.createProductGroup(ByValue.wrap(productGroup));
            return new ResultDto<>(new ProductGroupDto(newProductGroup));

        }
        return new ResultDto<>(errors, dto);
    }

    // Update path for groups. It mirrors product update: resolve the cached group, deep-clone it,
    // edit the clone, and persist only when there are no errors.
    private static ResultDto<ProductGroupDto> validateAndUpdateProductGroup(@NotNull ProductGroupDto dto,
                                                                         @Nullable SavedImage frontImage,
                                                                         boolean overrideFastCode,
                                                                         boolean overrideNomenclatureCode) {
        List<ErrorDto> errors = Lists.newArrayList();
        ProductGroup original = EntityResolverHelper.resolveCachedEntity(ProductGroup.class, dto.getId());

        // The clone isolates the edit, so a rejected request leaves the cached group unchanged.
        ProductGroup copy = EntityUtil.deepClone(original);
        ProductGroup productGroup = createOrUpdateProductGroup(dto, copy, frontImage, overrideFastCode, overrideNomenclatureCode, errors);
        if (errors.isEmpty()) {
            ProductGroup newProductGroup = ProductsService.updateProductGroup(ByValue.wrap(productGroup));
            // Position is set again on the persisted instance only when the DTO carries one.
            if (dto.getPosition() != null) {
                newProductGroup.setPosition(dto.getPosition());
            }
            return new ResultDto<>(new ProductGroupDto(newProductGroup));
        } else {
            return new ResultDto<>(errors, dto);
        }
    }

    // A blank name is fatal. Otherwise the shared tree-entity fields and the visibility filter are
    // applied to a new or cloned group, and recoverable problems go into errors.
    private static ProductGroup createOrUpdateProductGroup(@NotNull ProductGroupDto dto,
                                                           @Nullable ProductGroup productGroup,
                                                           @Nullable SavedImage frontImage,
                                                           boolean overrideFastCode,
                                                           boolean overrideNomenclatureCode,
                                                           @NotNull Collection<ErrorDto> errors) {
        final String name = dto.getName();
        if (StringUtils.isBlank(name)) {
            throw new DisplayableApiException("ProductGroup name is not specified or consist of whitespaces");
        }

        if (productGroup == null) {
            // The other constructor arguments are left null or false here; every other field is
            // filled by the shared helper below.
            productGroup = new ProductGroup(null, name, null, false);
        } else {
            productGroup.setNameLocal(name);
        }

        // This can return early on the first accounting-category, num, code or parent error. The
        // visibility filter is still applied afterwards.
        validateAndUpdateProductTreeEntity(dto, productGroup, frontImage, overrideFastCode, overrideNomenclatureCode, errors);

        //visibility filter
        productGroup.setVisibilityFilter(getDepartmentFilter(dto));
        return productGroup;
    }

    // Turns the DTO filter into a DepartmentFilter that holds the resolved departments and the
    // excluding flag. It returns null when there is no filter or no departments; for example,
    // excluding=true with an empty set gives null, which clears any filter on the group.
    @Nullable
    private static DepartmentFilter getDepartmentFilter(@NotNull ProductGroupDto dto) {
        DepartmentFilter result = null;
        DepartmentFilterDto filterDto = dto.getVisibilityFilter();
        if (filterDto != null) {
            Set<UUID> departmentIds = filterDto.getDepartments();
            if (departmentIds != null && !departmentIds.isEmpty()) {
                Set<DepartmentEntity> departments = departmentIds.stream()
                        .map(id -> EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, Guid.fromUUID(id)))
                        .collect(Collectors.toSet());
                result = new DepartmentFilter(departments, filterDto.isExcluding());
            }
        }
        return result;
    }

    // Deletes products and groups together after checking that nothing is already deleted and that
    // no live descendant is left behind. Every group below a requested group that is not yet
    // deleted must itself be requested, and so must each such group's live child products. The
    // response re-reads the entities after deletion.
    @NotNull
    private static ResultDto<ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>>> validateAndDeleteProductGroups(@Nullable IdListDto productIdsToDelete,
                                                           @Nullable IdListDto groupIdsToDelete) {
        // A null id list means "nothing of this kind"; otherwise ids are resolved the same way as
        // in single-type deletion.
        Collection<ProductGroup> groupsToDelete = groupIdsToDelete == null ? Lists.newArrayList() : findProductTreeEntity(ProductGroup.class, groupIdsToDelete);
        Collection<Product> productsToDelete = productIdsToDelete == null ? Lists.newArrayList() : findProductTreeEntity(Product.class, productIdsToDelete);

        checkEntitiesNotDeleted(groupsToDelete, "Could not delete already deleted productGroups");
        checkEntitiesNotDeleted(productsToDelete, "Could not delete already deleted products");

        // getChildGroupsRecursively includes the group itself, so the set covers the requested
        // groups and all their non-deleted descendants.
        Set<ProductGroup> groupsShouldBeDeletedToo = groupsToDelete.stream()
                .flatMap(g -> getChildGroupsRecursively(g).stream())
                .filter(g -> !g.isDeleted())
                .collect(Collectors.toSet());

        // Direct child products of every group in that set; products already deleted need not be
        // requested.
        Set<Product> productsShouldBeDeletedToo = groupsShouldBeDeletedToo.stream()
                .flatMap(g -> g.getChildProducts().stream())
                .filter(p -> !p.isDeleted())
                .collect(Collectors.toSet());

        groupsShouldBeDeletedToo.removeIf(PersistedEntity::isDeleted);
        // Anything required but not requested blocks the whole deletion. For example, deleting
        // group G that has child group H and product P throws, listing H and P, unless both are in
        // the request.
        Set<ProductGroup> missedGroups = Sets.difference(groupsShouldBeDeletedToo, Sets.newHashSet(groupsToDelete));
        Set<Product> missedProducts = Sets.difference(productsShouldBeDeletedToo, Sets.newHashSet(productsToDelete));

        if (!missedProducts.isEmpty() || !missedGroups.isEmpty()) {
            throw new DisplayableApiException(format(
                    "Could not delete ProductGroup without deleting child groups and child products.\n" +
                            "ProductGroups should be deleted too: %s. \nProducts should be deleted too: %s.",
                    missedGroups,
                    missedProducts));
        }

        // Persists the deletion of all requested products and groups in one call.
        ProductsService.deleteProductsAndGroups(Lists.newArrayList(productsToDelete), Lists.newArrayList(groupsToDelete));


        // Resolved again after deletion so that the returned DTOs show the stored state; a null id
        // list returns an empty collection.
        Collection<ProductGroupDto> deletedGroups = groupIdsToDelete == null ? Lists.newArrayList() : findProductTreeEntity(ProductGroup.class, groupIdsToDelete).stream()
                .map(ProductGroupDto::new)
                .collect(Collectors.toList());
        Collection<ProductDto> deletedProducts = productIdsToDelete == null ? Lists.newArrayList() : findProductTreeEntity(Product.class, productIdsToDelete).stream()
                .map(ProductDto::new)
                .collect(Collectors.toList());

        return new ResultDto<>(new ProductsAndGroupsDto<>(deletedProducts, deletedGroups));
    }

    // Restores products and groups together. Either id list may be null and is then treated as
    // empty. Validation failures either throw or return duplicate-num errors, and restoration
    // happens only when none are returned.
    @NotNull
    private static ResultDto<ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>>> validateAndRestoreProductGroups(@Nullable IdListDto productIdsToRestore,
                                                           @Nullable IdListDto groupIdsToRestore,
                                                           boolean overrideNomenclatureCode) {
        List<Product> productsToRestore = productIdsToRestore == null ? Lists.newArrayList() : findProductTreeEntity(Product.class, productIdsToRestore);
        List<ProductGroup> groupsToRestore = groupIdsToRestore == null ? Lists.newArrayList() : findProductTreeEntity(ProductGroup.class, groupIdsToRestore);

        List<ErrorDto> errors = validateBeforeRestoreProductsAndProductGroups(productsToRestore, groupsToRestore, overrideNomenclatureCode);
        if (errors.isEmpty()) {
            return new ResultDto<>(restoreProductsAndProductGroups(productsToRestore, groupsToRestore, overrideNomenclatureCode));
        } else {
            // Returns the duplicate-num errors without data, and nothing has been restored at that
            // point.
            return new ResultDto<>(errors, null);
        }
    }

    // Lists the requested products and groups whose num is already held by some other entity, or
    // whose lookup throws DuplicateNumException.
    private static List<ProductTreeEntity> findEntitiesWithDuplicateNum(@NotNull Collection<Product> productsToRestore,
                                                                        @NotNull Collection<ProductGroup> groupsToRestore) {
        return Stream.concat(productsToRestore.stream(), groupsToRestore.stream())
                .filter(ProductApiService::isEntityNumExist)
                .collect(Collectors.toList());
    }

    // Reports a num collision for a product or group. A product is looked up by num together with
    // its isOuter flag, and a group by num only. A hit on a different entity, or a
    // DuplicateNumException, counts as a collision. A null num never collides.
    private static boolean isEntityNumExist(ProductTreeEntity entity){
        LoadedProductsDao dao = RestoServiceLocator.get(LoadedProductsDao.class);
        if (entity.getNum() != null) {
            try {
                if (entity.isProduct()) {
                    final Product product = dao.getProductByArticleNum(entity.getNum(), ((Product)entity).isOuter());
                    // Finding the entity itself is not a collision; that happens when the entity
                    // already owns this num.
                    if (product != null && !product.equals(entity)) {
                        return true;
                    }
                } else {
                    final ProductGroup group = dao.getProductGroupByArticleNum(entity.getNum());
                    if (group != null && !group.equals(entity)) {
                        return true;
                    }
                }
            } catch (DuplicateNumException ignored) {
                // An exception from the DAO lookup is treated the same as a found duplicate.
                return true;
            }
        }
        return false;
    }

    // Checks the preconditions for restoring. Any entity that is not deleted, and any deleted
    // group from the entities' group trees that is missing from the request, makes it throw.
    // Duplicate nums come back as ErrorDto entries, but only when overrideNomenclatureCode is
    // false; with the override, the undelete step generates new nums.
    private static List<ErrorDto> validateBeforeRestoreProductsAndProductGroups(
            @NotNull Collection<Product> productsToRestore,
            @NotNull Collection<ProductGroup> groupsToRestore,
            boolean overrideNomenclatureCode){
        checkEntitiesDeleted(groupsToRestore, "Could not restore not deleted product groups");
        checkEntitiesDeleted(productsToRestore, "Could not restore not deleted products");

        // Gathers every deleted group found in the getProductGroupTree of the requested products
        // and groups. According to the message below, these are the deleted parent groups that
        // must be restored alongside.
        Set<ProductGroup> groupsShouldBeRestored = Stream.concat(groupsToRestore.stream(), productsToRestore.stream())
                .flatMap(pte -> pte.getProductGroupTree().stream())
                .filter(PersistedEntity::isDeleted)
                .collect(Collectors.toSet());
        Set<ProductGroup> missedGroups = Sets.difference(groupsShouldBeRestored, Sets.newHashSet(groupsToRestore));

        if (!missedGroups.isEmpty()) {
            throw new DisplayableApiException(format(
                    "Could not restore products and productGroups with deleted parent group. " +
                            "ProductGroups should be restored too: %s",
                    missedGroups));
        }

        // The collision check runs regardless of the override, but its result matters only when
        // the override is off.
        List<ProductTreeEntity> wrongEntities = findEntitiesWithDuplicateNum(productsToRestore, groupsToRestore);
        if (!wrongEntities.isEmpty() && !overrideNomenclatureCode) {
            return wrongEntities.stream()
                    .map(e -> new ErrorDto("Name: '" + e.getName() + "' - num: " + e.getNum(), NUM_ALREADY_EXISTS))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    // Undeletes every product first, then every group, in list order. Each one is then reloaded
    // with getStrict so that the returned DTOs show the persisted state. Callers must have run
    // validateBeforeRestoreProductsAndProductGroups first.
    private static ProductsAndGroupsDto<Collection<ProductDto>, Collection<ProductGroupDto>> restoreProductsAndProductGroups(
            @NotNull List<Product> productsToRestore,
            @NotNull List<ProductGroup> groupsToRestore,
            boolean overrideNomenclatureCode) {
        // The products stream comes before the groups stream, so products are undeleted before
        // their groups.
        Stream.concat(productsToRestore.stream(), groupsToRestore.stream())
                .forEach(entity -> undeleteProductTreeEntity(entity, overrideNomenclatureCode));

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Collection<ProductGroupDto> restoredGroups = groupsToRestore.stream()
                .map(Entity::getId)
                .map(id -> em.getStrict(ProductGroup.class, id))
                .map(ProductGroupDto::new)
                .collect(Collectors.toList());

        Collection<ProductDto> restoredProducts = productsToRestore.stream()
                .map(Entity::getId)
                .map(id -> em.getStrict(Product.class, id))
                .map(ProductDto::new)
                .collect(Collectors.toList());

        return new ProductsAndGroupsDto<>(restoredProducts, restoredGroups);
    }

    // Checks the num collision again at write time. With the override, a new num is generated by
    // ProductsService before the deleted flag is cleared. Without it, a RestoException is thrown.
    // Entities that are neither Product nor ProductGroup are not undeleted.
    private static void undeleteProductTreeEntity(ProductTreeEntity entity, boolean overrideNomenclatureCode) {
        if (isEntityNumExist(entity)) {
            if (!overrideNomenclatureCode) {
                throw RestoException.format("Cannot restore '%s' due to duplicate nomenclature article: %s", entity.getName(), entity.getNum());
            }
            ProductsService.createNextProductNum(entity);
        }
        if (entity instanceof Product){
            ProductsService.setDeleted((Product) entity, false);
        } else if (entity instanceof ProductGroup){
            ProductsService.setDeleted((ProductGroup) entity, false);
        }
    }

    private static Collection<ProductGroup> getChildGroupsRecursively(@NotNull ProductGroup productGroup) {
        Set<ProductGroup> result = Sets.newHashSet(productGroup);
        if (productGroup.getChildGroups() == null || productGroup.getChildGroups().isEmpty()) {
            return result;
        }
        else {
            for (ProductGroup group : productGroup.getChildGroups()) {
                result.addAll(getChildGroupsRecursively(group));
            }
            return result;
        }
    }

    // Copies the fields shared by products and groups onto the entity, in a fixed order:
    // accounting category, num, code, description, parent, modifiers, tax category, product
    // category, colours, image and position. A deleted accounting category, a bad num, a bad code
    // or a deleted parent adds an error and returns at once, so no later field is touched.
    // Modifier, tax and category errors do not stop the rest.
    private static void validateAndUpdateProductTreeEntity( @NotNull ProductTreeEntityDto dto,
                                                            @NotNull ProductTreeEntity productOrGroupToUpdate,
                                                            @Nullable SavedImage savedImage,
                                                            boolean overrideFastCode,
                                                            boolean overrideNomenclatureCode,
                                                            @NotNull Collection<ErrorDto> errors) {

        // account category
        Guid accountingCategoryId = dto.getAccountingCategory() == null ?
                PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId() :
                Guid.fromUUID(dto.getAccountingCategory());
        // When the DTO gives no accounting category, the predefined ACCOUNTING_CATEGORY_GOODS is
        // used.
        AccountingCategory accountingCategory =
                EntityResolverHelper.resolveCachedEntity(AccountingCategory.class, accountingCategoryId);
        if (accountingCategory.isDeleted()) {
            errors.add(new ErrorDto(Guid.formatUUID(accountingCategory.getId()), ACCOUNTING_CATEGORY_DELETED));
            // An early return: num, code, parent, modifiers and all later fields keep their
            // previous values on the copy.
            return;
        } else {
            productOrGroupToUpdate.setAccountingCategory(accountingCategory);
        }

        // num
        if (overrideNomenclatureCode) {
            // The generated num replaces anything the DTO sent, and validateNum is skipped
            // entirely.
            ProductsService.createNextProductNum(productOrGroupToUpdate);
        } else {
            // Without the override, the num must be non-empty and not held by another entity of
            // the same kind.
            final Collection<ErrorDto> numErrors = validateNum(dto);
            if (!numErrors.isEmpty()) {
                errors.addAll(numErrors);
                return;
            } else {
                productOrGroupToUpdate.setNum(dto.getNum());
            }
        }

        // code
        if (overrideFastCode) {
            // The generated fast code replaces the DTO value, and validateCode is skipped.
            ProductsService.createNextProductCode(productOrGroupToUpdate);
        } else {
            // A null code is an error, an empty code is accepted, and any other code must parse as
            // an int from 0 to 99,999,999.
            final Collection<ErrorDto> codeErrors = validateCode(dto.getCode());
            if (!codeErrors.isEmpty()) {
                errors.addAll(codeErrors);
                return;
            } else {
                productOrGroupToUpdate.setCode(dto.getCode());
            }
        }

        productOrGroupToUpdate.setDescription(dto.getDescription());

        //parent product group
        ProductGroup productGroup = dto.getParent() == null ? null : EntityResolverHelper.resolveCachedEntity(ProductGroup.class, dto.getParent());
        // A deleted parent group stops this helper. A null parent is valid and moves the entity to
        // the top level.
        if (productGroup != null && productGroup.isDeleted()) {
            errors.add(new ErrorDto(Guid.formatUUID(productGroup.getId()), PRODUCT_GROUP_DELETED));
            return;
        } else {
            productOrGroupToUpdate.setParent(productGroup);
        }

        //modifiers
        List<ErrorDto> modifiersErrors = Lists.newArrayList();
        // Ids of every modifier currently bound, including nested children. These let a modifier
        // that is already bound stay even if it has since been deleted.
        Set<Guid> allModifierIds = getAllModifierIds(productOrGroupToUpdate);
        validateModifiers(dto, allModifierIds, modifiersErrors);
        if (modifiersErrors.isEmpty()) {
            // Bindings are replaced wholesale. A null modifiers list removes all existing
            // bindings, because the replacement is an empty list.
            productOrGroupToUpdate.clearModifiers();
            // Each binding DTO is converted together with its child modifiers; validation has
            // already normalised empty child lists of product modifiers to null.
            List<ChoiceBinding> modifiers = dto.getModifiers() == null ? Lists.newArrayList() :
                    dto.getModifiers().stream()
                            .map(bindingDto -> ChoiceBindingDto.convertFrom(bindingDto, bindingDto.getChildModifiers()))
                            .collect(Collectors.toList());
            productOrGroupToUpdate.addModifiers(modifiers);
        } else {
            errors.addAll(modifiersErrors);
        }

        //tax category
        TaxCategory taxCategory = dto.getTaxCategory() == null ? null : EntityResolverHelper.resolveCachedEntity(TaxCategory.class, dto.getTaxCategory());
        // A deleted tax category is reported; a null one clears the tax category.
        if (taxCategory != null && taxCategory.isDeleted()) {
            errors.add(new ErrorDto(Guid.formatUUID(taxCategory.getId()), TAX_CATEGORY_DELETED));
        } else {
            productOrGroupToUpdate.setTaxCategory(taxCategory);
        }

        //product category
        ProductCategory category = dto.getCategory() == null ? null : EntityResolverHelper.resolveCachedEntity(ProductCategory.class, dto.getCategory());
        // A deleted product category is reported; a null one clears the category.
        if (category != null && category.isDeleted()) {
            errors.add(new ErrorDto(Guid.formatUUID(category.getId()), PRODUCT_CATEGORY_DELETED));
        } else {
            productOrGroupToUpdate.setCategory(category);
        }

        // Color and font color
        RGBColor rgbColor = null;
        if (dto.getColor() != null) {
            rgbColor = new RGBColor(
                    dto.getColor().getRed(),
                    dto.getColor().getGreen(),
                    dto.getColor().getBlue()
            );
        }
        // A null colour in the DTO clears the colour on the entity; the same holds for the font
        // colour below.
        productOrGroupToUpdate.setColor(rgbColor);

        RGBColor fontColor = null;
        if (dto.getFontColor() != null) {
            fontColor = new RGBColor(
                    dto.getFontColor().getRed(),
                    dto.getFontColor().getGreen(),
                    dto.getFontColor().getBlue()
            );
        }
        productOrGroupToUpdate.setFontColor(fontColor);

        // Only the image id is kept in SavedImageInfo. A request without frontImageId clears the
        // front image.
        final SavedImageInfo frontImage = savedImage == null ? null : new SavedImageInfo(savedImage.getId());
        productOrGroupToUpdate.setFrontImage(frontImage);
        // Position is copied as sent, including null. Callers set it again on the saved entity
        // only when it is non-null.
        productOrGroupToUpdate.setPosition(dto.getPosition());
    }

    // Returns the ids of all modifiers bound to the entity at every nesting level, gathered by
    // collectAllModifierIds.
    @NotNull
    private static Set<Guid> getAllModifierIds(ProductTreeEntity entity) {
        Set<Guid> allModifierIds = new HashSet<>();
        collectAllModifierIds(entity.getModifiers(), allModifierIds);
        return allModifierIds;
    }

    // Walks the binding tree depth first and adds each binding's modifier id before visiting its
    // children. Null or empty lists end that branch.
    private static void collectAllModifierIds(@Nullable List<ChoiceBinding> choiceBindings, Set<Guid> ids){
        if (choiceBindings == null || choiceBindings.isEmpty()) {
            return;
        } else {
            for (ChoiceBinding choiceBinding : choiceBindings) {
                ids.add(choiceBinding.getModifier().getId());
                collectAllModifierIds(choiceBinding.getChildModifiers(), ids);
            }
        }
    }

    // Checks the nomenclature num. It must be non-empty. For products, it must not belong to
    // another product with the same outer flag; for groups, it must not belong to another group.
    // The entity's own id is allowed to hold it, so an unchanged num passes on update.
    private static List<ErrorDto> validateNum(ProductTreeEntityDto dto) {
        final String num = dto.getNum();
        List<ErrorDto> result = new ArrayList<>();

        if (num == null || num.isEmpty()){
            result.add(new ErrorDto("Empty num.", NUM_IS_NOT_SPECIFIED));
        } else if (dto instanceof ProductDto) {
            final Boolean isOuter = ((ProductDto)dto).getType() == ProductTypeDto.OUTER;
            LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
            try {
                final Product product = loadedProductsDao.getProductByArticleNum(num, isOuter);
                //артикул уже занят другим продуктом
                if (product != null && !product.getId().toUUID().equals(dto.getId())){
                    // On create the DTO id is null, so any product already holding the num counts
                    // as a conflict.
                    result.add(new ErrorDto(num, NUM_ALREADY_EXISTS));
                }
            } catch (DuplicateNumException ignored) {
                // The DAO exception is reported as the same NUM_ALREADY_EXISTS error.
                result.add(new ErrorDto(num, NUM_ALREADY_EXISTS));
            }
        } else if (dto instanceof ProductGroupDto) {
            LoadedProductsDao loadedProductsDao = RestoServiceLocator.get(LoadedProductsDao.class);
            try {
                final ProductGroup group = loadedProductsDao.getProductGroupByArticleNum(num);

                // Groups are checked only among groups, so a group may share a num with a product.
                if (group != null && !group.getId().toUUID().equals(dto.getId())) {
                    result.add(new ErrorDto(num, NUM_ALREADY_EXISTS));
                }
            } catch (DuplicateNumException ignored) {
                result.add(new ErrorDto(num, NUM_ALREADY_EXISTS));
            }
        }

        return result;
    }

    // Validates a fast code string. Null is an error, and an empty string is accepted as "no
    // code". For example, "00012" parses to 12 and passes, "-5" and "100000000" are out of range,
    // "12a" is not a number, and "99999999999" overflows int, so it is also reported as not a
    // number.
    private static List<ErrorDto> validateCode(String code){
        List<ErrorDto> result = new ArrayList<>();

        if (code == null) {
            result.add(new ErrorDto(code, FAST_CODE_IS_NULL));
        } else if (!code.isEmpty()) {
            try {
                final int value = Integer.parseInt(code);
                if (value < 0 || value > 99_999_999) {
                    result.add(new ErrorDto(code, FAST_CODE_IS_OUT_OF_RANGE));
                }
            } catch (NumberFormatException exc) {
                result.add(new ErrorDto(code, FAST_CODE_IS_NOT_A_NUMBER));
            }
        }

        return result;
    }

    // Validates the modifier bindings in the DTO against the modifiers the entity already has. A
    // null list skips validation, and the caller then clears all bindings. Each binding is
    // dispatched by the runtime type of its target: products via validateModifierAsProduct, groups
    // via validateModifierAsProductGroup. Any other resolved type throws.
    private static void validateModifiers(@NotNull ProductTreeEntityDto dto, @NotNull Set<Guid> oldModifierIds, @NotNull Collection<ErrorDto> errors) {
        List<ChoiceBindingDto> modifiers = dto.getModifiers();
        if (modifiers == null) {
            return;
        }
        // A product of type MODIFIER may not carry modifiers. A single error is added and no
        // binding is examined.
        if (!modifiers.isEmpty() && dto instanceof ProductDto && ((ProductDto)dto).getType() == ProductTypeDto.MODIFIER) {
            errors.add(new ErrorDto("modifiers", CHILD_MODIFIERS_NOT_ALLOWED));
            return;
        }
        Set<UUID> uniqueIds = new HashSet<>();
        for (ChoiceBindingDto modifierDto : modifiers) {
            UUID productOrProductGroupId = modifierDto.getModifier();
            // A repeated id stops validation of all remaining bindings. A null id also goes into
            // the set, so a second binding with a null modifier is reported as a duplicate rather
            // than as missing.
            if (!uniqueIds.add(productOrProductGroupId)) {
                errors.add(new ErrorDto("modifiers", DUPLICATE_MODIFIERS_NOT_ALLOWED));
                return;
            }
            if (productOrProductGroupId == null) {
                errors.add(new ErrorDto("modifier", PRODUCT_MISSED));
                continue;
            }

            // The id is resolved as the common supertype, and its runtime class decides which
            // validator applies.
            ProductTreeEntity productTreeEntity = EntityResolverHelper
                    .resolveCachedEntity(ProductTreeEntity.class, productOrProductGroupId);
            if (productTreeEntity instanceof Product) {
                validateModifierAsProduct(modifierDto, null, oldModifierIds, errors);
            } else if(productTreeEntity instanceof ProductGroup) {
                validateModifierAsProductGroup(modifierDto, oldModifierIds, errors);
            } else {
                throw new DisplayableApiException(format("Nomenclature type %s not supported, expected: Product, ProductGroup.",
                        productTreeEntity.getClass().getSimpleName()));
            }
        }
    }

    // Validates a group-modifier binding and its children. A deleted group is allowed only if it
    // is already bound. Then min must not exceed max, the default amount must be zero, and the
    // free amount must not exceed max. Each child is validated as a product inside this group, and
    // the children's default amounts must add up to at most max. For example, max 3 with child
    // defaults 2 and 2 gives 4 and is rejected.
    private static void validateModifierAsProductGroup(@NotNull ChoiceBindingDto parent,
                                                       @NotNull Set<Guid> oldModifierIds,
                                                       @NotNull Collection<ErrorDto> errors) {
        Objects.requireNonNull(parent.getModifier(), "Modifier not specified");
        ProductGroup productGroup = EntityResolverHelper
                .resolveCachedEntity(ProductGroup.class, parent.getModifier());
        // A deleted group can remain bound but cannot be newly added.
        if (productGroup.isDeleted() && !oldModifierIds.contains(productGroup.getId())) {
            errors.add(new ErrorDto(Guid.formatUUID(productGroup.getId()), PRODUCT_GROUP_DELETED));
            return;
        }
        // The min greater than max check ends validation of this binding, so its children are not
        // examined.
        if (parent.getMinimumAmount() > parent.getMaximumAmount()) {
            errors.add(new ErrorDto(Guid.formatUUID(parent.getModifier()), WRONG_MIN_MAX_AMOUNT));
            return;
        }
        if (parent.getDefaultAmount() != 0) {
            errors.add(new ErrorDto(Guid.formatUUID(parent.getModifier()), DEFAULT_AMOUNT_OF_GROUP_MODIFIER_SHOULD_BE_ZERO));
        }
        if (parent.getFreeOfChargeAmount() > parent.getMaximumAmount()) {
            errors.add(new ErrorDto(Guid.formatUUID(parent.getModifier()), FREE_OF_CHARGE_AMOUNT_MORE_THAN_MAX));
        }
        int childAmountByDefault = 0;
        // With no child list, the checks stop before the sum check, so a sum of zero is never
        // compared with max.
        if (parent.getChildModifiers() == null) {
            return;
        }
        for (ChoiceBindingDto child : parent.getChildModifiers()) {
            childAmountByDefault += child.getDefaultAmount();
            validateModifierAsProduct(child, parent, oldModifierIds, errors);
        }
        if (parent.getMaximumAmount() < childAmountByDefault) {
            errors.add(new ErrorDto(Guid.formatUUID(productGroup.getId()), MAXIMUM_AMOUNT_OF_PARENT_MODIFIER_IS_LESS_THEN_SUM_OF_CHILDREN_AMOUNT_BY_DEFAULT));
        }

    }

    // Validates one product-modifier binding, either at top level (parent null) or as a child of a
    // group binding. The target must exist, belong to the parent group, not be newly deleted, be
    // of type MODIFIER or DISH, and have no children of its own. Further checks are left to the
    // DTO's validateParams with the parent.
    private static void validateModifierAsProduct(@NotNull ChoiceBindingDto modifier,
                                                  @Nullable ChoiceBindingDto parent,
                                                  @NotNull Set<Guid> oldModifierIds,
                                                  @NotNull Collection<ErrorDto> errors) {
        final UUID modifierId = modifier.getModifier();
        if (modifierId == null) {
            errors.add(new ErrorDto("modifier", PRODUCT_MISSED));
            return;
        }

        // Membership is checked before the product is resolved. A child that is not in its group
        // ends validation of that binding.
        if (!isBelongToGroup(parent, modifier, oldModifierIds)) {
            errors.add(new ErrorDto(Guid.formatUUID(modifierId),
                    MODIFIER_NOT_BELONGS_TO_GROUP));
            return;
        }

        Product product = EntityResolverHelper
                .resolveCachedEntity(Product.class, modifierId);
        // Deleted products already bound stay valid, matching the rule for deleted groups.
        if (product.isDeleted() && !oldModifierIds.contains(product.getId())) {
            errors.add(new ErrorDto(Guid.formatUUID(product.getId()), PRODUCT_DELETED));
        }
        if (product.getType() != ProductType.MODIFIER && product.getType() != ProductType.DISH) {
            errors.add(new ErrorDto(Guid.formatUUID(product.getId()), NOT_MODIFIER));
        }
        if (modifier.getChildModifiers() != null && !modifier.getChildModifiers().isEmpty()) {
            errors.add(new ErrorDto("childModifiers", CHILD_MODIFIERS_NOT_ALLOWED));
        } else {
            // An empty child list is normalised to null, so the later conversion sees no children.
            modifier.setChildModifiers(null);
        }
        modifier.validateParams(errors, parent);
    }

    // Decides whether a binding's product may sit under its parent group binding. Top-level
    // bindings always may. Otherwise the product must be a direct child of the parent group with
    // type MODIFIER, or be among the modifiers already bound to the entity. A null modifier id
    // under a parent returns false.
    private static boolean isBelongToGroup(@Nullable ChoiceBindingDto parent,
                                           @NotNull ChoiceBindingDto modifier,
                                           @NotNull Collection<Guid> oldModifierIds) {
        if (parent == null) {
            return true;
        } else if (modifier.getModifier() == null) {
            return false;
        }

        Objects.requireNonNull(parent.getModifier(), "Modifier not specified");
        ProductGroup productGroup = EntityResolverHelper
                .resolveCachedEntity(ProductGroup.class, parent.getModifier());
        // Only direct child products with type MODIFIER count; a DISH in the group does not
        // qualify by this test.
        Set<Guid> childModifiers = productGroup.getChildProducts().stream()
                .filter(p -> p.getType() == ProductType.MODIFIER)
                .map(Entity::getId)
                .collect(Collectors.toSet());

        boolean isModifierBelongsToGroup = childModifiers.contains(Guid.fromUUID(modifier.getModifier()));
        // An already bound modifier is accepted even after it has left the group.
        if (!isModifierBelongsToGroup
                && oldModifierIds.contains(Guid.parseUUID(modifier.getModifier()))) {
            return true;
        }
        return isModifierBelongsToGroup;
    }

    // Allows a type change only within a family: DISH, GOODS, MODIFIER and PREPARED form one,
    // SERVICE and RATE another. For example, GOODS to DISH is applied, GOODS to SERVICE adds
    // WRONG_NOMENCLATURE_TYPE and keeps GOODS, and SERVICE to RATE is applied. An old type outside
    // both families accepts any new type.
    private static void updateProductType(@NotNull ProductDto dto,
                                          @NotNull Product productToUpdate,
                                          @NotNull Collection<ErrorDto> errors) {
        ProductType oldType = productToUpdate.getType();
        ProductType newType = ProductTypeDto.valueOf(dto.getType());

        Collection<ProductType> productTypes = Lists.newArrayList(DISH, GOODS, MODIFIER, PREPARED);
        Collection<ProductType> serviceTypes = Lists.newArrayList(SERVICE, RATE);

        if (productTypes.contains(oldType) && !productTypes.contains(newType)) {
            errors.add(new ErrorDto(
                    String.format("Expected one of: %s, but was: %s", productTypes, newType),
                    WRONG_NOMENCLATURE_TYPE
            ));
        } else if (serviceTypes.contains(oldType) && !serviceTypes.contains(newType)) {
            errors.add(new ErrorDto(
                    String.format("Expected one of: %s, but was: %s", serviceTypes, newType),
                    WRONG_NOMENCLATURE_TYPE
            ));
        } else {
            productToUpdate.setType(newType);
        }
    }

    // Resolves the ids in an IdListDto to entities of the given class. Items with a null id are
    // skipped, and the rest are formatted with Guid.formatUUID before the cached lookup. A null
    // result from the resolver becomes an empty mutable list, so callers can test isEmpty without
    // a null check.
    @NotNull
    private static <T extends ProductTreeEntity> List<T> findProductTreeEntity(
            @NotNull Class<T> productTreeEntity,
            @NotNull IdListDto dto) {
        Collection<String> collectionIdStr =
                dto.getItems().stream().map(IdCodeDto::getId).filter(Objects::nonNull).map(Guid::formatUUID).collect(Collectors.toList());

        List<T> result = EntityResolverHelper.resolveCachedEntitiesToNull(productTreeEntity, collectionIdStr);
        if (result == null) {
            return Lists.newArrayList();
        } else {
            return result;
        }
    }

    // A blank name is fatal. Otherwise ProductsService creates the category from the name alone,
    // and its result is returned.
    private static ResultDto<ProductCategoryDto> validateAndCreateProductCategory(@NotNull ProductCategoryDto dto) {
        final String name = dto.getName();
        if (StringUtils.isBlank(name)) {
            throw new DisplayableApiException("Category name is not specified or consist of whitespaces");
        }

        ProductCategory newCategory = ProductsService.createProductCategory(name);
        return new ResultDto<>(new ProductCategoryDto(newCategory));
    }

    // Deletes a category by id. A missing id throws, and so does a category already deleted. The
    // category is passed to updateProductCategoryList in its third list, and the entity is re-read
    // from the cache for the response.
    private static ResultDto<ProductCategoryDto> validateAndDeleteProductCategory(UUID id) {
        if (id == null) {
            throw new DisplayableApiException("Category id is not specified");
        }

        ProductCategory original = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, id);

        checkEntitiesNotDeleted(Lists.newArrayList(original), "Could not delete already deleted product category");

        ProductsService.updateProductCategoryList(Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(original));
        ProductCategory savedCategory = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, id);
        return new ResultDto<>(new ProductCategoryDto(savedCategory));
    }

    // Restores a category by id. A missing id throws, and so does a category that is not deleted.
    // The category is passed wrapped in ByValue as the second list of updateProductCategoryList,
    // and the entity is re-read afterwards.
    private static ResultDto<ProductCategoryDto> validateAndRestoreProductCategory(UUID id) {
        if (id == null) {
            throw new DisplayableApiException("Category id is not specified");
        }
        ProductCategory original = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, id);
        checkEntitiesDeleted(Lists.newArrayList(original), "Could not restore not deleted product category");
        ProductsService.updateProductCategoryList(Lists.newArrayList(), Lists.newArrayList(ByValue.wrap(original)), Lists.newArrayList());
        ProductCategory savedCategory = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, id);
        return new ResultDto<>(new ProductCategoryDto(savedCategory));
    }

    // Renames a category. A missing id or a blank name throws, while a deleted category is
    // returned as an error. The id is resolved before the name is checked.
    private static ResultDto<ProductCategoryDto> validateAndUpdateProductCategory(@NotNull ProductCategoryDto dto) {
        List<ErrorDto> errors = Lists.newArrayList();

        if (dto.getId() == null) {
            throw new DisplayableApiException("Category id is not specified");
        }
        ProductCategory original = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, dto.getId());

        final String name = dto.getName();
        if (StringUtils.isBlank(name)) {
            throw new DisplayableApiException("Category name is not specified or consist of whitespaces");
        }
        if (original.isDeleted()) {
            errors.add(new ErrorDto(Guid.formatUUID(original.getId()), PRODUCT_CATEGORY_DELETED));
        } else {
            // The new name is set directly on the cached instance, unlike products and groups,
            // which are edited on deep clones.
            original.setNameLocal(name);
            ProductsService.updateProductCategoryList(Lists.newArrayList(), Lists.newArrayList(ByValue.wrap(original)), Lists.newArrayList());
        }
        if (errors.isEmpty()) {
            ProductCategory savedCategory = EntityResolverHelper.resolveCachedEntity(ProductCategory.class, dto.getId());
            return new ResultDto<>(new ProductCategoryDto(savedCategory));
        } else {
            return new ResultDto<>(errors, dto);
        }
    }

    // Throws DisplayableApiException listing the ids of any entities already deleted; an empty
    // collection always passes.
    public static <T extends PersistedEntity> void checkEntitiesNotDeleted(@NotNull Collection<T> entities,
                                                                       @NotNull String errorMessage) {
        checkEntitiesDeleteStatus(entities, false, errorMessage);
    }

    // Throws DisplayableApiException listing the ids of any entities not deleted; an empty
    // collection always passes.
    public static <T extends PersistedEntity> void checkEntitiesDeleted(@NotNull Collection<T> entities,
                                                                       @NotNull String errorMessage) {
        checkEntitiesDeleteStatus(entities, true, errorMessage);
    }

    // Collects every entity whose deleted flag differs from requiredStatus and throws one
    // exception naming all their ids after the message. For example, with requiredStatus false and
    // entities A (deleted) and B (live), the message is "<errorMessage>: [A's id]."
    private static <T extends PersistedEntity> void checkEntitiesDeleteStatus(@NotNull Collection<T> productTreeEntities,
                                                                             boolean requiredStatus, @NotNull String errorMessage) {
        Collection<PersistedEntity> filtered = productTreeEntities.stream()
                .filter(p -> p.isDeleted() != requiredStatus)
                .collect(Collectors.toList());

        if (!filtered.isEmpty()) {
            throw new DisplayableApiException(
                    format("%s: %s.", errorMessage, filtered.stream().map(Entity::getId).collect(Collectors.toList()))
            );
        }
    }


}
