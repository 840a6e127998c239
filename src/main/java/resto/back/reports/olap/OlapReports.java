/*
 * Describes each OLAP report type by the report id it is stored under, its OLAP field names for
 * date, deletion and write-off, the permission that guards it, and the fields that carry indexes.
 * Callers resolve a type from a report id with getReportTypeByReportId and call checkPermission
 * before building a report. getDateFilters gives them a starting filter map keyed by the type's
 * first indexed date field. DELIVERIES shares the SALES report id, so the id lookup never returns
 * it.
 */
package resto.back.reports.olap;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Типы олап-отчётов с их полями дат и правами доступа.
 */

@DataClassEntityField
public enum OlapReports implements LocalizableName {
    /**
     * STOCK has a single indexed date field and no indexed non-date field, and getDateFilters
     * throws for it.
     */
    STOCK(
            "stockOlapConfig",
            "Отчёт по хранению",
            "EventDate",
            null,
            null,
            Permission.CAN_ACCESS_SALES_REPORTS,
            Collections.singletonList("EventDate"),
            Collections.<String>emptyList()
    ),

    SALES(
            "salesOlapConfig",
            "Отчёт по продажам",
            "SessionID.OperDay",
            "OrderDeleted",
            "DeletedWithWriteoff",
            Permission.CAN_ACCESS_SALES_REPORTS,
            Arrays.asList("OpenDate.Typed", "OpenDate", "OpenDate.OperDay", "SessionID.OperDay"),
            Collections.singletonList("SessionID")
    ),

    TRANSACTIONS(
            "transactionsOlapConfig",
            "Отчёт по проводкам",
            "DateTime.OperDayFilter",
            null,
            null,
            Permission.CAN_VIEW_OLAP_TRANSACTIONS_REPORT,
            Arrays.asList("DateTime.DateTyped", "DateTime.Typed", "DateTime", "DateTime.Date", "DateTime.OperDayFilter"),
            Collections.singletonList("OrderId")
    ),

    /**
     * The reportId is taken from SALES, so both constants share one stored id, and getDateFilters
     * throws for this type because it handles only SALES and TRANSACTIONS.
     */
    DELIVERIES(
            OlapReports.SALES.reportId,
            "Отчет по доставкам",
            "SessionID.OperDay",
            "OrderDeleted",
            "DeletedWithWriteoff",
            Permission.CAN_ACCESS_SALES_REPORTS,
            Arrays.asList("OpenDate.Typed", "OpenDate", "OpenDate.OperDay", "SessionID.OperDay"),
            Collections.emptyList()
    );

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Maps a report to its id for the error message in getReportTypeByReportId; a null input
     * yields null instead of failing.
     */
    private static final Function<OlapReports, String> FUNCTION_REPORT_ID = input -> input == null ? null : input.getReportId();

    @NotNull
    private final String reportId;

    @NotNull
    private final String dateOlapField;

    @Nullable
    private final String orderDeletedOlapField;

    @Nullable
    private final String deletedWithWriteoffOlapField;

    @NotNull
    private final Permission permission;

    /**
     * Order matters: getDateFilters uses element 0 as the key of the date filter.
     */
    private final List<String> indexedDateOlapFields;

    private final List<String> indexedNonDateOlapFields;

    OlapReports(@NotNull String reportId,
                String name,
                @NotNull String dateOlapField,
                @Nullable String orderDeletedOlapField,
                @Nullable String deletedWithWriteoffOlapField,
                @NotNull Permission permission,
                List<String> indexedDateOlapFields,
                List<String> indexedNonDateOlapFields) {
        this.reportId = reportId;
        this.dateOlapField = dateOlapField;
        this.orderDeletedOlapField = orderDeletedOlapField;
        this.deletedWithWriteoffOlapField = deletedWithWriteoffOlapField;
        this.permission = permission;
        this.indexedDateOlapFields = indexedDateOlapFields;
        this.indexedNonDateOlapFields = indexedNonDateOlapFields;
    }

