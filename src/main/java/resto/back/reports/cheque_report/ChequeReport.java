/*
 * Builds a sales report that sums discounted sales, order parts and divided guest counts of
 * payment events for each detalization row, then derives per-order, per-guest and guests-per-order
 * averages. build() loads the period's close-session events and queries order payment events,
 * summed per session, for those sessions. Each session becomes a RowInfo through the detalization
 * type, and its sums fold into per-row AmountMaps. The report then gets one leaf row per RowInfo
 * plus a bottom total row. Columns are created once in the constructor and exposed through
 * getters, so RowInfo subclasses and the detalization type can fill or adjust them.
 */
package resto.back.reports.cheque_report;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;

import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.RestoReport;
import resto.back.reports.RowAnchor;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DateFormatSettings;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.web.EventsService;

@DataClass
public class ChequeReport extends RestoReport {

    /**
     * Scopes both the close-session lookup and the payment query, and is marked not-null for
     * validation and for callers.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Group> groups;
    /**
     * Decides how sessions are grouped into rows, and gives the first column its name and type.
     */
    private ChequeReportDetalizationType detalizationType;
    /**
     * Null or BOTH counts banquet and non-banquet orders alike.
     */
    private ChequeReportOrderType type;
    /**
     * The exact Dates select close-session events from EventsService, while their calendar days
     * drive the business-day filter of the payment subquery.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * Passed to the detalization type when it turns a session event into a RowInfo.
     */
    private DateFormatSettings dateSettings;

    private ReportColumn columnCashRegisterNumber;
    private ReportColumn columnSessionNumber;
    private ReportColumn columnDetalization;
    private ReportColumn columnSalesSum;

    private ReportColumn columnOrderCount;
    private ReportColumn columnGuestsCount;
    private ReportColumn columnAvgCheque;

    private ReportColumn columnAvgOrder;
    private ReportColumn columnAvgGuests;

