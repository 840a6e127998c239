/*
 * Builds one employee's personal report over a date range as a flat table. The constructor first
 * defines every column and keeps a handle to each, then calls build(), which asks
 * PersonalReportBuilder for rows and writes cells through those handles. The output is an opening
 * boundary row, one or more leaf rows per business day, a grand-total row and a closing boundary
 * row. Because build() writes to every column field, it only works after all columns exist, so it
 * runs last in the constructor.
 */
package resto.back.employees.reports;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeTransactionsAggregatedInfo;
import resto.back.employees.ScheduleType;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.Divider;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.RestoReport;
import resto.back.reports.TextAligment;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.Role;
import resto.front.User;
import resto.index.BoundedInterval;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoReportResources;
import resto.utils.ColumnType;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

/**
 * Report definition whose fields are column handles, so the fill methods can address each cell by
 * column. Columns created with a null name are hidden and carry raw values such as the date or
 * ids.
 */
@DataClass
public class PersonalReport extends RestoReport {

    private User user;

    /**
     * Both bounds are converted to LocalDate and back in the constructor, so the stored interval
     * drops the time of day of the given bounds.
     */
    private DateInterval dateInterval;

    /**
     * May be null; it is passed unchanged to PersonalReportBuilder.
     */
    @DefaultNull
    private Set<DepartmentEntity> departments;

    private BusinessDateSettings bizDateSettings;

    /**
     * Visible first column: the formatted date on day rows, the builder's row name on boundary
     * rows and the grand-total label on the total row.
     */
    private EmployeeReportColumn columnRowName;

    /**
     * Hidden column with the raw business date; it is set on every leaf row, including extra rows
     * for the same day, and on the total row.
     */
    private EmployeeReportColumn columnBizDate;

    private EmployeeReportColumn columnAttendance;

    /**
     * Hidden column filled with the attendance entry id of each leaf row.
     */
    private EmployeeReportColumn columnAttendanceId;

    private EmployeeReportColumn columnScheduleItemName;

    /**
     * Visible role name; the hidden id column below is always written together with it by
     * setRowRole.
     */
    private EmployeeReportColumn columnRoleName;
    private EmployeeReportColumn columnRoleId;

    private EmployeeReportColumn columnDepartment;
    private EmployeeReportColumn columnTimeCounted;
    private EmployeeReportColumn columnSumCounted;

    private EmployeeReportColumn columnIncentivePayments;

    private EmployeeReportColumn columnDishReceiptsSum;
    private EmployeeReportColumn columnOrderReceiptsSum;

    private EmployeeReportColumn columnLateComingTime;
    private EmployeeReportColumn columnEarlyLeavingTime;

    private EmployeeReportColumn columnAdditions;
    private EmployeeReportColumn columnDeductions;

    /**
     * Filled from the cash sum of the aggregated money info, under the deductions-group header.
     */
    private EmployeeReportColumn columnCash;
    /**
     * Carries the total sum on boundary rows, on leaf rows and on the grand-total row.
     */
    private EmployeeReportColumn columnMoneyTotal;

    /**
     * No-argument constructor; it creates no columns and runs no build, so every column field
     * stays null.
     */
    protected PersonalReport() {
    }

