/*
 * Builds the consolidated delivery report for a date range, an optional department and a set of
 * writeoff accounts. Two OLAP queries are made in one Hibernate session:
 *   - the deliveries report, grouped by open date, service type and cancel cause, gives order
 *     counts and sums after discount;
 *   - the transactions report, filtered to the writeoff accounts and grouped by date, gives the
 *     sums that came onto those accounts (skipped when no account is given).
 * Every day that has either figure gets a line; the total line adds all day lines up. Cancelled
 * orders are counted apart and left out of revenue and the order count.
 */
package resto.delivery.report.consolidated;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.reports.olap.OlapReportService;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.Report;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.sales.DeliveryFlag;
import resto.back.sales.DeliveryType;
import resto.chain.corporation.Department;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.math.MathStrategy;

/**
 * Each call to build runs both OLAP queries again and builds new rows. The filters come from the
 * fields, which are fixed at construction, so repeated calls differ only if the underlying data
 * changed.
 */
public class ConsolidatedReportBuilder {
    /**
     * These names are passed to buildReport as grouping and aggregate fields and then used as keys
     * to read each record, so both uses go through the same constant.
     */
    static final String OPEN_DATE_FIELD = "OpenDate";
    static final String SERVICE_TYPE_FIELD = "Delivery.ServiceType";
    static final String CANCEL_CAUSE_FIELD = "Delivery.CancelCause";
    static final String ORDERS_COUNT_FIELD = "UniqOrderId.OrdersCount";
    static final String SUM_FIELD = "DishDiscountSumInt";
    static final String TRANSACTION_DATE_FIELD = "DateTime.Date";
    /** For an expense (writeoff) account, what is written off comes onto the account. */
    static final String WRITEOFF_SUM_FIELD = "Sum.Incoming";

    /**
     * Used only in complete, for the average check and the writeoff percentage.
     */
    private static final MathStrategy<BigDecimal> MATH = DecimalUtils.MATH_AMOUNT_STRATEGY;
    /**
     * Turns the writeoff-to-revenue ratio into a percentage.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Null means no Department filter is put on either query, so all departments are counted.
     */
    @Nullable
    private final Department department;
    /** Operating-day range: dateFrom inclusive, dateTo exclusive. */
    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    @NotNull
    private final Set<Account> writeoffAccounts;

    public ConsolidatedReportBuilder(@Nullable Department department,
                                     @NotNull Date dateFrom,
                                     @NotNull Date dateTo,
                                     @NotNull Set<Account> writeoffAccounts) {
        this.department = department;
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo = DateUtils.copyDateNotNull(dateTo);
        // A new HashSet, so later changes to the caller's set do not reach this builder. If it is
        // empty, build skips the transactions query.
        this.writeoffAccounts = new HashSet<>(writeoffAccounts);
    }

    /**
     * @throws ParseException when a date of the OLAP answer is not in the OLAP date format
     */
    @NotNull
    public DeliveryConsolidatedReport build() throws ParseException {
        // Both requests run inside one HibernateSession.exec call. The second element of the pair
        // is null when there are no writeoff accounts, and the writeoffs loop below checks for
        // that.
        final Pair<Report, Report> data = HibernateSession.exec(
                () -> Pair.create(requestDeliveries(), writeoffAccounts.isEmpty() ? null : requestWriteoffs()));
        // Keyed by day in ascending order, so the rows list comes out sorted by date. A day found
        // in either query maps to the same row, as long as both parsed dates are equal Date
        // values.
        final Map<Date, DeliveryConsolidatedReportRow> days = new TreeMap<>();

        // Each record is one combination of open date, service type and cancel cause. Records
        // without a date are dropped.
        for (Map<String, Object> record : data.getFirst().getData()) {
            final Object dateValue = record.get(OPEN_DATE_FIELD);
            if (dateValue == null) {
                continue;
            }
            final DeliveryConsolidatedReportRow row = day(days, dateValue);
            final BigDecimal count = decimal(record.get(ORDERS_COUNT_FIELD));
            // A record with a cancel cause adds its count only to cancelledOrderCount, and
            // continue skips revenue and the service-type split. For example, a day with 5 plain
            // orders and 2 cancelled ones gets orderCount 5 and cancelledOrderCount 2.
            if (record.get(CANCEL_CAUSE_FIELD) != null) {
                row.setCancelledOrderCount(row.getCancelledOrderCount().add(count));
                continue;
            }
            row.setOrderCount(row.getOrderCount().add(count));
            row.setRevenue(row.getRevenue().add(decimal(record.get(SUM_FIELD))));
            final Object serviceType = record.get(SERVICE_TYPE_FIELD);
            // An identity check against the enum constants. Any other service type, including
            // null, is still counted in orderCount and revenue but in neither split, so courier
            // plus pickup can be less than orderCount.
            if (serviceType == DeliveryType.COURIER) {
                row.setCourierOrderCount(row.getCourierOrderCount().add(count));
            } else if (serviceType == DeliveryType.PICKUP) {
                row.setPickupOrderCount(row.getPickupOrderCount().add(count));
            }
        }

        final Report writeoffs = data.getSecond();
        if (writeoffs != null) {
            // A day that has writeoffs but no deliveries still gets a row, with zero counts and
            // zero revenue.
            for (Map<String, Object> record : writeoffs.getData()) {
                final Object dateValue = record.get(TRANSACTION_DATE_FIELD);
                if (dateValue == null) {
                    continue;
                }
                final DeliveryConsolidatedReportRow row = day(days, dateValue);
                row.setWriteoffSum(row.getWriteoffSum().add(decimal(record.get(WRITEOFF_SUM_FIELD))));
            }
        }

        // The total adds up the raw day figures, and complete(total) then works out its own
        // average and percentage. It does not average the day values: 100 revenue over 1 order
        // plus 300 over 3 gives a total average of 400 / 4 = 100.
        final DeliveryConsolidatedReportRow total = new DeliveryConsolidatedReportRow(null);
        final List<DeliveryConsolidatedReportRow> rows = new ArrayList<>(days.values());
        for (DeliveryConsolidatedReportRow row : rows) {
            total.setOrderCount(total.getOrderCount().add(row.getOrderCount()));
            total.setCourierOrderCount(total.getCourierOrderCount().add(row.getCourierOrderCount()));
            total.setPickupOrderCount(total.getPickupOrderCount().add(row.getPickupOrderCount()));
            total.setCancelledOrderCount(total.getCancelledOrderCount().add(row.getCancelledOrderCount()));
            total.setRevenue(total.getRevenue().add(row.getRevenue()));
            total.setWriteoffSum(total.getWriteoffSum().add(row.getWriteoffSum()));
            // complete only sets the derived fields, so calling it after the row's figures were
            // added to the total does not change the total.
            complete(row);
        }
        complete(total);
        return new DeliveryConsolidatedReport(rows, total);
    }

