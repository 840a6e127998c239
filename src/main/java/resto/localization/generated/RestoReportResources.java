/*
 * Resource keys of the texts of the built-in reports: one constant per message of the RestoReportResources .resx resources, whose
 * resource id is the constant's name. The text is looked up through LocalizationUtil.
 */
package resto.localization.generated;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Keys of the texts used by the built-in reports, grouped by a name prefix per report: address
 * parts, personal, profit-and-loss, salary and store turnover reports, plus a grand total. Each
 * constant is handed to the localization lookup as a LocalizedMessages and resolves through
 * getResId. Renaming or removing a constant changes or drops its key, so the matching resource
 * entry must change with it.
 */
public enum RestoReportResources implements LocalizedMessages {
    AddressFormat,
    AddressPartsDelimiter,
    Address_building,
    Address_doorphone,
    Address_entrance,
    Address_flat,
    Address_floor,
    Address_house,
    Address_index,
    Address_street,
    Address_uaeAddressDetails,
    Address_uaeStreet,
    PersonalReport_bonuses,
    PersonalReport_date,
    PersonalReport_dayTotal,
    PersonalReport_deductions,
    PersonalReport_department,
    PersonalReport_earlyLeavingTime,
    PersonalReport_interval,
    PersonalReport_lateComingTime,
    PersonalReport_on_period_end,
    PersonalReport_on_period_start,
    PersonalReport_role,
    PersonalReport_sessionName,
    PersonalReport_sumCounted,
    PersonalReport_sumDishReceipts,
    PersonalReport_sumOrderReceipts,
    PersonalReport_timeCounted,
    PersonalReport_userAdditions,
    PersonalReport_userDeductions,
    ProfitAndLossReport_cost_of_goods_sold,
    ProfitAndLossReport_expenses,
    ProfitAndLossReport_gross_profit,
    ProfitAndLossReport_income,
    ProfitAndLossReport_net_income,
    ProfitAndLossReport_ordinary_profit,
    ProfitAndLossReport_other_expenses,
    ProfitAndLossReport_other_income,
    ProfitAndLossReport_total,
    Report_grand_total,
    SalaryReport_advances,
    SalaryReport_credit,
    SalaryReport_early_penalty,
    SalaryReport_employeeAcceptedHours,
    SalaryReport_employeeAdvanceSum,
    SalaryReport_employeeCode,
    SalaryReport_employeeDishesSales,
    SalaryReport_employeeInitialBalance,
    SalaryReport_employeeMainRole,
    SalaryReport_employeeName,
    SalaryReport_employeeOrdersSales,
    SalaryReport_employeeOutgoingBalance,
    SalaryReport_employeePaymentPerHourSum,
    SalaryReport_employeeSteadySalarySum,
    SalaryReport_late_penalty,
    SalaryReport_miss_penalty,
    SalaryReport_otherPayments,
    SalaryReport_other_bonuses,
    SalaryReport_other_penalty,
    SalaryReport_payments,
    SalaryReport_salesPercent,
    SalaryReport_shortage,
    SalaryReport_tariff_hour,
    SalaryReport_total,
    SalaryReport_totalEarnings,
    StoreTurnoverReport_VAT,
    StoreTurnoverReport_amount,
    StoreTurnoverReport_sum,
    StoreTurnoverReport_withVat,
    StoreTurnoverReport_withoutVat;

    /**
     * The key is the constant's name exactly as declared, case and underscores included. For
     * example, SalaryReport_total yields "SalaryReport_total", so the resource entry must be
     * spelled the same way. Adding a constant needs no other change in this enum.
     */
    @NotNull
    @Override
    public String getResId() {
        return name();
    }
}
