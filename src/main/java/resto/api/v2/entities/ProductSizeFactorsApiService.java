/*
 * Serves REST endpoints that read and edit a product's scale, which of its sizes are disabled, and
 * per-size factor tables. Reads build a ProductScaleDto from the product's scale plus every
 * ProductSize that belongs to that scale. Writes run inside EntityManager.callTransacted: validate
 * the DTO, deep-clone the cached product, merge disabled sizes and factor maps into the clone,
 * save it through ProductsService.updateProduct, then re-read it for the response. Validation
 * problems come back as ErrorDto lists inside a ResultDto, and nothing is saved when any are
 * found.
 */
package resto.api.v2.entities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;
import resto.api.RestoPermissions;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ProductScaleDto;
import resto.api.v2.entities.dto.ProductSizeDto;
import resto.api.v2.entities.dto.ProductSizeFactorDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeFactors;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.permissions.Permission;
import resto.utils.DecimalUtils;

/**
 * The CAN_EDIT_NOMENCLATURE permission annotation sits on the class, so it covers every endpoint
 * here, the read-only GETs included.
 */
@Path("v2/entities/products")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
@RestoPermissions(Permission.CAN_EDIT_NOMENCLATURE)
public class ProductSizeFactorsApiService {

    @GET
    @Path("productScales")
    public static Map<UUID, ProductScaleDto> getProductScales(
            @QueryParam("includeDeletedProducts") boolean includeDeleted,
            @QueryParam("productId") @Nullable List<UUID> productIds) {
        // A null or empty id list leaves guids null, which disables the id filter, so every
        // product (subject to the deleted flag) is returned.
        Set<Guid> guids = productIds != null && !productIds.isEmpty()
                ? productIds.stream().map(Guid::fromUUID).collect(Collectors.toSet())
                : null;
        Map<UUID, ProductScaleDto> result = new HashMap<>();
        // Products without a scale still get a key, mapped to a null value, because
        // getProductScaleByProduct returns null for them.
        RestoServiceLocator.get(EntityManager.class)
                .getAll(Product.class)
                .stream()
                .filter(p -> includeDeleted || !p.isDeleted())
                .filter(p -> guids == null || guids.contains(p.getId()))
                .forEach(p -> result.put(p.getId().toUUID(), getProductScaleByProduct(p)));
        return result;
    }

    @POST
    @Path("productScales")
    @Consumes("application/x-www-form-urlencoded")
    public static Map<UUID, ProductScaleDto> listProductScales(
            @FormParam("includeDeletedProducts") boolean includeDeleted,
            @FormParam("productId") @Nullable List<UUID> productIds) {
        // Gives the same result as the GET variant, with the parameters read from a form body
        // instead of the query string.
        return getProductScales(includeDeleted, productIds);
    }

    @GET
    @Path("{productId}/productScale")
    public static ResultDto<ProductScaleDto> getProductScale(
            @PathParam("productId") UUID productId) {
        return getProductScale(Guid.fromUUID(productId));
    }

    /**
     * Guid overload, also used after an update to re-read the saved product.
     */
    private static ResultDto<ProductScaleDto> getProductScale(Guid productId) {
        var product = EntityResolverHelper.resolveCachedEntity(Product.class, productId);
        return new ResultDto<>(getProductScaleByProduct(product));
    }

    @Nullable
    private static ProductScaleDto getProductScaleByProduct(Product product) {
        ProductScale productScale = product.getProductScale();
        if (productScale == null) {
            return null;
        }
        // Sizes are found by scanning all ProductSize entities and keeping those whose scale
        // equals this one.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<ProductSize> sizes = em.getAll(ProductSize.class)
                .stream()
                .filter(productSize -> productSize.getProductScale().equals(productScale))
                .collect(Collectors.toList());
        return new ProductScaleDto(productScale, sizes, product);
    }

