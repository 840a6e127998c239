/*
 * RPC service "olapReport" over the shipped OLAP configuration (spring/olap.xml): the columns of every report
 * type, the built-in presets built as they are stored, a transactions report that counts a new bonus (grouped by
 * account, ungrouped, by department for a user limited to no department, and by the type's code the REST API
 * filters by), the unique values of a grouping, the report permission, and the rules of saving presets (their system
 * names, and a user's private preset kept from other users).
 */
package resto.back.reports.olap;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.api.v2.report.OlapReportsApiService;
import resto.back.accounting.TransactionType;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.front.User;
import resto.permissions.Permission;
import resto.utils.DateInfo;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.admin;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.callAs;
import static resto.back.reports.ServerCalls.callFailing;
import static resto.back.reports.ServerCalls.eventually;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.read;
import static resto.back.reports.ServerCalls.server;

/**
 * Calls the server's "olapReport" RPC methods through the ServerCalls helpers, passing each
 * argument with the type it is encoded as, and checks the results against the stored configuration
 * and presets. The Type constants describe generic arguments and results; reportArgs builds the
 * arguments of buildReport and is shared with OlapReportFieldsTest. Each test starts the server
 * first. The bonus test reads the transactions totals before adding a bonus, polls until both
 * totals grew by its sum, then checks the ungrouped, department-limited and code-filtered reports
 * against those awaited totals.
 */
class OlapReportServiceTest {

    /**
     * Anonymous Guava TypeToken subclasses keep the element types of these generic types, which a
     * plain Class cannot carry when encoding arguments or decoding results.
     */
    private static final Type COLUMNS = new TypeToken<Map<String, OlapReportColumn>>() {}.getType();
    private static final Type STRINGS = new TypeToken<Collection<String>>() {}.getType();
    private static final Type FILTERS = new TypeToken<Map<String, FilterCriteria<?>>>() {}.getType();
    private static final Type SETTINGS = new TypeToken<Collection<ByValue<OlapReportSetting>>>() {}.getType();
    private static final Type REPORTS = new TypeToken<List<Report>>() {}.getType();
    private static final Type UNIQUE = new TypeToken<Map<String, Collection<Object>>>() {}.getType();
    private static final Type PRESET = new TypeToken<ByValue<OlapReportSetting>>() {}.getType();

    private static Map<String, OlapReportColumn> columns(OlapReports type) {
        // Maps each column id of the report type to its column and what it allows.
        return call(COLUMNS, "olapReport", "getAvailableColumns", arg("olapReportType", OlapReports.class, type));
    }

    /** The reports take their permissions: a user without the sales one may not build a sales report. */
    private static void reportsNeedTheirPermissions() {
        // The user holds only the transactions permission; the reply must name the sales
        // permission it lacks.
        assertTrue(callAs(new Permission[]{Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT}, "olapReport", "buildReport",
                reportArgs(OlapReports.SALES, List.of("Department"), List.of(), new HashMap<>())).contains("CAN_ACCESS_SALES_REPORTS"));
    }

    static String[] reportArgs(OlapReports type, List<String> rows, List<String> aggregates,
                                       Map<String, FilterCriteria<?>> filters) {
        // The summary is always requested and the column groupings are always empty; the
        // aggregates are copied into a new ArrayList.
        return new String[]{arg("olapReportType", OlapReports.class, type), arg("buildSummary", Boolean.class, true),
                arg("groupByRowFields", STRINGS, rows), arg("groupByColFields", STRINGS, List.of()),
                arg("aggregateFields", STRINGS, new ArrayList<>(aggregates)), arg("filters", FILTERS, filters)};
    }

