/*
 * Describes one line of the independent price list. The native product, container id, cost price
 * and allowed deviation live in the base item class, while this class adds the product-type rule,
 * product lookup by id and a log string. One forbidden-type set backs both the static pre-check
 * isProductTypeAllowed and validateItem, so the two always agree on which types are refused.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

/**
 * Элемент <b>независимого</b> прайс-листа.
 * <ul>
 * <li><i>нативный продукт</i> - продукт, цена которого отражена в элементе;
 * <li><i>единица налива</i> - единица, указывающая на один из контейнеров нативного продукта
 * либо на основную единицу его хранения;
 * <li><i>стоимость закупочная</i> - стоимость закупочная единицы налива;
 * <li><i>допустимое отклонение</i> - допустимое отклонение цены.
 * </ul>
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "priceList", clustered = true))
public class IndependentPriceListItem extends AbstractIncomingPriceListItem {

    /**
     * Types rejected as native products; EnumSet gives constant-time contains, and the
     * unmodifiable wrapper stops callers from changing the set.
     */
    private static final Set<ProductType> FORBIDDEN_NATIVE_PRODUCT_TYPES = Collections.unmodifiableSet(
            EnumSet.of(ProductType.OUTER, ProductType.SERVICE, ProductType.RATE, ProductType.MODIFIER));

    protected IndependentPriceListItem() {}

    public IndependentPriceListItem(@NotNull Product nativeProduct, @NotNull Guid containerId, @NotNull BigDecimal costPrice,
            BigDecimal allowablePriceDeviation) {

        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);
    }

    /**
     * Проверяет, может ли продукт указанного типа быть использован
     *
     * @param type тип продукта для проверки
     * @return {@code true} если тип не входит в список запрещеных типов
     */
    public static boolean isProductTypeAllowed(@NotNull ProductType type) {
        return !FORBIDDEN_NATIVE_PRODUCT_TYPES.contains(type);
    }

    @Override
    public boolean isProductUsed(@NotNull Product product) {
        // Compares ids rather than Product objects, so a different instance of the same product
        // still counts as used.
        return getNativeProduct().getId().equals(product.getId());
    }

    @Override
    public void validateItem(@NotNull ValidationInfo info) {
        ProductType nativeProductType = getNativeProduct().getType();
        // Only the native product's type is checked; a forbidden type adds an error carrying the
        // product name and localized type name, and a permitted type adds nothing to info.
        if (FORBIDDEN_NATIVE_PRODUCT_TYPES.contains(nativeProductType))
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductOfTypeCannotBeUsedInPriceList,
                    new Object[]{getNativeProduct().getName(), LocalizationUtil.getEnumName(nativeProductType)}));
    }

    @Override
    public String toStringOverride() {
        // Appends this item's fields to the base text; allowablePriceDeviation is not included.
        return String.format("%s {nativeProduct=%s, container=%s, costPrice=%s, deleted=%s}", super.toStringOverride(),
                getNativeProduct(),
                getContainerId(),
                getCostPrice(),
                isDeleted());
    }
}