    /**
     * Leaves every field unset and creates no columns, so only an instance made by the other
     * constructor has the state build() reads.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected ChequeReport() {
    }

    public ChequeReport(@org.jetbrains.annotations.NotNull Set<Group> groups, ChequeReportDetalizationType detalizationType, ChequeReportOrderType type,
                        @org.jetbrains.annotations.NotNull Date dateFrom, @org.jetbrains.annotations.NotNull Date dateTo, DateFormatSettings dateSettings) {
        super(new Date(), "ChequeReport");
        this.groups = groups;
        this.detalizationType = detalizationType;
        this.type = type;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.dateSettings = dateSettings;
        // Together with the sortable columns from setupColumns, this lets rows be re-sorted by
        // column.
        allowSort = true;
        // Must run after detalizationType is assigned, since the first column takes its name and
        // type from it.
        setupColumns();
    }

    /**
     * BANQUET keeps only payments with IS_BANQUET true, any other non-BOTH type keeps only false,
     * and null or BOTH add no restriction.
     */
    private void addCriteriaForType(Criteria criteria) {
        if ((type != null) && (type != ChequeReportOrderType.BOTH)) {
            criteria.add(OrderPaymentEvent.IS_BANQUET.isEqualTo(type == ChequeReportOrderType.BANQUET ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    /**
     * Creates every column and registers them with addColumn: detalization first, then the two
     * hidden session columns, then the counts and the sum, then the three averages.
     */
    private void setupColumns() {
        columnDetalization = new ReportColumn(detalizationType.getColumnName(), detalizationType.getColumnType());
        columnDetalization.setSortable(true);

        columnCashRegisterNumber = createColumn("cashNumber", ColumnType.INTEGER);
        columnCashRegisterNumber.setSortable(true);
        // Hidden from display but still sortable; SessionRowInfo fills this and the session number
        // column.
        columnCashRegisterNumber.setDisplayable(false);

        columnSessionNumber = createColumn("session_number", ColumnType.INTEGER);
        columnSessionNumber.setSortable(true);
        columnSessionNumber.setDisplayable(false);

        // Despite its key, build() writes sales per guest into this column, while columnAvgOrder
        // receives sales per order.
        columnAvgCheque = createColumn("average_guest_order", ColumnType.MONEY);
        columnAvgCheque.setSortable(true);

        columnAvgOrder = createColumn("average_cheque_sum", ColumnType.MONEY);
        columnAvgOrder.setSortable(true);

        columnSalesSum = createColumn("sales_sum", ColumnType.MONEY);
        columnSalesSum.setSortable(true);

        columnOrderCount = createColumn("cheque_count", ColumnType.AMOUNT);
        columnOrderCount.setSortable(true);

        columnGuestsCount = createColumn("guest_count", ColumnType.AMOUNT);
        columnGuestsCount.setSortable(true);

        columnAvgGuests = createColumn("avg_guest_count", ColumnType.AMOUNT);
        columnAvgGuests.setSortable(true);

        addColumn(columnDetalization);
        addColumn(columnCashRegisterNumber);
        addColumn(columnSessionNumber);

        addColumn(columnOrderCount);
        addColumn(columnGuestsCount);
        addColumn(columnSalesSum);

        addColumn(columnAvgOrder);
        addColumn(columnAvgCheque);
        addColumn(columnAvgGuests);
    }

    public void build() {
        // Calendar days of the bounds, used for the business-day filter of the session subquery.
        LocalDate dayFrom = DateUtils.toLocalDate(dateFrom);
        LocalDate dayTo = DateUtils.toLocalDate(dateTo);

        final List<CloseSessionEvent> events = EventsService.getCloseSessionEvents(dateFrom, dateTo, groups, null);
        // Guava's uniqueIndex throws IllegalArgumentException if two events share a session id, so
        // each session may appear only once in the list.
        final Map<Guid, CloseSessionEvent> sessionIdToEvent = Maps.uniqueIndex(events, sessionEvent -> sessionEvent.getSessionId());
        final TypedProjection<BigDecimal> sumProjection = OrderPaymentEvent.SUM_AFTER_DISCOUNT.typedSum();
        final TypedProjection<BigDecimal> countProjection = OrderPaymentEvent.ORDER_PART.typedSum();
        final TypedProjection<BigDecimal> guestNumProjection = OrderPaymentEvent.NUM_GUESTS_DIVIDED.typedSum();
        // Grouping by session id makes the query return one row of sums per session, and each of
        // those rows is mapped to a report row key.
        final TypedProjection<Guid> sessionProjection = OrderPaymentEvent.SESSION_ID.typedGroupValue();
        // PropertyUtil.split1 runs the lambda for PropertyValues derived from groups, and each run
        // limits sessions to the groups in p.
        List<CriteriaResult> result = PropertyUtil.split1(groups,
                (PropertyValues<Group> p) -> {
                    ProjectionBuilder builder = new ProjectionBuilder();
                    builder.append(sumProjection);
                    builder.append(countProjection);
                    builder.append(guestNumProjection);
                    builder.append(sessionProjection);

                    // Subquery of the ids of sessions closed on the business days dayFrom to dayTo
                    // in the groups of p.
                    DetachedCriteria sessionCriteria =
                            DetachedCriteria.forClass(CloseSessionEvent.class)
                                    .add(CloseSessionEvent.DATE.satisfies(DateUtils.getBizDaysCriteria(dayFrom, dayTo)))
                                    .add(CloseSessionEvent.GROUP.isIn(p))
                                    .setProjection(CloseSessionEvent.SESSION_ID.value());
                    Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class);
                    criteria.add(OrderPaymentEvent.SESSION_ID.isIn(sessionCriteria));
                    // Only counts payments that are not storned, match the banquet filter, have a
                    // non-zero guest number and carry no write-off payment type, user or reason.
                    criteria.add(OrderPaymentEvent.CRITERION_ORDER_NOT_STORNED);
                    addCriteriaForType(criteria);
                    criteria.add(OrderPaymentEvent.NUM_GUESTS.isNotEqualTo(0));
                    criteria.add(HibernateUtil.and(
                                    OrderPaymentEvent.WRITEOFF_PAYMENT_TYPE.isNull(),
                                    OrderPaymentEvent.WRITEOFF_USER.isNull(),
                                    OrderPaymentEvent.WRITEOFF_REASON.isNull()));
                    return builder.buildAndList(criteria);
                });
        // Per-row accumulators: sessions that map to equal RowInfo keys add into one entry.
        AmountMap<RowInfo, BigDecimal> groupedSalesSum = AmountMap.newInstance();
        AmountMap<RowInfo, BigDecimal> groupedOrderCount = AmountMap.newInstance();
        AmountMap<RowInfo, BigDecimal> groupedGuestsCount = AmountMap.newInstance();
        Set<RowInfo> rowInfos = new HashSet<>();
        for (CriteriaResult row : result) {
            BigDecimal salesSum = row.get(sumProjection);
            BigDecimal orderCount = row.get(countProjection);
            BigDecimal guestsCount = row.get(guestNumProjection);
            Guid sessionId = row.get(sessionProjection);
            CloseSessionEvent event = sessionIdToEvent.get(sessionId);
            // HashSet and AmountMap merge keys by RowInfo equals and hashCode. With
            // SessionRowInfo, two sessions share a row only if their date, register and session
            // number all match.
            RowInfo value = detalizationType.getRowInfo(event, dateSettings);
            rowInfos.add(value);
            // Null sums are skipped, so a key can be in rowInfos while having no amount in one of
            // the maps.
            if (salesSum != null) {
                groupedSalesSum.add(value, salesSum);
            }
            if (orderCount != null) {
                groupedOrderCount.add(value, orderCount);
            }
            if (guestsCount != null) {
                groupedGuestsCount.add(value, guestsCount);
            }
        }
        List<RowInfo> rowInfosSorted = new ArrayList<>(rowInfos);
        // Orders by RowInfo.compareTo; for sessions that is date, then cash register, then session
        // number.
        Collections.sort(rowInfosSorted);
        for (RowInfo detalization : rowInfosSorted) {
            BigDecimal salesSum = groupedSalesSum.getAmount(detalization);
            BigDecimal orderCount = groupedOrderCount.getAmount(detalization);
            BigDecimal guestsCount = groupedGuestsCount.getAmount(detalization);
            ReportRow reportRow = new ReportRow(0,0, ReportRowType.LEAF);
            addRow(reportRow);
            // A row average is null when its divisor is null or zero, and otherwise rounded to
            // DECIMAL64 precision. For example, sales 1200 with 4 orders and 6 guests give 300 per
            // order, 200 per guest and 1.5 guests per order.
            BigDecimal avgOrder = DecimalUtils.isNullOrZero(orderCount) ? null : salesSum.divide(orderCount, MathContext.DECIMAL64);
            BigDecimal avgCheque = DecimalUtils.isNullOrZero(guestsCount) ? null : salesSum.divide(guestsCount, MathContext.DECIMAL64);
            BigDecimal avgGuests = DecimalUtils.isNullOrZero(guestsCount) || DecimalUtils.isNullOrZero(orderCount) ? null : guestsCount.divide(orderCount, MathContext.DECIMAL64);
            set(reportRow, columnSalesSum, salesSum);
            set(reportRow, columnOrderCount, orderCount);
            set(reportRow, columnGuestsCount, guestsCount);
            set(reportRow, columnAvgGuests, avgGuests);
            set(reportRow, columnAvgCheque, avgCheque);
            set(reportRow, columnAvgOrder, avgOrder);
            set(reportRow, columnDetalization, detalization.getDate());
            // Lets the row key fill extra columns; the base RowInfo adds nothing.
            detalization.setupAdditionColumns(this, reportRow);
        }

        // One total row anchored at the bottom, built from summed amounts rather than from the row
        // averages.
        ReportRow totalRow = new ReportRow(0,0,ReportRowType.GROUP_TOTAL);
        totalRow.setAnchor(RowAnchor.BOTTOM);
        addRow(totalRow);
        BigDecimal totalSales = groupedSalesSum.sumOfItems();
        setValue(totalRow, columnSalesSum, totalSales);
        BigDecimal totalGuests = groupedGuestsCount.sumOfItems();
        setValue(totalRow, columnGuestsCount, totalGuests);
        BigDecimal totalOrders = groupedOrderCount.sumOfItems();
        setValue(totalRow, columnOrderCount, totalOrders);
        // Unlike leaf rows, totals show zero rather than no value when the divisor is not
        // positive. For example, 5000 sales, 20 orders and 25 guests give 200 per guest, 250 per
        // order and 1.25 guests per order.
        BigDecimal totalAvgCheque = totalGuests.signum() > 0 ? totalSales.divide(totalGuests, MathContext.DECIMAL64) : BigDecimal.ZERO;
        BigDecimal totalAvgOrder = totalOrders.signum() > 0 ? totalSales.divide(totalOrders, MathContext.DECIMAL64) : BigDecimal.ZERO;
        BigDecimal totalAvgGuests = totalOrders.signum() > 0 ? totalGuests.divide(totalOrders, MathContext.DECIMAL64) : BigDecimal.ZERO;
        setValue(totalRow, columnAvgCheque, totalAvgCheque);
        setValue(totalRow, columnAvgOrder, totalAvgOrder);
        setValue(totalRow, columnAvgGuests, totalAvgGuests);

        // Called last, once all rows and the total exist, so the detalization type sees the
        // finished report.
        detalizationType.setupReport(this);
    }

    /**
     * These getters let RowInfo subclasses and detalization types reach the columns of this
     * report.
     */
    public ReportColumn getColumnCashRegisterNumber() {
        return columnCashRegisterNumber;
    }

    public ReportColumn getColumnSessionNumber() {
        return columnSessionNumber;
    }

    public ReportColumn getColumnDetalization() {
        return columnDetalization;
    }

    public ReportColumn getColumnSalesSum() {
        return columnSalesSum;
    }

    public ReportColumn getColumnOrderCount() {
        return columnOrderCount;
    }

    public ReportColumn getColumnGuestsCount() {
        return columnGuestsCount;
    }

    public ReportColumn getColumnAvgCheque() {
        return columnAvgCheque;
    }

    public ReportColumn getColumnAvgOrder() {
        return columnAvgOrder;
    }

    public ReportColumn getColumnAvgGuests() {
        return columnAvgGuests;
    }
}