    @Test
    void columnsOfEveryReportType() {
        server();
        final Map<String, OlapReportColumn> sales = columns(OlapReports.SALES);
        // Each of these sales fields must allow both grouping and filtering.
        for (String id : List.of("OpenDate.Typed", "SessionID.OperDay", "Department", "DishName", "OrderDeleted", "DeletedWithWriteoff")) {
            assertTrue(sales.get(id).isGroupingAllowed() && sales.get(id).isFilteringAllowed(), id);
        }
        assertTrue(sales.get("DishAmountInt").isAggregationAllowed());
        assertTrue(sales.get("DishDiscountSumInt").isAggregationAllowed());
        assertEquals("Dish", sales.get("DishName").getName());
        assertTrue(sales.get("OpenDate.Typed").getTags().contains("Date"));

        final Map<String, OlapReportColumn> transactions = columns(OlapReports.TRANSACTIONS);
        assertTrue(transactions.get("Account.Name").isGroupingAllowed());
        assertTrue(transactions.get("Sum.Incoming").isAggregationAllowed());
        // The first indexed date field of the transactions report must be filterable.
        assertTrue(transactions.get(OlapReports.TRANSACTIONS.getIndexedDateOlapFields().get(0)).isFilteringAllowed());
        assertTrue(columns(OlapReports.STOCK).get("EventDate").isGroupingAllowed());
    }

