/*
 * Which orders a cheque report counts: banquet orders, ordinary orders or both.
 */
package resto.back.reports.cheque_report;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ChequeReportOrderType implements LocalizableName {
    BANQUET("Банкеты"),
    REGULAR("Обычные заказы"),
    BOTH("Все заказы");

    ChequeReportOrderType(@NotNull String name) {
    }
}
