/*
 * Fixed catalogue of report sources, each constant carrying the category, report type and data
 * requirements that FrontReport(ReportSource) copies into a new report. Every constant except
 * CUSTOM_TEMPLATE_REPORT passes all three through the four-argument constructor; that one uses the
 * one-argument form and leaves them null, which is why the getters are nullable.
 */
package resto.front.print.reports;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ReportSource implements LocalizableName {
    /**
     * With category, type and requirements all null, this constant makes FrontReport(ReportSource)
     * throw at its type check, so a report for it goes through the FrontReport constructor that
     * takes explicit values.
     */
    CUSTOM_TEMPLATE_REPORT("Пользовательский шаблон"),
    /**
     * Along with CAFE_SESSION_FULL_REPORT, one of only two constants whose type is not
     * ReportType.REGULAR; each maps to the ReportType constant of the same name.
     */
    X_REPORT("X-отчет", ReportCategory.CASH_REGISTER, ReportType.X_REPORT, ReportRequirements.REQUIRES_EVENTS),
    /**
     * RESCUE and DISH_SALE sources use REQUIRES_SERVER, except ORDERS_SUMMARY_REPORT, which uses
     * REQUIRES_ORDERS.
     */
    SALES_BY_TYPE_WITH_TAX_SERVER_REPORT("011 Общая выручка по типам с налогами", ReportCategory.RESCUE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    SERVER_HOURLY_REPORT("012 Общая выручка почасовая", ReportCategory.RESCUE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    SALES_BY_WAITER_SERVER_REPORT("013 Общая выручка по официантам", ReportCategory.RESCUE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    ORDERS_SUMMARY_REPORT("015 Краткий отчёт по открытым заказам и продажам в разрезе залов", ReportCategory.RESCUE, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    SALES_BY_PAYMENT_TYPE_SERVER_REPORT("016 Чеки по типам оплаты", ReportCategory.RESCUE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    DISH_EXPENSE_SERVER_REPORT("021 Общий расход блюд", ReportCategory.DISH_SALE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    SERVER_SALES_REPORT("023 Общие продажи блюд", ReportCategory.DISH_SALE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    SERVER_WRITEOFF_REPORT("024 Общие списания блюд", ReportCategory.DISH_SALE, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    /**
     * SPECIAL sources mix all three requirement values, so the requirements cannot be inferred
     * from the category.
     */
    SUMMARY_REPORT("031 Сводный отчет", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    EMPLOYEES_NUTRITION_REPORT("032 Питание персонала", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    ORDER_GAP_REPORT("033 Время от пречека до оплаты", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    SESSION_WRITEOFF_REPORT("034 Списания блюд", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    /**
     * The only SPECIAL source needing REQUIRES_SERVER.
     */
    EMPLOYEES_ATTENDANCES_REPORT("035 Явки сотрудников", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_SERVER),
    SESSION_DISCOUNT_REPORT("036 Отчет по скидкам и надбавкам", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    PROBLEM_OPERATIONS_REPORT("037 Опасные операции", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    EMPLOYEE_DEBTS_REPORT("038 Расчет сотрудникам", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    EGAIS_PRODUCT_UNSEAL_REPORT("039 Отчет по вскрытиям тары", ReportCategory.SPECIAL, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    SALES_BY_TYPE_WITH_TAX_SESSION_REPORT("041 Выручка по типам с налогами", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    SESSION_HOURLY_REPORT("042 Выручка почасовая", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    SESSION_SALES_REPORT("043 Продажи блюд", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    DISH_EXPENSE_SESSION_REPORT("044 Расход блюд", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    /**
     * ReportType.CAFE_SESSION_FULL_REPORT here, unlike its CASH_REGISTER neighbours, which are all
     * REGULAR.
     */
    CAFE_SESSION_FULL_REPORT("045 Полный отчет кассовой смены", ReportCategory.CASH_REGISTER, ReportType.CAFE_SESSION_FULL_REPORT, ReportRequirements.REQUIRES_EVENTS),
    CAFE_SESSION_SALES_REGISTER_REPORT("046 Реестр счетов", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    SALES_BY_PAYMENT_TYPE_SESSION_REPORT("047 Чеки по типам оплаты за смену", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    CAFE_SESSION_SUMMARY_REPORT("048 Итого по смене", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    CHEQUE_TAPE_REPORT("049 Кассовая лента", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    DELIVERY_REPORT("050 Отчет по доставкам", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    CAFE_SESSION_SALES_EXTENDED_REGISTER_REPORT("051 Расширенный реестр счетов", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    PAY_IN_OUT_REPORT("052 Отчет по внесениям и изъятиям", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    DELIVERY_DISHES_REPORT("053 Блюда для приготовления доставок", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_ORDERS),
    DONATIONS_REPORT("054 Отчет по чаевым", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),

    /**
     * The PLASTEK category holds only these three sources, all REGULAR and REQUIRES_EVENTS.
     */
    PLASTEK_OPERATIONS_REPORT("Пластек: отчет по операциям", ReportCategory.PLASTEK, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    PLASTEK_SUMMARY_REPORT("Пластек: отчет по итогам", ReportCategory.PLASTEK, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),
    PLASTEK_VERIFY_REPORT("Пластек: сверка итогов", ReportCategory.PLASTEK, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS),

    /**
     * Being last, its ordinal() and its place in values() shift if constants are inserted before
     * it or the list is reordered.
     */
    CAFE_SESSION_CLOSING_SUMMARY_REPORT("Отчет о закрытии кассовой смены", ReportCategory.CASH_REGISTER, ReportType.REGULAR, ReportRequirements.REQUIRES_EVENTS)
    ;

    /**
     * Null only for CUSTOM_TEMPLATE_REPORT; FrontReport(ReportSource) passes this value on without
     * a null check, unlike type and requirements.
     */
    @Nullable
    public ReportCategory getCategory() {
        return category;
    }

    /**
     * Null only for CUSTOM_TEMPLATE_REPORT; FrontReport(ReportSource) wraps it in
     * Objects.requireNonNull.
     */
    @Nullable
    public ReportType getType() {
        return type;
    }

    /**
     * Same null rule as getType, and also checked with Objects.requireNonNull in
     * FrontReport(ReportSource).
     */
    @Nullable
    public ReportRequirements getRequirements() {
        return requirements;
    }

    /**
     * Final and set once per constant by the four-argument constructor, so every report built from
     * the same source receives the same values.
     */
    private final ReportCategory category;
    private final ReportType type;
    private final ReportRequirements requirements;

    /**
     * Delegates with null for all three attributes; only CUSTOM_TEMPLATE_REPORT uses this form.
     */
    ReportSource(String name) {
        this(name, null, null, null);
    }

    ReportSource(String name, @Nullable ReportCategory category, @Nullable ReportType type, @Nullable ReportRequirements requirements) {
        this.category = category;
        this.type = type;
        this.requirements = requirements;
    }
}