    @Test
    void buildsTheBuiltInPresetsAndCountsABonus() {
        server();
        // The administrator is the user the bonus is added for.
        final User admin = admin();
        reportsNeedTheirPermissions();

        // every preset the new database holds is built as it is stored
        final List<OlapReportSetting> presets = read(() -> RestoServiceLocator.get(EntityManager.class)
                .getAll(OlapReportSetting.class).stream().filter(s -> s.getSystemName() != null && !s.isDeleted())
                .collect(Collectors.toList()));
        // At least four built-in presets with a system name are expected in a new database.
        assertTrue(presets.size() >= 4, presets.toString());
        // The results are compared index by index, so buildReports must return them in the order
        // of the settings passed.
        final List<Report> built = call(REPORTS, "olapReport", "buildReports",
                arg("reportsSettings", SETTINGS, presets.stream().map(ByValue::wrap).collect(Collectors.toList())),
                arg("buildSummary", Boolean.class, false));
        assertEquals(presets.size(), built.size());
        for (int i = 0; i < presets.size(); i++) {
            assertEquals(presets.get(i).getGroupByRowFields(), built.get(i).getGroupingRowFields());
        }

        // a bonus of today shows in the transactions report of today, on the bonus transaction type
        final DepartmentEntity department = first(DepartmentEntity.class, d -> !d.isDeleted());
        final PenaltyOrBonusType bonusType = first(PenaltyOrBonusType.class, t -> !t.isDeleted() && !t.isPenalty());
        // Totals before the bonus, since earlier bonuses of today may already be counted.
        final List<BigDecimal> before = bonusTotals();
        final BigDecimal sum = new BigDecimal("123.45");
        call("employees", "addPenaltyOrBonusTransaction", arg("user", User.class, admin),
                arg("date", DateInfo.class, DateInfo.of(new Date())), arg("type", PenaltyOrBonusType.class, bonusType),
                arg("sum", BigDecimal.class, sum), arg("comment", String.class, "olap"),
                arg("department", DepartmentEntity.class, department));
        // the sum came to one account and went from the other
        final List<BigDecimal> expected = List.of(before.get(0).add(sum), before.get(1).add(sum));
        // Polls until both totals grew by the sum, e.g. 100 and 100 before a bonus of 123.45 waits
        // for 223.45 and 223.45.
        final List<BigDecimal> after = eventually(OlapReportServiceTest::bonusTotals, totals -> totals.get(0).compareTo(expected.get(0)) == 0
                && totals.get(1).compareTo(expected.get(1)) == 0);
        assertEquals(0, expected.get(0).compareTo(after.get(0)), before + " + " + sum + " != " + after);
        assertEquals(0, expected.get(1).compareTo(after.get(1)), before + " + " + sum + " != " + after);
        // without a grouping the transactions are not split to their accounts: what they moved still came and went
        final Map<String, Object> ungrouped = call(Report.class, "olapReport", "buildReport", reportArgs(
                OlapReports.TRANSACTIONS, List.of(), List.of("Sum.Incoming", "Sum.Outgoing"), bonusFilters())).getData().get(0);
        // The ungrouped report must equal the sums of the grouped rows awaited above.
        assertEquals(0, after.get(0).compareTo((BigDecimal) ungrouped.get("Sum.Incoming")), ungrouped.toString());
        assertEquals(0, after.get(1).compareTo((BigDecimal) ungrouped.get("Sum.Outgoing")), ungrouped.toString());

        // a user limited to departments sees the transactions of those only: with none, none of the department
        final String[] byDepartment = reportArgs(OlapReports.TRANSACTIONS, List.of("Department"), List.of("Sum.Incoming"),
                bonusFilters());
        // The administrator's report holds a row for the bonus's department.
        assertTrue(call(Report.class, "olapReport", "buildReport", byDepartment).getData().stream()
                .anyMatch(row -> department.getName().equals(row.get("Department"))));
        // The user keeps the transactions permission but gets no assigned or responsibility
        // departments; the build still succeeds, without the department in the reply.
        final String limited = callAs(new Permission[]{Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT}, user -> {
            user.setAssignedDepartments(Set.of());
            user.setResponsibilityDepartments(Set.of());
        }, "olapReport", "buildReport", byDepartment);
        assertTrue(limited.contains("<success>true</success>") && !limited.contains(department.getName()), limited);

        // the type's code the REST API filters by: the names it takes become the short names of the types
        final Map<String, FilterCriteria<?>> codeFilters = new HashMap<>();
        // The same one-day range as the bonus filters, with the type given by its code name
        // instead.
        codeFilters.put("DateTime.DateTyped", bonusFilters().get("DateTime.DateTyped"));
        codeFilters.put("TransactionType.Code", new FilterIncludeValuesCriteria<>(TransactionType.BONUS.name()));
        // The preset exists only to pass through the REST API's filter transformation; its fields
        // are then fed to buildReport.
        final OlapReportSetting byCode = new OlapReportSetting(Guid.next(), OlapReports.TRANSACTIONS, new LocalizableValue("code"),
                new ArrayList<>(List.of("TransactionType.Code")), new ArrayList<>(), new ArrayList<>(List.of("Sum.Incoming")),
                codeFilters, null);
        OlapReportsApiService.transformValuesInFilters(byCode);
        final Map<String, Object> bonus = call(Report.class, "olapReport", "buildReport", reportArgs(OlapReports.TRANSACTIONS,
                byCode.getGroupByRowFields(), byCode.getAggregateFields(), byCode.getFilters())).getData().get(0);
        // After the transformation the grouping shows the type's localized short name, and its sum
        // matches the awaited incoming total.
        assertEquals(TransactionType.BONUS.getShortNameLocalizedMessage(), bonus.get("TransactionType.Code"));
        assertEquals(0, after.get(0).compareTo((BigDecimal) bonus.get("Sum.Incoming")), bonus.toString());

        // the department is among the unique values of its grouping
        final Map<String, Collection<Object>> unique = call(UNIQUE, "olapReport", "uniqueValues",
                arg("olapReportType", OlapReports.class, OlapReports.SALES), arg("fields", STRINGS, List.of("Department")),
                arg("filters", FILTERS, null));
        // No filters are passed, so all sales departments are candidates.
        assertTrue(unique.get("Department").contains(department.getName()), unique.toString());
    }

