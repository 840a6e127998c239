/*
 * What a guest survey item rates: the courier, the delivery operator, the delivered food, or the
 * visit in general.
 */
package resto.front.survey;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum SurveyType {
    COMMON,
    COURIER,
    DELIVERY_OPERATOR,
    DELIVERY_FOOD
}
