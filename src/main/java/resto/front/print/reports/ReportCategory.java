/*
 * Category under which a front report is listed: cash register reports, dish sales, rescue
 * (server) reports, special reports, and reports of the Plastek card processing.
 */
package resto.front.print.reports;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ReportCategory implements LocalizableName {
    CASH_REGISTER,
    DISH_SALE,
    RESCUE,
    SPECIAL,
    PLASTEK
}