    /** Today's bonus transactions. */
    private static Map<String, FilterCriteria<?>> bonusFilters() {
        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        // From the start of today to exactly one day later.
        final Date today = DateUtils.toStartOfTheDay(new Date());
        filters.put("DateTime.DateTyped", new FilterDateRangeCriteria(today, new Date(today.getTime() + DateUtils.MILLIS_PER_DAY)));
        filters.put("TransactionType", new FilterIncludeValuesCriteria<>(TransactionType.BONUS));
        return filters;
    }

    /** Total incoming and total outgoing sums of today's bonus transactions over the accounts. */
    private static List<BigDecimal> bonusTotals() {
        // Grouped by type and account name; total adds each column over the rows.
        final Report report = call(Report.class, "olapReport", "buildReport", reportArgs(OlapReports.TRANSACTIONS,
                List.of("TransactionType", "Account.Name"), List.of("Sum.Incoming", "Sum.Outgoing"), bonusFilters()));
        assertNotNull(report);
        return List.of(total(report, "Sum.Incoming"), total(report, "Sum.Outgoing"));
    }

    private static BigDecimal total(Report report, String field) {
        // Rows without a value in the column are skipped, so an account with only incoming sums
        // adds nothing outgoing.
        return report.getData().stream().map(row -> (BigDecimal) row.get(field)).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    void presetsKeepTheirSystemNames() {
        server();
        // A new preset with no owner; the same object is saved again below with a changed system
        // name.
        final OlapReportSetting preset = new OlapReportSetting(Guid.next(), OlapReports.SALES, new LocalizableValue("p" + Guid.next()),
                new ArrayList<>(List.of("DishName")), new ArrayList<>(), new ArrayList<>(List.of("DishAmountInt")), new HashMap<>(), null);
        // a new user preset may not carry a system name
        preset.setSystemName("Mine");
        // Saving with a system name must fail; clearing it lets the same preset save.
        callFailing("olapReport", "saveOrUpdateOlapReportPreset", arg("preset", PRESET, ByValue.wrap(preset)));
        preset.setSystemName(null);
        call("olapReport", "saveOrUpdateOlapReportPreset", arg("preset", PRESET, ByValue.wrap(preset)));
        assertNotNull(read(() -> RestoServiceLocator.get(EntityManager.class).get(OlapReportSetting.class, preset.getId())));
        // nor may a stored preset change it
        preset.setSystemName("Mine");
        // Giving the stored preset a system name must fail, and the stored row must not take it.
        callFailing("olapReport", "saveOrUpdateOlapReportPreset", arg("preset", PRESET, ByValue.wrap(preset)));
        assertFalse(read(() -> "Mine".equals(RestoServiceLocator.get(EntityManager.class)
                .get(OlapReportSetting.class, preset.getId()).getSystemName())));
    }

    @Test
    void privatePresetsStayTheirOwners() {
        server();
        // Owned by the administrator and not shared, so only the owner may save over it.
        final OlapReportSetting preset = new OlapReportSetting(Guid.next(), OlapReports.SALES, new LocalizableValue("p" + Guid.next()),
                new ArrayList<>(List.of("DishName")), new ArrayList<>(), new ArrayList<>(List.of("DishAmountInt")), new HashMap<>(), admin());
        preset.setShared(false);
        call("olapReport", "saveOrUpdateOlapReportPreset", arg("preset", PRESET, ByValue.wrap(preset)));
        // another user may not save over the administrator's private preset
        preset.getGroupByRowFields().add("Department");
        // Another user with the sales permission tries to save it; the reply must mention another
        // user.
        final String other = callAs(new Permission[]{Permission.CAN_ACCESS_SALES_REPORTS}, "olapReport",
                "saveOrUpdateOlapReportPreset", arg("preset", PRESET, ByValue.wrap(preset)));
        assertTrue(other.contains("another user"), other);
        // The stored groupings are still just DishName.
        assertEquals(List.of("DishName"), read(() -> new ArrayList<>(RestoServiceLocator.get(EntityManager.class)
                .get(OlapReportSetting.class, preset.getId()).getGroupByRowFields())));
    }
}