    /** Fills the derived figures: average check and writeoff percentage. */
    private static void complete(@NotNull DeliveryConsolidatedReportRow row) {
        // A zero order count gives an average of zero instead of dividing by zero. For example,
        // revenue 1500 over 3 orders gives 500.
        row.setAverageCheck(DecimalUtils.isZero(row.getOrderCount())
                ? BigDecimal.ZERO : MATH.divide(row.getRevenue(), row.getOrderCount()));
        // For example, writeoffs of 50 on revenue of 1000 give 50 / 1000 × 100 = 5. Zero revenue
        // gives 0 even when writeoffs exist.
        row.setWriteoffPercent(DecimalUtils.isZero(row.getRevenue())
                ? BigDecimal.ZERO : MATH.multiply(MATH.divide(row.getWriteoffSum(), row.getRevenue()), HUNDRED));
    }

    @NotNull
    private static DeliveryConsolidatedReportRow day(@NotNull Map<Date, DeliveryConsolidatedReportRow> days,
                                                     @NotNull Object dateValue) throws ParseException {
        // An OLAP date arrives either as a Date or as text in OLAP_DATE_FORMAT. Text that does not
        // parse throws a ParseException out of build.
        final Date date = dateValue instanceof Date
                ? DateUtils.copyDateNotNull((Date) dateValue)
                : DateUtils.OLAP_DATE_FORMAT.parse(dateValue.toString());
        DeliveryConsolidatedReportRow row = days.get(date);
        if (row == null) {
            row = new DeliveryConsolidatedReportRow(date);
            days.put(date, row);
        }
        return row;
    }

    @NotNull
    private static BigDecimal decimal(@Nullable Object value) {
        // Missing aggregates count as zero.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // A Number other than BigDecimal goes through double, so a count of 3L becomes 3.0.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Any other value is parsed from its text, which throws NumberFormatException if the text
        // is not numeric.
        return new BigDecimal(value.toString());
    }

    @NotNull
    private Report requestDeliveries() {
        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        // Filters by operating day, from dateFrom inclusive to dateTo exclusive, while the rows
        // are grouped by OpenDate. A row's date is therefore the open date, not the operating day.
        filters.put("SessionID.OperDay", new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        // Only orders flagged as delivery orders are counted.
        filters.put("Delivery.IsDelivery", new FilterIncludeValuesCriteria<>(new DeliveryFlag[]{DeliveryFlag.DELIVERY_ORDER}));
        if (department != null) {
            // The department filter matches by name.
            filters.put("Department", new FilterIncludeValuesCriteria<>(new String[]{department.getName()}));
        }
        // Grouping by the three fields gives one record per date, service type and cancel cause,
        // carrying the order count and the sum after discount.
        return OlapReportService.buildReport(OlapReports.DELIVERIES, false,
                Arrays.asList(OPEN_DATE_FIELD, SERVICE_TYPE_FIELD, CANCEL_CAUSE_FIELD),
                Collections.<String>emptyList(),
                Arrays.asList(ORDERS_COUNT_FIELD, SUM_FIELD),
                filters);
    }

    @NotNull
    private Report requestWriteoffs() {
        final List<String> accountNames = new ArrayList<>();
        // The transactions report filters accounts by name, not by entity.
        for (Account account : writeoffAccounts) {
            accountNames.add(account.getName());
        }
        final Map<String, FilterCriteria<?>> filters = new HashMap<>();
        // Uses the same operating-day range as the deliveries query, but the records are grouped
        // by transaction date.
        filters.put("DateTime.OperDayFilter", new FilterDateRangeCriteria(dateFrom, true, dateTo, false));
        filters.put("Account.Name", new FilterIncludeValuesCriteria<>(accountNames));
        if (department != null) {
            filters.put("Department", new FilterIncludeValuesCriteria<>(new String[]{department.getName()}));
        }
        // Grouped by date only, so each record carries one day's incoming sum on the chosen
        // accounts.
        return OlapReportService.buildReport(OlapReports.TRANSACTIONS, false,
                Collections.singletonList(TRANSACTION_DATE_FIELD),
                Collections.<String>emptyList(),
                Collections.singletonList(WRITEOFF_SUM_FIELD),
                filters);
    }
}
