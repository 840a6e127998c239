/*
 * Activity a cash-flow category belongs to in the cash-flow report: operational, investment or
 * financial.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CashFlowType implements LocalizableName {
    OPERATIONAL("Операционная деятельность"),
    INVESTMENT("Инвестиционная деятельность"),
    FINANCE("Финансовая деятельность");

    CashFlowType(@NotNull String name) {
    }
}
