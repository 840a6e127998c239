/*
 * Holds one product line of a menu change document: the product and size, the departments it
 * covers, a new price, tax and cooking-place settings, boxed flags, and per client price category
 * prices and inclusion flags. All values are set once in the constructor and read through getters;
 * only id is non-final. Equality and hash code compare the change content but ignore id and
 * departments. As a result, two items that differ only in their departments are equal and fall
 * into one entry of a hash set or map. The type parameters leave the concrete department, product,
 * size, tax, cooking place and price category types to subclasses.
 */
package resto.db.upgrade.helpers;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.DecimalUtils;

/** Продукт в документе с указанием нового значения цены или состава. */
public abstract class TreeMenuChangeDocumentItemMerged<TDepartment, TProduct, TProductSize, TTaxCategory, TCookingPlaceType, TClientPriceCategory>  {

    /**
     * Not final and protected, so subclasses can reassign it; it takes no part in equals, hashCode
     * or toString.
     */
    protected Guid id;

    /**
     * Owned copy of the departments passed in. getDepartments hands out this same mutable set, so
     * a caller can add or remove departments without changing equality.
     */
    protected final Set<TDepartment> departments;

    protected final TProduct product;

    protected final TProductSize productSize;

    /**
     * Boxed flag that may be null; equals treats two nulls as equal through Objects.equals, and
     * the same holds for isDishOfDay and isFlyerProgram.
     */
    protected final Boolean including;

    protected final BigDecimal newPrice;

    protected final TTaxCategory taxCategory;

    protected final boolean isTaxCategoryEnabled;

    protected final TCookingPlaceType cookingPlaceType;

    protected final Boolean isDishOfDay;

    protected final Boolean isFlyerProgram;

    /**
     * Stored by reference as given, not copied, so later changes by the caller show through the
     * getter and alter equals and hashCode; includeForCategories is handled the same way.
     */
    protected final Map<TClientPriceCategory, BigDecimal> pricesForCategories;

    protected final Map<TClientPriceCategory, Boolean> includeForCategories;

    protected final Guid containerId;

    protected TreeMenuChangeDocumentItemMerged(Guid id,
                                               @NotNull Collection<TDepartment> departments,
                                               TProduct product,
                                               TProductSize productSize,
                                               Boolean including,
                                               BigDecimal newPrice, TTaxCategory taxCategory, boolean isTaxCategoryEnabled, TCookingPlaceType cookingPlaceType, Boolean isDishOfDay, Boolean isFlyerProgram, Map<TClientPriceCategory, BigDecimal> pricesForCategories, Map<TClientPriceCategory, Boolean> includeForCategories, Guid containerId) {
        // The set is created before the copy, so duplicate departments in the argument collapse to
        // one, and a null argument fails in addAll with NullPointerException.
        this.departments = new HashSet<>();
        this.id = id;
        this.departments.addAll(departments);
        this.product = product;
        this.productSize = productSize;
        this.including = including;
        this.newPrice = newPrice;
        this.taxCategory = taxCategory;
        this.isTaxCategoryEnabled = isTaxCategoryEnabled;
        this.cookingPlaceType = cookingPlaceType;
        this.isDishOfDay = isDishOfDay;
        this.isFlyerProgram = isFlyerProgram;
        this.pricesForCategories = pricesForCategories;
        this.includeForCategories = includeForCategories;
        this.containerId = containerId;
    }

    public Guid getId() {
        return id;
    }

    public Set<TDepartment> getDepartments() {
        return departments;
    }

    public TProduct getProduct() {
        return product;
    }

    public TProductSize getProductSize() {
        return productSize;
    }

    public Boolean isIncluding() {
        return including;
    }

    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public TTaxCategory getTaxCategory() {
        return taxCategory;
    }

    public boolean isTaxCategoryEnabled() {
        return isTaxCategoryEnabled;
    }

    public TCookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public Boolean isDishOfDay() {
        return isDishOfDay;
    }

    public Boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    public Map<TClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    public Map<TClientPriceCategory, Boolean> getIncludeForCategories() {
        return includeForCategories;
    }

    public Guid getContainerId() {
        return containerId;
    }

    // id и departments в equals и hashCode не учитываются
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreeMenuChangeDocumentItemMerged<?, ?, ?, ?,?,?> that = (TreeMenuChangeDocumentItemMerged<?,?,?,?,?,?>) o;

        // newPrice is compared with DecimalUtils.areEqual instead of Objects.equals, while every
        // other field, including the boxed primitive isTaxCategoryEnabled, uses Objects.equals.
        return Objects.equals(including, that.including) &&
                Objects.equals(isDishOfDay, that.isDishOfDay) &&
                Objects.equals(isFlyerProgram, that.isFlyerProgram) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                DecimalUtils.areEqual(newPrice, that.newPrice) &&
                Objects.equals(taxCategory, that.taxCategory) &&
                Objects.equals(isTaxCategoryEnabled, that.isTaxCategoryEnabled) &&
                Objects.equals(cookingPlaceType, that.cookingPlaceType) &&
                Objects.equals(pricesForCategories, that.pricesForCategories) &&
                Objects.equals(includeForCategories, that.includeForCategories) &&
                Objects.equals(containerId, that.containerId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, again leaving out id and departments.
        return Objects.hash(including, isDishOfDay, isFlyerProgram, product, productSize, DecimalUtils.hashCode(newPrice), taxCategory, isTaxCategoryEnabled, cookingPlaceType, pricesForCategories, includeForCategories, containerId);
    }

    @Override
    public String toString() {
        // Prints only product, size, departments and price, so two items that differ in tax, flags
        // or category maps print the same; departments appear here though equality ignores them.
        return String.format("%s {product=%s, productSize=%s, departments=%s, newPrice=%s}",
                getClass().getSimpleName(),
                product,
                productSize,
                departments,
                newPrice);
    }
}
