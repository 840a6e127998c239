/*
 * Built-in OLAP report presets of a new database. Every preset is a shared OlapReportSetting
 * without owner, marked with a system name; a preset whose system name is already stored is not
 * created again, so both entry points may run on a database that already has some presets (the
 * dish sales preset is also added by an upgrade script).
 */
package resto.db.dbsetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.OrderDeletionStatus;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DishDeletionStatus;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;

public final class OlapReportSetup {
    /** System name of the sales-by-dishes preset. */
    public static final String DISHES_PRESET = "SalesByDishes";
    /** System name of the sales-by-days preset. */
    public static final String SALES_BY_DAYS_PRESET = "SalesByDays";
    /** System name of the sales-by-departments preset. */
    public static final String SALES_BY_DEPARTMENTS_PRESET = "SalesByDepartments";
    /** System name of the account turnover preset of the transactions report. */
    public static final String ACCOUNT_TURNOVER_PRESET = "AccountTurnover";

    private OlapReportSetup() {
    }

    /** Creates every built-in preset that is not stored yet. */
    public static void createOLAPReportPresets() {
        createDishOlapReportSettings();

        createSalesPreset(SALES_BY_DAYS_PRESET, "Продажи по дням",
                Arrays.asList("OpenDate.Typed"),
                Arrays.asList("DishDiscountSumInt", "DishAmountInt"));

        createSalesPreset(SALES_BY_DEPARTMENTS_PRESET, "Продажи по подразделениям",
                Arrays.asList("Department"),
                Arrays.asList("DishDiscountSumInt", "DishAmountInt"));

        createPreset(ACCOUNT_TURNOVER_PRESET, OlapReports.TRANSACTIONS, "Обороты по счетам",
                Arrays.asList("Account.Name", "TransactionType"),
                Arrays.asList("Sum.Incoming", "Sum.Outgoing"),
                new HashMap<>());
    }

    /** Creates the sales-by-dishes preset unless it is stored already. */
    public static void createDishOlapReportSettings() {
        createSalesPreset(DISHES_PRESET, "Продажи по блюдам",
                Arrays.asList("DishName"),
                Arrays.asList("DishAmountInt", "DishDiscountSumInt"));
    }

    /** Sales preset that leaves out deleted dishes and deleted orders. */
    private static void createSalesPreset(String systemName, String name, List<String> rows, List<String> aggregates) {
        Map<String, FilterCriteria<?>> filters = new HashMap<>();
        filters.put("DeletedWithWriteoff", new FilterIncludeValuesCriteria<>(DishDeletionStatus.NOT_DELETED));
        filters.put("OrderDeleted", new FilterIncludeValuesCriteria<>(OrderDeletionStatus.NOT_DELETED));
        createPreset(systemName, OlapReports.SALES, name, rows, aggregates, filters);
    }

    private static void createPreset(@NotNull String systemName, @NotNull OlapReports reportType, @NotNull String name,
                                     @NotNull List<String> rows, @NotNull List<String> aggregates,
                                     @NotNull Map<String, FilterCriteria<?>> filters) {
        if (presetExists(systemName)) {
            return;
        }
        OlapReportSetting setting = new OlapReportSetting(Guid.next(), reportType, new LocalizableValue(name),
                new ArrayList<>(rows), new ArrayList<>(), new ArrayList<>(aggregates), filters, null);
        setting.setSystemName(systemName);
        setting.setShared(true);
        setting.save();
    }

    private static boolean presetExists(@NotNull String systemName) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (OlapReportSetting setting : em.getAll(OlapReportSetting.class)) {
            if (!setting.isDeleted() && Objects.equals(systemName, setting.getSystemName())) {
                return true;
            }
        }
        return false;
    }
}
