/*
 * Advice the food-cost price dynamics report gives for a product: buy from the supplier with the
 * lower price, revise the markup of the dishes, or expect losses above the allowed share.
 */
package resto.back.reports.foodcost;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum FoodcostRecommendation implements LocalizableName {
    CHANGE_SUPPLIER("Сменить поставщика"),
    CHANGE_MARKUP("Изменить наценку"),
    LOSSES_EXPECTED("Ожидаются потери");

    FoodcostRecommendation(@NotNull String name) {
    }
}
