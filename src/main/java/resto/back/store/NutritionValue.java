/*
 * Holds nutrition data: an energy amount plus a map from nutrition component to amount, optionally
 * tied to a set of departments and a product size. The fat, carbohydrate and fiber accessors read
 * and write fixed entries of that same map, keyed by components from ProductHelper, so the map and
 * the named accessors always share state. Getters hand out read-only wrappers, while setters
 * replace fields or write into the underlying map directly.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

@DataClassEntityField
public class NutritionValue {
    /**
     * Shared zero value with no departments and no size, zero energy and the common-components map
     * from NutritionComponent.newCommonComponentsZeroMap().
     */
    public static final NutritionValue ZERO = new NutritionValue(null, null, BigDecimal.ZERO,
            NutritionComponent.newCommonComponentsZeroMap());

    @Nullable
    private Set<DepartmentEntity> departments;
    @Nullable
    private ProductSize productSize;

    @Updatable
    @DefaultNumber(0)
    private BigDecimal energyAmount = BigDecimal.ZERO;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<NutritionComponent, BigDecimal> nutritionComponents;

    @ConstructorWithoutArgs(publicInSharp = true)
    public NutritionValue() {
        // Leaves the map null while energyAmount keeps its BigDecimal.ZERO initializer; every
        // component accessor dereferences the map, so setNutritionComponents must be called before
        // any of them.
        nutritionComponents = null;
    }

    /**
     * Starts from a fresh empty components map and fills exactly three entries; fiberAmount is
     * stored under the protein component key, the same key that getFiberAmount and setFiberAmount
     * use.
     */
    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize,
            BigDecimal energyAmount, BigDecimal fiberAmount, BigDecimal fatAmount, BigDecimal carbohydrateAmount) {
        this.departments = departments;
        this.productSize = productSize;
        this.energyAmount = energyAmount;
        nutritionComponents = NutritionComponent.newEmptyComponentsMap();
        nutritionComponents.put(ProductHelper.getProteinComponent(), fiberAmount);
        nutritionComponents.put(ProductHelper.getFatComponent(), fatAmount);
        nutritionComponents.put(ProductHelper.getCarbohydrateComponent(), carbohydrateAmount);
    }

    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize,
            BigDecimal energyAmount,
            @org.jetbrains.annotations.NotNull Map<NutritionComponent, BigDecimal> nutritionComponents) {
        this.departments = departments;
        this.productSize = productSize;
        this.energyAmount = energyAmount;
        // Keeps the caller's map itself rather than a copy, so later component setters write into
        // that map.
        this.nutritionComponents = nutritionComponents;
    }

    public NutritionValue(@Nullable Set<DepartmentEntity> departments, @Nullable ProductSize productSize) {
        this.departments = departments;
        this.productSize = productSize;

        // energyAmount is not assigned here and stays at BigDecimal.ZERO, matching the zero
        // amounts in the common components map.
        this.nutritionComponents = NutritionComponent.newCommonComponentsZeroMap();
    }

    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // A null set stays null instead of becoming an empty set, so callers must tell "no
        // departments given" apart from an empty set.
        return departments == null ? null : Collections.unmodifiableSet(departments);
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    public void setEnergyAmount(BigDecimal energyAmount) {
        this.energyAmount = energyAmount;
    }

    @Nullable
    public BigDecimal getFiberAmount() {
        // Returns null when the map has no entry for the protein component, which is why the
        // getter is marked nullable.
        return nutritionComponents.get(ProductHelper.getProteinComponent());
    }

    public void setFiberAmount(BigDecimal fiberAmount) {
        nutritionComponents.put(ProductHelper.getProteinComponent(), fiberAmount);
    }

    @Nullable
    public BigDecimal getFatAmount() {
        return nutritionComponents.get(ProductHelper.getFatComponent());
    }

    public void setFatAmount(BigDecimal fatAmount) {
        nutritionComponents.put(ProductHelper.getFatComponent(), fatAmount);
    }

    @Nullable
    public BigDecimal getCarbohydrateAmount() {
        return nutritionComponents.get(ProductHelper.getCarbohydrateComponent());
    }

    public void setCarbohydrateAmount(BigDecimal carbohydrateAmount) {
        nutritionComponents.put(ProductHelper.getCarbohydrateComponent(), carbohydrateAmount);
    }

    @org.jetbrains.annotations.NotNull
    public Map<NutritionComponent, BigDecimal> getNutritionComponents() {
        // Read-only view over the live map: later setter calls show through it, but writes must go
        // through the setters.
        return Collections.unmodifiableMap(nutritionComponents);
    }

    public void setNutritionComponents(Map<NutritionComponent, BigDecimal> nutritionComponents) {
        this.nutritionComponents = nutritionComponents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        NutritionValue that = (NutritionValue) o;
        // Energy is compared through DecimalUtils.areEqual, while component amounts go through Map
        // equality and thus BigDecimal.equals, which counts scale, so 1.0 and 1.00 in the map make
        // two values unequal.
        return Objects.equals(departments, that.departments)
                && Objects.equals(productSize, that.productSize)
                && DecimalUtils.areEqual(energyAmount, that.energyAmount)
                && Objects.equals(nutritionComponents, that.nutritionComponents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(departments, productSize,
                energyAmount == null ? BigDecimal.ZERO : energyAmount.stripTrailingZeros(), nutritionComponents);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NutritionValue{");
        sb.append("departments=").append(departments);
        sb.append(", productSize=").append(productSize);
        sb.append(", energyAmount=").append(energyAmount);
        sb.append(", nutritionComponents=").append(nutritionComponents);
        sb.append('}');
        return sb.toString();
    }
}
