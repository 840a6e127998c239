/*
 * Describes one line of a supplier price list, linking a supplier product to a native product and
 * container with a cost price held by the base item class. Type rules differ by role: validateItem
 * checks the native product against FORBIDDEN_PRODUCT_TYPES and the supplier product against
 * FORBIDDEN_SUPPLIER_PRODUCT_TYPES. The static isProductTypeAllowed requires a type to pass both
 * sets. isProductUsed counts a product referenced in either role.
 */
package resto.back.store.pricelist;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

/**
 * Элемент прайс-листа от поставщика.
 * В дополнение к {@link AbstractIncomingPriceListItem} содержит:
 * <ul>
 * <li><i>продукт поставщика</i> - продукт поставщика, цена которого отражена в текущем элементе.
 * </ul>
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "priceList", clustered = true)
})
public class SupplierPriceListItem extends AbstractIncomingPriceListItem {

    // Guava Function that maps an item to its supplier product.
    public final static Function<SupplierPriceListItem, Product> FUNCTION_SUPPLIER_PRODUCT = item -> item.getSupplierProduct();

    // Types rejected for the native product; public, unlike the supplier-product set.
    public final static Set<ProductType> FORBIDDEN_PRODUCT_TYPES = Collections.unmodifiableSet(
            EnumSet.of(
                    ProductType.OUTER,
                    ProductType.RATE,
                    ProductType.MODIFIER));
    // Types rejected for the supplier product; this set is narrower than the native one, so an
    // OUTER product may be a supplier product but not a native one.
    private static final Set<ProductType> FORBIDDEN_SUPPLIER_PRODUCT_TYPES = Collections.unmodifiableSet(
            EnumSet.of(ProductType.RATE, ProductType.MODIFIER));

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product supplierProduct;

    protected SupplierPriceListItem() {
        this.supplierProduct = null;
    }

    public SupplierPriceListItem(@org.jetbrains.annotations.NotNull Product nativeProduct,
            @org.jetbrains.annotations.NotNull Product supplierProduct,
            @org.jetbrains.annotations.NotNull Guid containerId,
            @org.jetbrains.annotations.NotNull BigDecimal costPrice,
            BigDecimal allowablePriceDeviation) {

        super(nativeProduct, containerId, costPrice, allowablePriceDeviation);

        this.supplierProduct = supplierProduct;
    }

    /**
     * Проверяет, что продукт указанного типа может быть использован в элементе поставщического прайс-листа
     *
     * @param type тип продукта для проверки
     * @return {@code true} если тип не входит в список запрещеных типов
     */
    public static boolean isProductTypeAllowed(@org.jetbrains.annotations.NotNull ProductType type) {
        // A type passes only if neither set contains it, so RATE, MODIFIER and OUTER are all
        // refused.
        return !FORBIDDEN_PRODUCT_TYPES.contains(type) && !FORBIDDEN_SUPPLIER_PRODUCT_TYPES.contains(type);
    }

    @Override
    public boolean isProductUsed(@org.jetbrains.annotations.NotNull Product product) {
        // Matches on id in either role, so a product used only as the supplier product still
        // counts as used.
        return getNativeProduct().getId().equals(product.getId()) || supplierProduct.getId().equals(product.getId());
    }

    @org.jetbrains.annotations.NotNull
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@org.jetbrains.annotations.NotNull Product supplierProduct) {
        // Replaces only the supplier side; native product, container and price stay unchanged, and
        // the new product's type is checked only when validateItem runs.
        this.supplierProduct = supplierProduct;
    }

    @Override
    public void validateItem(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Both checks always run, so an item with two forbidden products adds two errors to info.
        validateProductType(getNativeProduct(), info, FORBIDDEN_PRODUCT_TYPES);
        validateProductType(supplierProduct, info, FORBIDDEN_SUPPLIER_PRODUCT_TYPES);
    }

    private static void validateProductType(@org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull ValidationInfo info, Set<ProductType> forbiddenTypes) {
        ProductType type = product.getType();
        // Adds a localized error with the product name and type name when the type is in the given
        // set; otherwise leaves info untouched.
        if (forbiddenTypes.contains(type))
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductOfTypeCannotBeUsedInPriceList,
                    new Object[]{product.getName(), LocalizationUtil.getEnumName(type)}));
    }

    @Override
    public String toStringOverride() {
        // Unlike the independent item's text, this one also lists the supplier product.
        return String.format("%s {nativeProduct=%s, container=%s, supplierProduct=%s, costPrice=%s, deleted=%s}", super.toStringOverride(),
                getNativeProduct(),
                getContainerId(),
                getSupplierProduct(),
                getCostPrice(),
                isDeleted());
    }
}
