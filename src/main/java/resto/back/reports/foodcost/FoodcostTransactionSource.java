/*
 * Which documents' write-offs the food-cost analysis takes into account: outgoing invoices, and
 * sales documents created automatically by closed sessions or entered manually.
 */
package resto.back.reports.foodcost;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum FoodcostTransactionSource implements LocalizableName {
    OUTGOING_INVOICE("Расходные накладные"),
    SALES_DOCUMENT_AUTO("Акты реализации по кассовым сменам"),
    SALES_DOCUMENT_MANUAL("Акты реализации, созданные вручную");

    FoodcostTransactionSource(@NotNull String name) {
    }
}
