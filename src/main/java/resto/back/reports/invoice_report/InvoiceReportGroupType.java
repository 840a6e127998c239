/*
 * How the incoming invoice report groups its rows: by supplier, by product or by store.
 */
package resto.back.reports.invoice_report;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum InvoiceReportGroupType implements LocalizableName {
    SUPPLIER("По поставщикам"),
    PRODUCT("По товарам"),
    STORE("По складам");

    InvoiceReportGroupType(@NotNull String name) {
    }
}
