/*
 * The stages a dish goes through on the kitchen: queued, ready for cooking, four cooking stages,
 * completed and served.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum KitchenProductCookingStatus {
    QUEUED,
    READY_FOR_COOKING,
    COOKING_1,
    COOKING_2,
    COOKING_3,
    COOKING_4,
    COMPLETED,
    SERVED
}