    /**
     * Compares the id against SALES, TRANSACTIONS and STOCK in that order. Because SALES is
     * checked first, the id it shares with DELIVERIES always yields SALES. Any other id throws,
     * and the message lists every constant together with the valid ids.
     */
    @NotNull
    public static OlapReports getReportTypeByReportId(@NotNull String reportId) throws RuntimeException {
        if (reportId.equals(OlapReports.SALES.reportId)) {
            return OlapReports.SALES;
        }
        if (reportId.equals(OlapReports.TRANSACTIONS.reportId)) {
            return OlapReports.TRANSACTIONS;
        }
        if (reportId.equals(OlapReports.STOCK.reportId)) {
            return OlapReports.STOCK;
        }

        final Collection<OlapReports> values = Arrays.asList(values());
        // The ids pass through a LinkedHashSet, so the id shared by SALES and DELIVERIES appears
        // once, in declaration order.
        throw RestoException.format("Unknown reportId '%s'. Valid values for report types %s are %s",
                reportId, values, Sets.newLinkedHashSet(Collections2.transform(values, FUNCTION_REPORT_ID)));
    }

    /**
     * When the current terminal session belongs to a front client, the report's permission is not
     * checked; at debug level the method only logs whether the user holds CAN_VIEW_FRONT_REPORTS.
     * With no session, or with any other client type, PermissionHelper checks the report's own
     * permission.
     */
    public void checkPermission() {
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null && ClientTypes.isFront(terminalSession.getClientType())) {
            // The guard avoids the extra permission lookup and the string formatting when debug
            // logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Bypassing %s(%s) permission check of OLAP %s for %s user %s %s %s(%s) permission",
                        permission, permission.getCode(), this, terminalSession.getClientType(),
                        TerminalSessionImpl.getUserSafe(),
                        TerminalSessionImpl.checkPermission(Permission.CAN_VIEW_FRONT_REPORTS) ? "having" : "NOT HAVING",
                        Permission.CAN_VIEW_FRONT_REPORTS, Permission.CAN_VIEW_FRONT_REPORTS.getCode()
                ));
            }
        } else {
            PermissionHelper.checkPermission(permission);
        }
    }

    /**
     * Uses the widest range, from DateUtils.MIN_DATE_WORKAROUND to DateUtils.MAX_DATE, for callers
     * that need a date filter but no real period.
     */
    public static Map<String, FilterCriteria<?>> getDateFilters(OlapReports type) {
        return getDateFilters(type, DateUtils.MIN_DATE_WORKAROUND, DateUtils.MAX_DATE);
    }

    /**
     * Builds a one-entry map from the type's first indexed date field to a range criterion:
     * "OpenDate.Typed" for SALES and "DateTime.DateTyped" for TRANSACTIONS. The result is a new
     * LinkedHashMap, so callers can add further filters to it. STOCK and DELIVERIES reach the
     * throw, and a null type fails with NullPointerException at type.name().
     */
    public static Map<String, FilterCriteria<?>> getDateFilters(OlapReports type, Date from, Date to) {
        FilterCriteria<?> criteria = new FilterDateRangeCriteria(from, to);
        if (type == SALES) {
            return Maps.newLinkedHashMap(Collections.singletonMap(SALES.getIndexedDateOlapFields().get(0), criteria));
        } else if (type == TRANSACTIONS) {
            return Maps.newLinkedHashMap(Collections.singletonMap(TRANSACTIONS.getIndexedDateOlapFields().get(0), criteria));
        }
        throw RestoException.format("You have to add FilterDateRangeCriteria to build %s olap report", type.name());
    }

    @NotNull
    public String getReportId() {
        return reportId;
    }

    @NotNull
    public String getDateOlapField() {
        return dateOlapField;
    }

    @Nullable
    public String getOrderDeletedOlapField() {
        return orderDeletedOlapField;
    }

    @Nullable
    public String getDeletedWithWriteoffOlapField() {
        return deletedWithWriteoffOlapField;
    }

    @NotNull
    public Permission getPermission() {
        return permission;
    }

    /**
     * Returns a read-only view, so callers cannot change the list held by the constant, which
     * every caller shares.
     */
    public List<String> getIndexedDateOlapFields() {
        return Collections.unmodifiableList(indexedDateOlapFields);
    }

    public List<String> getIndexedNonDateOlapFields() {
        return Collections.unmodifiableList(indexedNonDateOlapFields);
    }
}
