/*
 * Serves REST endpoints under v2/entities/productScales that read, create, update, mark deleted
 * and restore product scales together with their product sizes. Reads build each ProductScaleDto
 * by scanning all stored ProductSize entities and matching them to their scale. Each write runs
 * inside one EntityManager transaction through callTransacted. The request is validated first, and
 * any errors come back with the submitted data while nothing is stored. A request with no errors
 * goes to ProductsService, and the stored result is then read back and returned, while update
 * first merges in stored sizes left out of the request so that the shared validation sees the
 * whole scale.
 */
package resto.api.v2.entities;

import static resto.ErrorCodesDto.ALREADY_DELETED;
import static resto.ErrorCodesDto.DUPLICATE_PRODUCT_SIZE_NAME;
import static resto.ErrorCodesDto.DUPLICATE_PRODUCT_SIZE_SHORT_NAME;
import static resto.ErrorCodesDto.NON_DELETED;
import static resto.ErrorCodesDto.PRODUCT_SCALE_HAS_NO_NOT_DELETED_PRODUCT_SIZE;
import static resto.ErrorCodesDto.PRODUCT_SCALE_HAS_NO_PRODUCT_SIZE;
import static resto.ErrorCodesDto.PRODUCT_SCALE_NAME_IS_NOT_SPECIFIED;
import static resto.ErrorCodesDto.PRODUCT_SHOULD_NOT_HAVE_DELETED_PRODUCT_SCALE;
import static resto.ErrorCodesDto.PRODUCT_SIZE_IS_NOT_INCLUDED_IN_CURRENT_PRODUCT_SCALE;
import static resto.ErrorCodesDto.PRODUCT_SIZE_NAME_IS_NOT_SPECIFIED;
import static resto.ErrorCodesDto.PRODUCT_SIZE_SHORT_NAME_IS_NOT_SPECIFIED;
import static resto.ErrorCodesDto.TOO_MANY_DEFAULT_PRODUCT_SIZES;
import static resto.ErrorCodesDto.UNEXPECTED_PRODUCT_SIZE_PRIORITY;
import static resto.api.v1.helper.EntityResolverHelper.resolveCachedEntity;
import static resto.core.EntityUtil.deepClone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.RestoPermissions;
import resto.api.v1.dto.IdCodeDto;
import resto.api.v1.document.dto.product.IdListDto;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ProductScaleDto;
import resto.api.v2.entities.dto.ProductSizeDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.store.ModifierSchema;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductsService;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.permissions.Permission;

/**
 * The CAN_EDIT_NOMENCLATURE permission annotation sits on the class, so it covers the read
 * endpoints as well as the writes.
 */
@Path("v2/entities/productScales")
@Consumes({"application/json; charset=UTF-8"})
@Produces({"application/json; charset=UTF-8"})
@RestoPermissions({Permission.CAN_EDIT_NOMENCLATURE})
public class ProductScaleApiService {

