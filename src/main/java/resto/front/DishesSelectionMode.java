/*
 * How a dish is picked on the front: a short click that opens the modifiers popup, or a short click
 * that adds the dish at once.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DishesSelectionMode {
    SHORT_CLICK_WITH_POPUP,
    SHORT_CLICK_WITHOUT_POPUP
}
