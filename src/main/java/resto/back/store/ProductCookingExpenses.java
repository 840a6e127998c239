/*
 * Cached persisted entity that pairs a product type for cooking with a cooking type and stores the
 * resulting energy and nutrient amounts. Fat, carbohydrate and fiber are not separate fields but
 * entries in the same component map, reached through ProductHelper's component keys. The full
 * constructor fills that map and persists the entity at once.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.ProductHelper;

/**
 * Энергетическая ценность и содержание белков, жиров и углеводов в продукте при приготовлении его будучи в качестве сырья
 */
@RootCachedEntity(
        loader = PersistedEntityLoader.class
)
public class ProductCookingExpenses extends PersistedEntity {
    /**
     * Продукт
     */
    private ProductTypeForCooking productType;

    /**
     * Вид приготовления после которого вычисляется энергетическая ценность и содержание белков, жиров и углеводов
     */
    private CookingType cookingType;

    /**
     * Энергетическая ценность в ккал в 100 грамм
     */
    private BigDecimal energy;

    /**
     * Питательные вещества и их количество
     */
    @NotNull
    private Map<NutritionComponent, BigDecimal> nutritionComponents;

    /**
     * Leaves the components map null; the nutrient getters and setters dereference it, so a map
     * must be set before they are used.
     */
    public ProductCookingExpenses() {
    }

    public ProductCookingExpenses(Guid id, ProductTypeForCooking type,
                                  CookingType cookingType, BigDecimal fat, BigDecimal carbohydrate, BigDecimal fiber,
                                  BigDecimal energy, @Nullable Map<NutritionComponent, BigDecimal> otherNutritionComponents) {
        super(id);
        this.productType = type;
        this.cookingType = cookingType;
        this.energy = energy;

        // The three named amounts go in first and otherNutritionComponents is merged over them, so
        // an entry there for the same key wins; for example, fat=5 with an extra map holding fat 7
        // makes getFat return 7.
        nutritionComponents = NutritionComponent.newEmptyComponentsMap();
        nutritionComponents.put(ProductHelper.getProteinComponent(), fiber);
        nutritionComponents.put(ProductHelper.getFatComponent(), fat);
        nutritionComponents.put(ProductHelper.getCarbohydrateComponent(), carbohydrate);
        if (otherNutritionComponents != null) {
            this.nutritionComponents.putAll(otherNutritionComponents);
        }

        // save() runs only after every field and the merged map are in place, so the stored state
        // is complete.
        save();
    }

    public ProductTypeForCooking getProductType() {
        return productType;
    }

    public void setProductType(ProductTypeForCooking productType) {
        this.productType = productType;
    }

    public CookingType getCookingType() {
        return cookingType;
    }

    public void setCookingType(CookingType cookingType) {
        this.cookingType = cookingType;
    }

    public BigDecimal getFat() {
        return nutritionComponents.get(ProductHelper.getFatComponent());
    }

    public void setFat(BigDecimal fat) {
        nutritionComponents.put(ProductHelper.getFatComponent(), fat);
    }

    public BigDecimal getCarbohydrate() {
        return nutritionComponents.get(ProductHelper.getCarbohydrateComponent());
    }

    public void setCarbohydrate(BigDecimal carbohydrate) {
        nutritionComponents.put(ProductHelper.getCarbohydrateComponent(), carbohydrate);
    }

    public BigDecimal getFiber() {
        // Fiber is read from the protein component entry, the same key the constructor and
        // setFiber use.
        return nutritionComponents.get(ProductHelper.getProteinComponent());
    }

    public void setFiber(BigDecimal fiber) {
        nutritionComponents.put(ProductHelper.getProteinComponent(), fiber);
    }

    public BigDecimal getEnergy() {
        return energy;
    }

    public void setEnergy(BigDecimal energy) {
        this.energy = energy;
    }

    @NotNull
    public Map<NutritionComponent, BigDecimal> getNutritionComponents() {
        // Read-only view over the live map; changes must go through the setters or
        // setNutritionComponents.
        return Collections.unmodifiableMap(nutritionComponents);
    }

    public void setNutritionComponents(@NotNull Map<NutritionComponent, BigDecimal> nutritionComponents) {
        // Replaces the reference with no copy, so the caller's map becomes this entity's state.
        this.nutritionComponents = nutritionComponents;
    }
}
