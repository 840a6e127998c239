/*
 * TODO-P8 header
 */
package resto.iikonet.survey;

public enum SurveyType {
    COMMON,
    COURIER,
    DELIVERY_FOOD,
    DELIVERY_OPERATOR
}