    /**
     * Columns are added in display order, and each handle is stored before build() runs.
     */
    public PersonalReport(User user, @Nullable Set<DepartmentEntity> departments, @NotNull BoundedInterval<Date> dateInterval, BusinessDateSettings bizDateSettings) {
        super(new Date(), "PersonalReport");
        this.user = user;

        this.departments = departments;
        this.dateInterval = new DateInterval(
                DateUtils.toDate(DateUtils.toLocalDate(dateInterval.getFrom())),
                DateUtils.toDate(DateUtils.toLocalDate(dateInterval.getTo())));

        this.bizDateSettings = bizDateSettings;

        // row name column
        columnRowName = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_date), ColumnType.STRING, null, EmployeeReportColumnGroup.NONE, "date");

        // A null header makes addCol mark the column as not displayable.
        columnBizDate = addCol(null, ColumnType.OBJECT, null, EmployeeReportColumnGroup.NONE, "date");

        columnScheduleItemName = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_sessionName), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.SCHEDULE, "sessionName");
        columnAttendance = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_interval), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.ATTENDANCE, "interval");

        // hidden attendance column
        columnAttendanceId = addCol(null, ColumnType.STRING, null, EmployeeReportColumnGroup.ATTENDANCE);

        columnDepartment = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_department), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.NONE, "department");

        columnRoleName = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_role), ColumnType.STRING, TextAligment.LEFT, EmployeeReportColumnGroup.ROLE, "role");
        columnRoleId = addCol(null, ColumnType.ID, null, EmployeeReportColumnGroup.ROLE);

        columnTimeCounted = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_timeCounted), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.TRANSACTIONS, "timeCounted");

        // The currency short name is read once and substituted into every money header.
        final String currencyName = CorporationService.getCurrencyShortName();
        columnSumCounted = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_sumCounted, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.TRANSACTIONS, "sumCounted");

        columnDishReceiptsSum = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_sumDishReceipts, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.SALES, "sumReceipts");
        columnOrderReceiptsSum = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_sumOrderReceipts, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.SALES, "sumOrderReceipts");

        columnIncentivePayments = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_bonuses, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.TRANSACTIONS, "incentivePayment");

        columnLateComingTime = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_lateComingTime), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.ATTENDANCE, "lateComingTime");
        columnEarlyLeavingTime = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_earlyLeavingTime), ColumnType.STRING, TextAligment.CENTER, EmployeeReportColumnGroup.ATTENDANCE, "earlyLeavingTime");

        columnAdditions = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_userAdditions, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.ADDITIONS, "userAdditions");
        columnDeductions = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_userDeductions, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.DEDUCTIONS, "userDeductions");

        columnCash = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_deductions, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.DEDUCTIONS);

        columnMoneyTotal = addCol(LocalizationUtil.getMessage(RestoReportResources.PersonalReport_dayTotal, new Object[]{currencyName}), ColumnType.MONEY, null, EmployeeReportColumnGroup.TRANSACTIONS, "dayTotal");

        // Must stay last, since build() writes into every column field assigned above.
        build();
    }

    /**
     * Same as the four-argument overload, and also stores the code string on the column.
     */
    private EmployeeReportColumn addCol(@Nullable String name, ColumnType type, @Nullable TextAligment aligment, EmployeeReportColumnGroup columnGroup, String code) {
        final EmployeeReportColumn column = addCol(name, type, aligment, columnGroup);
        column.setCode(code);
        return column;
    }

    /**
     * A null name hides the column.
     */
    private EmployeeReportColumn addCol(@Nullable String name, ColumnType type, @Nullable TextAligment aligment, EmployeeReportColumnGroup columnGroup) {
        final EmployeeReportColumn column = new EmployeeReportColumn(name, type, columnGroup);
        if (name == null) {
            column.setDisplayable(false);
        }
        column.setAligment(aligment);
        return addColumn(column);
    }

    public User getUser() {
        return user;
    }

    /**
     * A null role clears both the role name and the role id cells.
     */
    private void setRowRole(@NotNull ReportRow reportRow, @Nullable Role role) {
        set(reportRow, columnRoleName, role == null ? null : role.getName());
        set(reportRow, columnRoleId, role == null ? null : role.getId());
    }

    /**
     * The builder's list is read positionally: index 0 is the opening boundary, the last index is
     * the closing boundary, and everything in between is one business day.
     */
    private void build() {
        final PersonalReportBuilder personalReportBuilder =
                new PersonalReportBuilder(user, departments, dateInterval.getDateFrom(), dateInterval.getDateTo());

        final List<PersonalReportRow> rows = personalReportBuilder.buildRows();

        // rows.get(0) throws on an empty list, so the builder must return at least the two
        // boundary rows.
        drawBoundaryRow(rows.get(0));

        // Holds the most recently added leaf row so the last one can get a bottom divider after
        // the loop.
        ReportRow reportRow = null;
        long totalCountedMinutes = 0;
        int totalSchedule = 0;
        int totalAttendance = 0;

        EmployeeTransactionsAggregatedInfo sumTotal = new EmployeeTransactionsAggregatedInfo();
        // Skips the first and last rows, which are drawn as boundary rows.
        for (int i = 1 ; i < rows.size() - 1; i++) {
            final PersonalReportRow row = rows.get(i);

            // Day rows need a business date for formatting, the Sunday check and the schedule
            // times.
            if (row.getBizDate() == null) {
                throw RestoException.format("The biz date must be set at least in the rows except the first and the last ones, however it wasn't set in row #%d: %s",
                        i, row);
            }

            final LocalDate dateInfo = DateUtils.toLocalDate(row.getBizDate());

            // Every day starts with one leaf row that carries the formatted date. Extra
            // attendances on that day add rows without a date label.
            reportRow = addRow(new ReportRow(0, 0, ReportRowType.LEAF));
            set(reportRow, columnBizDate, row.getBizDate());

            //Format bizDate
            final Locale clientLocale = RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocale();
            // The locale and formatter are fetched for each day, so a change in the default locale
            // applies from the next row.
            final FastDateFormat dateMonthFormat = FastDateFormat.getInstance(ColumnType.DATE_MONTH_FORMAT.getPattern(), clientLocale);
            set(reportRow, columnRowName, dateMonthFormat.format(row.getBizDate()));

            // A bottom divider after Sunday separates weeks visually.
            if (dateInfo.getDayOfWeek() == DayOfWeek.SUNDAY) {
                reportRow.setDivider(Divider.BOTTOM);
            }

            // With no per-attendance money, the whole day's money goes on the day's first row.
            // Otherwise each attendance row gets its own share inside the loop.
            if (row.attendanceMoneyInfos.isEmpty()) {
                fillTransactionData(reportRow, row.getMoneyInfo());
            }

            // The grand total is summed from whole-day money, not from per-attendance shares, so
            // each day is counted exactly once.
            sumTotal.addFrom(row.getMoneyInfo());

            boolean isFirstRow = true;

            // The first attendance reuses the day row. Each later attendance gets a new leaf row,
            // for example three shifts on one day give three rows.
            for (AttendanceInfoForPeriod info : row.attendancesInfo) {
                if (isFirstRow) {
                    setRowRole(reportRow, info.getRole());
                    fillTransactionData(reportRow, row.attendanceMoneyInfos.get(info));
                } else {
                    reportRow = addRow(new ReportRow(0, 0, ReportRowType.LEAF));
                    set(reportRow, columnBizDate, row.getBizDate());
                    setRowRole(reportRow, info.getRole());
                    fillTransactionData(reportRow, row.attendanceMoneyInfos.get(info));
                }

                isFirstRow = false;

                fillScheduleItemData(reportRow, info, dateInfo);

                fillAttendanceInfoData(reportRow, info, dateInfo);

                // Counts schedule items and actual attendances separately. A day with a planned
                // shift but no attendance adds 1 to totalSchedule only.
                if (info.getScheduleItemType() != null) {
                    totalSchedule++;
                }

                if (info.getAttendanceInterval() != null) {
                    totalAttendance++;
                }

                totalCountedMinutes += info.getCountedMinutes();
            }
        }
        // reportRow is still null when the builder returned only the two boundary rows, in which
        // case no divider is set.
        if (reportRow != null) {
            reportRow.setDivider(Divider.BOTTOM);
        }

        // The total row is added before the closing boundary row, so it appears between the last
        // day and the closing row.
        final ReportRow totalRow = fillTotalRow(totalCountedMinutes, totalSchedule, totalAttendance);
        fillTransactionData(totalRow, sumTotal);

        drawBoundaryRow(rows.get(rows.size() - 1));
    }

    /**
     * Writes "notation: interval" for the schedule item. A trailing space is appended when the
     * item's start or length differs from its type's defaults; for example, a type starting at
     * 09:00 for 480 minutes with an item from 10:00 to 18:00 gets the space.
     */
    private void fillScheduleItemData(@NotNull ReportRow reportRow, @NotNull AttendanceInfoForPeriod attendanceInfo, @NotNull LocalDate currentDate) {
        final ScheduleType type = attendanceInfo.getScheduleItemType();
        if (type != null) {
            final StringBuilder scheduleItemName = new StringBuilder();

            scheduleItemName.append(type.getNotationLocal());

            final Date typeStartDate = DateUtils.toDate(currentDate, type.getStartTime());

            DateInterval schedItemInterval = attendanceInfo.getScheduleItemInterval();

            // A schedule type without a schedule interval is treated as an illegal argument and
            // stops the whole build.
            if (schedItemInterval == null) {
                throw Exceptions.illegalArgument();
            }

            final long schedItemLengthMins = schedItemInterval.getLengthMinutesForLocalTimes();

            scheduleItemName.append(": ");

            scheduleItemName.append(AttendanceTimeFormatter.format(schedItemInterval, currentDate));

            if (!schedItemInterval.getDateFrom().equals(typeStartDate) || schedItemLengthMins != type.getLengthInMinutes()) {
                scheduleItemName.append(" ");
            }
            set(reportRow, columnScheduleItemName, scheduleItemName.toString());
        }

    }

    /**
     * Writes the attendance interval, counted time, entry id, late-coming and early-leaving values
     * for one leaf row.
     */
    private void fillAttendanceInfoData(@NotNull ReportRow row, @NotNull AttendanceInfoForPeriod attendanceInfo, @NotNull LocalDate currentDate) {
        set(row, columnAttendance, AttendanceTimeFormatter.format(attendanceInfo, currentDate));
        set(row, columnTimeCounted, attendanceInfo.getTimeCounted());
        set(row, columnAttendanceId, attendanceInfo.getAttendanceEntryId());
        set(row, columnEarlyLeavingTime, attendanceInfo.getEarlyLeaving());
        set(row, columnLateComingTime, attendanceInfo.getLateComming());

        EmployeeIntervalEntry entryInfo = attendanceInfo.getAttendanceEntry();
        // The department is filled only when an attendance entry exists, so schedule-only rows
        // leave it empty.
        if (entryInfo != null) {
            set(row, columnDepartment, entryInfo.getDepartment().getName());
        }
    }

    /**
     * Fills the grand-total row. The schedule and attendance columns hold the counts rather than
     * times, and a zero count is shown as an empty string.
     */
    private ReportRow fillTotalRow(long totalCountedMinutes, int totalSchedule, int totalAttendance) {
        final ReportRow totalRow = new ReportRow(0, 0, ReportRowType.GROUP_TOTAL);
        addRow(totalRow);

        set(totalRow, columnRowName, LocalizationUtil.getMessage(RestoReportResources.Report_grand_total));
        set(totalRow, columnBizDate, dateInterval.getDateFrom());
        set(totalRow, columnTimeCounted, AttendanceInfoForPeriod.formatTimeString(totalCountedMinutes));
        set(totalRow, columnScheduleItemName, totalSchedule == 0 ? "" : Integer.toString(totalSchedule));
        set(totalRow, columnAttendance, totalAttendance == 0 ? "" : Integer.toString(totalAttendance));

        return totalRow;
    }

    /**
     * Draws a boundary row (the first or the last builder row) with its name and total sum.
     */
    private void drawBoundaryRow(@NotNull PersonalReportRow row) {
        // Boundary rows show only a name and a total sum, so missing money info is rejected.
        if (row.getMoneyInfo() == null) {
            throw RestoException.format("The money info is not set for row %s", row);
        }
        ReportRow openingRow = addRow(new ReportRow(0, 0, ReportRowType.GROUP_ROOT));
        openingRow.setDivider(Divider.BOTTOM);

        set(openingRow, columnRowName, row.getName());
        set(openingRow, columnMoneyTotal, row.getMoneyInfo().getTotalSum());
    }

    /**
     * A null money info leaves every money cell of the row unset.
     */
    private void fillTransactionData(ReportRow row, @Nullable EmployeeTransactionsAggregatedInfo moneyInfo) {

        if (moneyInfo != null) {
            set(row, columnSumCounted, getNullIfZero(moneyInfo.getSchedulePayments()));
            set(row, columnIncentivePayments, getNullIfZero(moneyInfo.getIncentiveSum()));
            set(row, columnDishReceiptsSum, getNullIfZero(moneyInfo.getDishReceiptsSum()));
            set(row, columnOrderReceiptsSum, getNullIfZero(moneyInfo.getOrderReceiptsSum()));
            set(row, columnAdditions, getNullIfZero(moneyInfo.getTotalAddictionsSum()));
            set(row, columnDeductions, getNullIfZero(moneyInfo.getTotalDeductionSum()));
            set(row, columnCash, getNullIfZero(moneyInfo.getCashSum()));
            set(row, columnMoneyTotal, getNullIfZero(moneyInfo.getTotalSum()));
        }
    }

    /**
     * Turns zero into null so money cells with zero stay blank, for example a day with no bonuses
     * shows nothing in the bonuses column.
     */
    @Nullable
    private static BigDecimal getNullIfZero(BigDecimal sum) {
        return DecimalUtils.isNullOrZero(sum) ? null : sum;
    }

    /**
     * Column handles are exposed so callers can read cell values of the built rows.
     */
    public EmployeeReportColumn getColumnRowName() {
        return columnRowName;
    }

    public EmployeeReportColumn getColumnBizDate() {
        return columnBizDate;
    }

    public EmployeeReportColumn getColumnDeductions() {
        return columnDeductions;
    }

    public EmployeeReportColumn getColumnAdditions() {
        return columnAdditions;
    }

    public EmployeeReportColumn getColumnSumCounted() {
        return columnSumCounted;
    }

    public EmployeeReportColumn getColumnMoneyTotal() {
        return columnMoneyTotal;
    }
}