    /**
     * Возвращает коллекцию шкал продуктов
     *
     * @param includeDeleted включать ли удалённые
     * @param ids            фильтрация по идентификаторам
     * @return коллекция шкал продуктов
     */
    @GET
    public static Collection<ProductScaleDto> getAll(@QueryParam("includeDeleted") boolean includeDeleted,
                                                     @QueryParam("ids") @Nullable List<UUID> ids) {
        // A missing or empty ids list becomes null, which getProductScalesByIds treats as no
        // filter, so ids=[] returns every scale rather than none.
        Set<Guid> guids = (ids == null || ids.isEmpty()) ? null : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());
        return getProductScalesByIds(includeDeleted, guids);
    }

    private static Collection<ProductScaleDto> getProductScalesByIds(boolean includeDeleted, @Nullable Collection<Guid> guids) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Sizes are grouped once by their scale, so each scale then needs only one map lookup
        // instead of a fresh scan. A scale with no sizes gets null from get, and that null is
        // passed to the ProductScaleDto constructor.
        Map<ProductScale, List<ProductSize>> byProductScale = em.getAll(ProductSize.class).stream()
                .collect(Collectors.groupingBy(ProductSize::getProductScale));
        List<ProductScaleDto> result = em.getAll(ProductScale.class).stream()
                .filter(productScale -> !productScale.isDeleted() || includeDeleted)
                .filter(productScale -> guids == null || guids.contains(productScale.getId()))
                .map(productScale -> new ProductScaleDto(productScale, byProductScale.get(productScale)))
                .collect(Collectors.toList());
        // A non-null but empty guids collection matches nothing, so an empty result comes back
        // rather than all scales.
        return result;
    }


    /**
     * Возвращает коллекцию шкал продуктов
     *
     * @param includeDeleted включать ли удалённые
     * @param ids            фильтрация по идентификаторам
     * @return коллекция шкал продуктов
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public static Collection<ProductScaleDto> listAll(@FormParam("includeDeleted") boolean includeDeleted,
                                                      @FormParam("ids") @Nullable List<UUID> ids) {
        // The form-encoded variant simply delegates, so the same rule applies: empty ids means all
        // scales.
        return getAll(includeDeleted, ids);
    }

    /**
     * Возвращает шкалу продукта
     *
     * @return шкала продукта
     */
    @GET
    @Path("{productScaleId}")
    public static ProductScaleDto getProductScaleById(@PathParam("productScaleId") UUID productScaleId) {
        return getProductScaleById(Guid.fromUUID(productScaleId));
    }

    private static ProductScaleDto getProductScaleById(Guid productScaleId) {
        ProductScale productScale = resolveCachedEntity(ProductScale.class, productScaleId);
        // Sizes are found by a full scan comparing each size's scale with equals; deleted sizes
        // are included.
        List<ProductSize> sizes = RestoServiceLocator.get(EntityManager.class).getAll(ProductSize.class).stream()
                .filter(productSize -> productSize.getProductScale().equals(productScale))
                .collect(Collectors.toList());
        return new ProductScaleDto(productScale, sizes);
    }

    /**
     * Создаёт шкалу продукта
     *
     * @return шкала продукта или информация по ошибкам создания.
     */
    @POST
    @Path("save")
    public static ResultDto<ProductScaleDto> createProductScale(@NotNull ProductScaleDto dto) {
        // Validation and creation run in one transaction, and the ResultDto built inside is
        // returned as is.
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndCreateProductScale(dto));
    }

    private static ResultDto<ProductScaleDto> validateAndCreateProductScale(@NotNull ProductScaleDto productScaleDto) {
        List<ErrorDto> errors = validateProductScale(productScaleDto);
        // Any validation error stops creation before anything is built; the errors go back
        // together with the submitted dto.
        if (!errors.isEmpty()) return new ResultDto<>(errors, productScaleDto);

        // The scale and every size get fresh ids from Guid.next, so any ids sent in the request
        // are ignored on create.
        ProductScale productScale = new ProductScale(Guid.next(), productScaleDto.getName());
        List<ByValue<ProductSize>> sizes = new ArrayList<>();
        for (ProductSizeDto productSizeDto : productScaleDto.getProductSizes()) {
            ProductSize productSize = new ProductSize(Guid.next(), productScale, productSizeDto.getPriority(), productSizeDto.getName(), productSizeDto.getShortName());
            sizes.add(ByValue.wrap(productSize));
            // Validation already allows at most one default, so this assignment runs at most once;
            // if no size is flagged, no default size is set on the new scale.
            if (productSizeDto.isDefault()) {
                productScale.setDefaultProductSize(productSize);
            }
        }
        // The scale and its sizes are wrapped in ByValue and stored in one call; the response is
        // read back through getProductScaleById so it shows the stored entities.
        ProductsService.createOrUpdateProductScale(ByValue.wrap(productScale), sizes);
        return new ResultDto<>(getProductScaleById(productScale.getId()));
    }

    // Collects every problem instead of stopping at the first one. It also sorts the DTO's own
    // size list by priority in place, and the create and update loops then walk the sizes in that
    // order.
    private static List<ErrorDto> validateProductScale(@NotNull ProductScaleDto productScaleDto) {
        List<ErrorDto> errors = new ArrayList<>();

        if (productScaleDto.getName() == null || productScaleDto.getName().isEmpty()) {
            errors.add(new ErrorDto("Product scale name is not specified.", PRODUCT_SCALE_NAME_IS_NOT_SPECIFIED));
        }

        List<ProductSizeDto> sizes = productScaleDto.getProductSizes();
        // An empty list also fails the not-deleted check at the end, so an empty scale yields two
        // errors.
        if (sizes.isEmpty()) {
            errors.add(new ErrorDto("Product scale has no product size.", PRODUCT_SCALE_HAS_NO_PRODUCT_SIZE));
        }

        ProductSizeDto defaultProductSize = null;
        Set<String> productSizeNames = new HashSet<>();
        Set<String> productSizeShortNames = new HashSet<>();
        List<ProductSizeDto> notDeletedProductSizes = new ArrayList<>();

        // priorities must form the sequence 0, 1, 2, ... after sorting
        Collections.sort(sizes, (s1, s2) -> Integer.compare(s1.getPriority(), s2.getPriority()));
        // After sorting, the size at index i must have priority i. For example, priorities 0 and 2
        // stay in that order, index 1 holds priority 2, and an error is reported for it;
        // duplicates such as 0, 0 fail at index 1 the same way.
        for (int i = 0; i < sizes.size(); i++) {
            ProductSizeDto productSizeDto = sizes.get(i);
            String productSizeName = productSizeDto.getName();
            if (productSizeName == null || productSizeName.isEmpty()) {
                errors.add(new ErrorDto("Product size name is not specified.", PRODUCT_SIZE_NAME_IS_NOT_SPECIFIED));
            } else {
                // Names are compared exactly through a HashSet. The first occurrence is accepted
                // and each later duplicate adds its own error; deleted sizes take part too, so a
                // deleted size still blocks reuse of its name.
                if (productSizeNames.contains(productSizeName)) {
                    errors.add(new ErrorDto(String.format("Product size name '%s' is duplicated.", productSizeName), DUPLICATE_PRODUCT_SIZE_NAME));
                } else {
                    productSizeNames.add(productSizeName);
                }
            }

            String productSizeShortName = productSizeDto.getShortName();
            // A null short name is an error, but an empty one is accepted and skipped by the
            // duplicate check, so several sizes may share an empty short name.
            if (productSizeShortName == null) {
                errors.add(new ErrorDto("Product size short name is not specified.", PRODUCT_SIZE_SHORT_NAME_IS_NOT_SPECIFIED));
            } else if (!productSizeShortName.isEmpty()) {
                if (productSizeShortNames.contains(productSizeShortName)) {
                    errors.add(new ErrorDto(String.format("Product size short name '%s' is duplicated.", productSizeShortName), DUPLICATE_PRODUCT_SIZE_SHORT_NAME));
                } else {
                    productSizeShortNames.add(productSizeShortName);
                }
            }

            // When the name is null, String.format writes it as 'null' in this message.
            if (productSizeDto.getPriority() != i) {
                errors.add(new ErrorDto(String.format("Product size '%s' should have priority %s.", productSizeName, i), UNEXPECTED_PRODUCT_SIZE_PRIORITY));
            }

            // Only a second or later default flag is an error, so a scale with no default passes.
            // The check ignores the deleted flag, so a deleted size may be the default.
            if (productSizeDto.isDefault()) {
                if (defaultProductSize == null) {
                    defaultProductSize = productSizeDto;
                } else {
                    errors.add(new ErrorDto("Product scale should have only one default product size.", TOO_MANY_DEFAULT_PRODUCT_SIZES));
                }
            }

            if (!productSizeDto.isDeleted()) {
                notDeletedProductSizes.add(productSizeDto);
            }
        }

        // At least one size must not be marked deleted, so a scale cannot be saved with all its
        // sizes deleted.
        if (notDeletedProductSizes.isEmpty()) {
            errors.add(new ErrorDto("Product scale should have at least one not deleted product size.", PRODUCT_SCALE_HAS_NO_NOT_DELETED_PRODUCT_SIZE));
        }

        return errors;
    }

    /**
     * Обновляет шкалу продукта
     *
     * @return шкала продукта или информация по ошибкам обновления.
     */
    @POST
    @Path("update")
    public static ResultDto<ProductScaleDto> updateProductScale(@NotNull ProductScaleDto dto) {
        // Same transactional wrapping as create: the merge, validation and save share one
        // transaction.
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndUpdateProductScale(dto));
    }

    private static ResultDto<ProductScaleDto> validateAndUpdateProductScale(@NotNull ProductScaleDto productScaleDto) {
        // sizes of the scale that are absent from the request are kept as stored
        productScaleDto.getProductSizes().addAll(getMissedProductSizes(productScaleDto));
        // Because stored sizes are merged in before validation, priorities and names are checked
        // across the whole scale. A request that only adds a new size with priority 0 clashes with
        // the stored size that already holds priority 0. The merge changes the request's own list,
        // so an error response shows the merged sizes.
        List<ErrorDto> errors = validateProductScale(productScaleDto);
        if (!errors.isEmpty()) return new ResultDto<>(errors, productScaleDto);
        // A new error list is started for the scale-membership check below; the validation list is
        // known to be empty here.
        errors = new ArrayList<>();

        ProductScale productScale = resolveCachedEntity(ProductScale.class, productScaleDto.getId());
        ProductSize defaultProductSize = null;
        List<ByValue<ProductSize>> sizes = new ArrayList<>();
        for (ProductSizeDto productSizeDto : productScaleDto.getProductSizes()) {
            ProductSize productSize;
            // A size without an id is new and gets a fresh Guid. A size with an id must already
            // belong to this scale.
            if (productSizeDto.getId() == null) {
                productSize = new ProductSize(Guid.next(), productScale, productSizeDto.getPriority(), productSizeDto.getName(), productSizeDto.getShortName());
            } else {
                productSize = resolveCachedEntity(ProductSize.class, productSizeDto.getId());
                if (!productScale.equals(productSize.getProductScale())) {
                    errors.add(new ErrorDto(String.format("Product size '%s' is not included in '%s' product scale.", productSizeDto.getName(), productScaleDto.getName()), PRODUCT_SIZE_IS_NOT_INCLUDED_IN_CURRENT_PRODUCT_SCALE));
                    // The first size from another scale ends the update at once with a single
                    // error, before createOrUpdateProductScale is reached, so nothing is saved.
                    return new ResultDto<>(errors, productScaleDto);
                }
                // Edits go onto a deepClone of the resolved size, and that clone is what is passed
                // to ProductsService.
                productSize = deepClone(productSize);
                productSize.setDeleted(productSizeDto.isDeleted());
                productSize.setNameLocal(productSizeDto.getName());
                // The short name is written as a custom value on the object returned by
                // getShortName, while the name goes through setNameLocal.
                productSize.getShortName().setCustomValue(productSizeDto.getShortName());
                productSize.setPriority(productSizeDto.getPriority());
            }
            // Merged sizes carry their stored default flag, so leaving out the current default
            // keeps it. To switch the default, the client must send the old default with its flag
            // cleared, or validation reports two defaults. If no size is flagged, null is set as
            // the scale's default below.
            if (productSizeDto.isDefault()) {
                defaultProductSize = productSize;
            }
            sizes.add(ByValue.wrap(productSize));
        }

        // The scale is cloned as well, and only the clone receives the new name and default before
        // saving.
        ProductScale productScaleToUpdate = deepClone(productScale);
        productScaleToUpdate.setNameLocal(productScaleDto.getName());
        productScaleToUpdate.setDefaultProductSize(defaultProductSize);

        ProductsService.createOrUpdateProductScale(ByValue.wrap(productScaleToUpdate), sizes);
        return new ResultDto<>(getProductScaleById(productScaleToUpdate.getId()));
    }

    private static List<ProductSizeDto> getMissedProductSizes(@NotNull ProductScaleDto dto) {
        // These are the ids already present in the request; new sizes with a null id drop out
        // through the nonNull filter.
        Set<Guid> sizeIds = dto.getProductSizes().stream().map(ProductSizeDto::getId).filter(Objects::nonNull).map(Guid::fromUUID).collect(Collectors.toSet());
        ProductScale productScale = resolveCachedEntity(ProductScale.class, dto.getId());

        // Each stored size of this scale that the request leaves out, deleted ones included,
        // becomes a DTO; the second constructor argument tells whether it equals the scale's
        // current default size.
        return RestoServiceLocator.get(EntityManager.class).getAll(ProductSize.class).stream()
                .filter(productSize -> productSize.getProductScale().equals(productScale))
                .filter(productSize -> !sizeIds.contains(productSize.getId()))
                .map(productSize -> new ProductSizeDto(productSize, productSize.equals(productScale.getDefaultProductSize())))
                .collect(Collectors.toList());
    }

    /**
     * Помечает шкалы продукта на удаление.
     *
     * @return шкалы продукта или информация по ошибкам удаления.
     */
    @POST
    @Path("delete")
    public static ResultDto<Collection<ProductScaleDto>> deleteProductScales(@NotNull IdListDto dto) {
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndDeleteProductScales(dto));
    }

    private static ResultDto<Collection<ProductScaleDto>> validateAndDeleteProductScales(@NotNull IdListDto dto) {
        // Items with a null id are skipped without an error. Duplicates stay in the list, so the
        // same id is checked twice.
        Collection<Guid> guids = dto.getItems().stream()
                .map(IdCodeDto::getId)
                .filter(Objects::nonNull)
                .map(Guid::fromUUID)
                .collect(Collectors.toList());

        List<ProductScale> productScales = new ArrayList<>();
        List<ErrorDto> errors = new ArrayList<>();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Every id is checked before any decision, so the caller gets all problems at once. Each
        // id triggers full scans of all products and modifier schemas, and only the first user of
        // each kind is named in the message.
        for (Guid id : guids) {
            ProductScale productScale = resolveCachedEntity(ProductScale.class, id);
            if (productScale.isDeleted()) {
                errors.add(new ErrorDto(String.format("Product scale '%s' is already deleted.", productScale.getName()), ALREADY_DELETED));
            }
            Optional<Product> product = em.getAll(Product.class).stream().filter(p -> productScale.equals(p.getProductScale())).findFirst();
            if (product.isPresent()) {
                errors.add(new ErrorDto(String.format("Product scale '%s' is used in product '%s'.", productScale.getName(), product.get().getName()), PRODUCT_SHOULD_NOT_HAVE_DELETED_PRODUCT_SCALE));
            }
            Optional<ModifierSchema> modifierSchema = em.getAll(ModifierSchema.class).stream().filter(s -> productScale.equals(s.getProductScale())).findFirst();
            if (modifierSchema.isPresent()) {
                errors.add(new ErrorDto(String.format("Product scale '%s' is used in modifier schema '%s'.", productScale.getName(), modifierSchema.get().getName()), PRODUCT_SHOULD_NOT_HAVE_DELETED_PRODUCT_SCALE));
            }
            productScales.add(productScale);
        }

        // One error cancels the whole batch, so no scale is deleted, and the result carries no
        // data.
        if (!errors.isEmpty()) return new ResultDto<>(errors, null);

        // Passing true marks the scales deleted. The response reads them back with
        // includeDeleted=true, so the scales that were just deleted still appear.
        ProductsService.deleteProductScales(productScales, true);
        return new ResultDto<>(getProductScalesByIds(true, guids));
    }

    /**
     * Восстанавливает помеченные на удаление шкалы продукта.
     *
     * @return шкалы продукта или информация по ошибкам восстановления.
     */
    @POST
    @Path("restore")
    public static ResultDto<Collection<ProductScaleDto>> restoreProductScales(@NotNull IdListDto dto) {
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndRestoreProductScales(dto));
    }

    private static ResultDto<Collection<ProductScaleDto>> validateAndRestoreProductScales(@NotNull IdListDto dto) {
        Collection<Guid> guids = dto.getItems().stream()
                .map(IdCodeDto::getId)
                .filter(Objects::nonNull)
                .map(Guid::fromUUID)
                .collect(Collectors.toList());

        List<ProductScale> productScales = new ArrayList<>();
        List<ErrorDto> errors = new ArrayList<>();
        for (Guid id : guids) {
            ProductScale productScale = resolveCachedEntity(ProductScale.class, id);
            // Every scale in the batch must currently be deleted; the message does not name the
            // scale that failed.
            if (!productScale.isDeleted()) {
                errors.add(new ErrorDto("Cannot restore non deleted product scale.", NON_DELETED));
            }
            productScales.add(productScale);
        }

        if (!errors.isEmpty()) return new ResultDto<>(errors, null);

        // Passing false clears the deleted mark. Restore does not check whether the scales are
        // used by products or modifier schemas.
        ProductsService.deleteProductScales(productScales, false);
        return new ResultDto<>(getProductScalesByIds(true, guids));
    }

}
