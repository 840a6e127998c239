/*
 * The first difference found between two versions of an incentive program, in the order the
 * comparison checks the settings, or EQUAL when the compared settings are the same.
 */
package resto.incentive;

public enum ProgramDelta {
    EQUAL,
    ACTIVE,
    AVAILABILITY_PERIOD,
    INCENTIVE_TYPE,
    DEPARTMENTS,
    COOKING_PLACES,
    COOKING_PLACE_DISTRIBUTION_TYPE,
    RESTAURANT_SECTIONS,
    FILTERING_BY_PAYMENT_TYPES,
    PAYMENT_TYPES,
    SEARCH_INFO_TYPE,
    SEARCH_INFO_ELEMENTS,
    CALCULATION_TYPE,
    COMPENSATION_TYPE,
    COMPENSATION_TYPE_FIXED_VALUE,
    REVENUE_MAP,
    REVENUE_CALCULATION_TYPE,
    REVENUE_PERIOD,
    REVENUE_PAY_ONCE,
    REVENUE_AMOUNT_TYPE_FROM,
    REVENUE_MONTH_KPI_TYPE,
    QUANTITY_PAY_ONCE,
    QUANTITY_MAP,
    TIME_CONSTRAINT,
    TIME_CONSTRAINT_PERIOD,
    TIME_CONSTRAINT_TYPE,
    CONCEPTIONS;

    public boolean isEqual() {
        return this == EQUAL;
    }
}