    @POST
    @Path("{productId}/productScale")
    public static ResultDto<ProductScaleDto> updateProduct(
            @PathParam("productId") UUID productId,
            @NotNull ProductScaleDto dto) {
        // Validation, the merge and the save all run in one transaction.
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndUpdateProduct(productId, dto));
    }

    private static ResultDto<ProductScaleDto> validateAndUpdateProduct(UUID productId,
            @NotNull ProductScaleDto dto) {
        var product = EntityResolverHelper.resolveCachedEntity(Product.class, productId);
        // Only DISH, MODIFIER and PREPARED products may be given a scale for the first time; a
        // product that already has a scale skips this type check.
        if (product.getProductScale() == null
                && product.getType() != ProductType.DISH
                && product.getType() != ProductType.MODIFIER
                && product.getType() != ProductType.PREPARED) {
            List<ErrorDto> errors = new ArrayList<>();
            errors.add(new ErrorDto(
                    String.format("Cannot set product scale to product with type %s.",
                            product.getType()),
                    ErrorCodesDto.INCOMPATIBLE_PRODUCT_TYPE
            ));
            return new ResultDto<>(errors, null);
        }
        return validateAndUpdateProduct(product, dto);
    }

    private static ResultDto<ProductScaleDto> validateAndUpdateProduct(Product product,
            @NotNull ProductScaleDto productScaleDto) {
        List<ErrorDto> errors = validateProductScale(productScaleDto, product.getType());
        if (!errors.isEmpty()) {
            // The submitted DTO is echoed back with the errors and the product is left untouched.
            return new ResultDto<>(errors, productScaleDto);
        }

        var productScale = EntityResolverHelper.resolveCachedEntity(ProductScale.class,
                productScaleDto.getId());
        // Edits go onto a deep clone of the cached product, and only the clone is passed to
        // updateProduct.
        var productToUpdate = EntityUtil.deepClone(product);
        // A product with no disabled set or no factors starts from empty containers; if they are
        // still empty after the merge they are stored as null.
        var disabledProductSizeIds = productToUpdate.getDisabledProductSizes() != null
                ? productToUpdate.getDisabledProductSizes() : new HashSet<Guid>();
        var productSizeFactors = productToUpdate.getProductSizeFactors() != null
                ? productToUpdate.getProductSizeFactors() : new ProductSizeFactors();

        // Only sizes listed in the DTO are touched; sizes left out keep their current disabled
        // state and factors.
        for (var productSizeDto : productScaleDto.getProductSizes()) {
            Guid productSizeId = Guid.fromUUID(productSizeDto.getId());
            // A null disabled flag counts as enabled and re-enables the size.
            if (productSizeDto.getDisabled() != null && productSizeDto.getDisabled()) {
                disabledProductSizeIds.add(productSizeId);
            } else {
                disabledProductSizeIds.remove(productSizeId);
            }

            // Maps each band's start number to its factor; TreeMap keeps the bands in ascending
            // order of start number.
            NavigableMap<BigDecimal, BigDecimal> factorsByStartNumber = new TreeMap<>();
            // For example, factors [(default start, default factor), (5, 1.5)] give a two-entry
            // map. A lone default factor instead removes the size's entry, so the size falls back
            // to having no custom factor.
            boolean isMultipleSizeFactor = productSizeDto.getFactors().size() > 1;
            // Sorts the DTO's own list in place; validateProductSizeFactors already sorted it the
            // same way.
            Collections.sort(productSizeDto.getFactors(),
                    (f1, f2) -> Integer.compare(f1.getStartNumber(), f2.getStartNumber()));
            for (var productSizeFactorDto : productSizeDto.getFactors()) {
                if (isDefaultSizeFactor(productSizeFactorDto)) {
                    if (isMultipleSizeFactor) {
                        factorsByStartNumber.put(new BigDecimal(productSizeFactorDto.getStartNumber()),
                                productSizeFactorDto.getFactor());
                    } else {
                        // A lone default factor means the size has no custom factors
                        ProductSize productSize = EntityResolverHelper.resolveCachedEntity(
                                ProductSize.class, productSizeId);
                        productSizeFactors.getFactors().remove(productSize);
                    }
                } else {
                    factorsByStartNumber.put(new BigDecimal(productSizeFactorDto.getStartNumber()),
                            productSizeFactorDto.getFactor());
                }
            }
            // A non-empty map replaces the size's whole previous map rather than merging into it.
            if (!factorsByStartNumber.isEmpty()) {
                ProductSize productSize = EntityResolverHelper.resolveCachedEntity(
                        ProductSize.class, productSizeId);
                productSizeFactors.getFactors().put(productSize, factorsByStartNumber);
            }
        }

        productToUpdate.setProductScale(productScale);
        if (!disabledProductSizeIds.isEmpty()) {
            productToUpdate.setDisabledProductSizes(disabledProductSizeIds);
        } else {
            productToUpdate.setDisabledProductSizes(null);
        }

        // An empty factor container is stored as null, not as an empty object.
        if (!productSizeFactors.getFactors().isEmpty()) {
            productToUpdate.setProductSizeFactors(productSizeFactors);
        } else {
            productToUpdate.setProductSizeFactors(null);
        }

        ProductsService.updateProduct(ByValue.wrap(productToUpdate), false, false);
        // The response is rebuilt from the product as resolved after the save, not from the
        // request.
        return getProductScale(productToUpdate.getId());
    }

    private static List<ErrorDto> validateProductScale(
            @NotNull ProductScaleDto productScaleDto, ProductType productType) {
        List<ErrorDto> errors = new ArrayList<>();
        var productScale = EntityResolverHelper.resolveCachedEntity(ProductScale.class,
                productScaleDto.getId());
        // A deleted scale stops validation at once, so size and factor errors are not reported in
        // that case.
        if (productScale.isDeleted()) {
            errors.add(new ErrorDto(String.format("Product scale %s is deleted.", productScaleDto.getId()),
                    ErrorCodesDto.PRODUCT_SHOULD_NOT_HAVE_DELETED_PRODUCT_SCALE));
            return errors;
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // These are the valid size ids for the requested scale; any size id outside this set is
        // rejected.
        var productSizeIds = em.getAll(ProductSize.class)
                .stream()
                .filter(productSize -> productSize.getProductScale().equals(productScale))
                .map(Entity::getId)
                .collect(Collectors.toSet());
        for (var productSizeDto : productScaleDto.getProductSizes()) {
            var productSizeId = Guid.fromUUID(productSizeDto.getId());
            // An unknown size is reported and its factors are not checked, but the loop continues,
            // so one response collects errors for every size.
            if (!productSizeIds.contains(productSizeId)) {
                errors.add(new ErrorDto(String.format("Wrong product size id: %s.", productSizeDto.getId()),
                        ErrorCodesDto.PRODUCT_SIZE_IS_NOT_INCLUDED_IN_CURRENT_PRODUCT_SCALE));
                continue;
            }
            validateProductSizeFactors(productSizeDto, productType, errors);
        }

        return errors;
    }

    private static void validateProductSizeFactors(ProductSizeDto productSizeDto,
            ProductType productType, List<ErrorDto> errors) {
        List<ProductSizeFactorDto> productSizeFactorDtos = productSizeDto.getFactors();
        // Every listed size must carry at least one factor; to clear a size's custom factors, a
        // client sends the single default factor.
        if (productSizeFactorDtos.isEmpty()) {
            errors.add(new ErrorDto(String.format("Factor is not specified for product size %s.",
                    productSizeDto.getName()),
                    ErrorCodesDto.PRODUCT_SIZE_FACTOR_IS_NOT_SPECIFIED));
            return;
        }
        // Only MODIFIER products may have several factor bands per size.
        if (productSizeFactorDtos.size() > 1 && productType != ProductType.MODIFIER) {
            errors.add(new ErrorDto(String.format("Too many factors are specified for product size %s.",
                    productSizeDto.getName()),
                    ErrorCodesDto.INCOMPATIBLE_PRODUCT_TYPE));
            return;
        }
        Collections.sort(productSizeFactorDtos,
                (f1, f2) -> Integer.compare(f1.getStartNumber(), f2.getStartNumber()));

        var factorDto = productSizeFactorDtos.get(0);
        // The first band must start at the default factor's start number, which the error message
        // gives as 0.
        if (factorDto.getStartNumber() != ProductSizeFactorDto.DEFAULT_FACTOR_DTO
                .getStartNumber()) {
            errors.add(new ErrorDto(String.format("Start number should be 0 for product size %s.",
                    productSizeDto.getName()),
                    ErrorCodesDto.WRONG_START_NUMBER));
        }
        validateProductSizeFactor(factorDto.getFactor(), productSizeDto.getName(), errors);
        // Because the list is sorted ascending, a strictly increasing check reduces to rejecting
        // equal neighbours. For example, starts [0, 3, 3] produce one error at the second 3.
        for (int i = 1; i < productSizeFactorDtos.size(); i++) {
            var nextFactorDto = productSizeFactorDtos.get(i);
            if (factorDto.getStartNumber() == nextFactorDto.getStartNumber()) {
                errors.add(new ErrorDto(String.format("Next start number should be greater then previous for product size %s.",
                        productSizeDto.getName()),
                        ErrorCodesDto.WRONG_START_NUMBER));
            }
            validateProductSizeFactor(nextFactorDto.getFactor(), productSizeDto.getName(), errors);
            factorDto = nextFactorDto;
        }
    }

    private static void validateProductSizeFactor(BigDecimal factor, String productSizeName,
            List<ErrorDto> errors) {
        // A null factor also fails this check, so missing factors are reported here and not as an
        // exception.
        if (!DecimalUtils.isNotNullAndPositive(factor)) {
            errors.add(new ErrorDto(String.format("Factor should be a positive number for product size %s.",
                    productSizeName),
                    ErrorCodesDto.INVALID_PRODUCT_SIZE_FACTOR));
        }
    }

    /**
     * A factor counts as default only when both its start number and its factor value match
     * DEFAULT_FACTOR_DTO.
     */
    private static boolean isDefaultSizeFactor(ProductSizeFactorDto dto) {
        return dto.getStartNumber() == ProductSizeFactorDto.DEFAULT_FACTOR_DTO.getStartNumber()
                && DecimalUtils.areEqual(dto.getFactor(),
                ProductSizeFactorDto.DEFAULT_FACTOR_DTO.getFactor());
    }

    @DELETE
    @Path("{productId}/productScale")
    public static ResultDto<UUID> removeProductScale(
            @PathParam("productId") UUID productId) {
        // The lookup and the save run in one transaction.
        return RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> validateAndRemoveProductScale(productId));
    }

    private static ResultDto<UUID> validateAndRemoveProductScale(UUID productId) {
        var product = EntityResolverHelper.resolveCachedEntity(Product.class, productId);
        var productScale = product.getProductScale();
        // A product without a scale returns success with null data and nothing is saved, so
        // repeating the call is harmless.
        if (productScale == null) {
            return new ResultDto<>(null);
        }
        var productToUpdate = EntityUtil.deepClone(product);
        // Only the scale reference is cleared; the product's disabled sizes and size factors are
        // left as they were.
        productToUpdate.setProductScale(null);
        ProductsService.updateProduct(ByValue.wrap(productToUpdate), false, false);
        // Returns the id of the scale that was detached.
        return new ResultDto<>(productScale.getId().toUUID());
    }

}
