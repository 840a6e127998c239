/*
 * How far a change of nutrition values spreads: recompute the product from its ingredients first
 * (RECALC_INGREDIENTS), or carry the product's values up to the products that use it
 * (RECALC_USAGES).
 */
package resto.back.store;

public enum NutritionValueRecalcStrategy {
    RECALC_INGREDIENTS,
    RECALC_USAGES
}
