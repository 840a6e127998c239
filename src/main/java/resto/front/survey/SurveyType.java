/*
 * What a guest survey item rates: the courier, the delivery operator, the delivered food, or the
 * visit in general.
 */
package resto.front.survey;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SurveyType implements LocalizableName {
    COMMON,
    COURIER,
    DELIVERY_OPERATOR,
    DELIVERY_FOOD
}
