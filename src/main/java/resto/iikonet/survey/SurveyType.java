/*
 * What a survey item rates, as sent to the cloud service under its wire name: the courier, the
 * delivery operator, the delivered food, or the visit in general.
 */
package resto.iikonet.survey;

import org.jetbrains.annotations.NotNull;

public enum SurveyType {
    COMMON("common"),
    COURIER("courier"),
    DELIVERY_OPERATOR("deliveryOperator"),
    DELIVERY_FOOD("deliveryFood");

    @NotNull
    private final String name;

    SurveyType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
