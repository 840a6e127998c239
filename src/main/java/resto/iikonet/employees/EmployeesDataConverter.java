/*
 * Turns employee accounting transactions and personal report rows into the DTOs sent out by the
 * employee data service. A transaction is routed by its type to one builder per supported type.
 * Each builder picks a display name and copies id, comment, sum and both dates into an
 * EmployeeTransactionDto. A transaction whose type or class does not fit yields null after a trace
 * log, so callers must drop nulls. Report rows are copied one by one, and a missing interval or
 * money block stays null in the DTO.
 */
package resto.iikonet.employees;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeTransactionsAggregatedInfo;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.reports.AttendanceInfoForPeriod;
import resto.back.employees.reports.PersonalReportRow;
import resto.iikonet.employees.dto.AttendanceInfoForPeriodDto;
import resto.iikonet.employees.dto.DateIntervalDto;
import resto.iikonet.employees.dto.EmployeeTransactionDto;
import resto.iikonet.employees.dto.EmployeeTransactionTypeDto;
import resto.iikonet.employees.dto.EmployeeTransactionsAggregatedInfoDto;
import resto.iikonet.employees.dto.PersonalReportRowDto;
import resto.utils.log4j.RestoLogger;

public class EmployeesDataConverter {

    /**
     * The only shared state, used just for trace messages about skipped transactions.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Returns null for any type without a case below and for a supported type whose object is not
     * the expected subclass, so callers must filter nulls.
     */
    @Nullable
    public static EmployeeTransactionDto toEmployeeTransactionDto(TransactionWrapper transactionWrapper) {
        AccountingTransaction transaction = transactionWrapper.get();

        // Each case returns straight away, so only the default branch falls through to the null
        // return.
        switch (transaction.getType()) {
            case TARIFF_HOUR:
                return toTariffHourTransactionDto(transaction);
            case EMPLOYEE_PAYMENT:
                return toEmployeePaymentTransactionDto(transaction);
            case BONUS:
                return toBonusTransactionDto(transaction);
            case CREDIT:
                return toCreditTransactionDto(transaction);
            case INCENTIVE_PAYMENT:
                return toIncentivePaymentTransactionDto(transaction);
            case PENALTY:
                return toPenaltyTransactionDto(transaction);
            // Types such as receipts or other accounting entries end up here and are logged, not
            // converted.
            default:
                logSkippedTransaction(transaction);
                break;
        }
        return null;
    }

    private static EmployeeTransactionDto toTariffHourTransactionDto(AccountingTransaction transaction) {
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.TARIFF_HOUR;

        // The TARIFF_HOUR type alone does not guarantee the attendance entry is available, so
        // other classes are skipped rather than cast.
        if (!(transaction instanceof PersonalSessionClosedPayment)) {
            logSkippedTransaction(transaction);
            return null;
        }

        PersonalSessionClosedPayment personalSessionClosedPayment = (PersonalSessionClosedPayment) transaction;
        EmployeeAttendanceEntry employeeAttendanceEntry = personalSessionClosedPayment.getAttendanceEntry();
        // The name falls back step by step: with an attendance entry whose type is named "Night
        // shift" the DTO shows "Night shift"; with no entry, or an entry without a type, it shows
        // the localized short name of TARIFF_HOUR.
        String transactionName = employeeAttendanceEntry != null && employeeAttendanceEntry.getAttendanceType() != null ?
                employeeAttendanceEntry.getAttendanceType().getName() :
                TransactionType.TARIFF_HOUR.getShortNameLocalizedMessage().getMessage();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * Needs no subclass, so every EMPLOYEE_PAYMENT transaction converts, always named by the
     * type's localized short name.
     */
    private static EmployeeTransactionDto toEmployeePaymentTransactionDto(AccountingTransaction transaction) {
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.EMPLOYEE_PAYMENT;
        String transactionName = TransactionType.EMPLOYEE_PAYMENT.getShortNameLocalizedMessage().getMessage();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * Bonus and penalty share the PenaltyOrBonusTransaction class; the DTO type comes from the
     * switch case, and only the display name comes from the penalty-or-bonus type object.
     */
    private static EmployeeTransactionDto toBonusTransactionDto(AccountingTransaction transaction) {
        if (!(transaction instanceof PenaltyOrBonusTransaction)) {
            logSkippedTransaction(transaction);
            return null;
        }
        PenaltyOrBonusTransaction bonusTransaction = (PenaltyOrBonusTransaction) transaction;
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.BONUS;
        // The name is the localized name of the configured bonus type, not a fixed label.
        String transactionName = bonusTransaction.getPenaltyOrBonusType().getNameLocalized().getValue();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * Like employee payments, credits need no subclass check and use the fixed localized short
     * name.
     */
    private static EmployeeTransactionDto toCreditTransactionDto(AccountingTransaction transaction) {
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.CREDIT;
        String transactionName = TransactionType.CREDIT.getShortNameLocalizedMessage().getMessage();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * The display name comes from the incentive program attached to the payment, so the class must
     * be IncentivePayment before the cast.
     */
    private static EmployeeTransactionDto toIncentivePaymentTransactionDto(AccountingTransaction transaction) {
        if (!(transaction instanceof IncentivePayment)) {
            logSkippedTransaction(transaction);
            return null;
        }
        IncentivePayment incentivePaymentTransaction = (IncentivePayment) transaction;
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.INCENTIVE_PAYMENT;
        String transactionName = incentivePaymentTransaction.getProgram().getNameLocalized().getValue();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * Mirrors the bonus builder; only the DTO type constant differs.
     */
    private static EmployeeTransactionDto toPenaltyTransactionDto(AccountingTransaction transaction) {
        if (!(transaction instanceof PenaltyOrBonusTransaction)) {
            logSkippedTransaction(transaction);
            return null;
        }
        PenaltyOrBonusTransaction penaltyTransaction = (PenaltyOrBonusTransaction) transaction;
        EmployeeTransactionTypeDto employeeTransactionTypeDto = EmployeeTransactionTypeDto.PENALTY;
        String transactionName = penaltyTransaction.getPenaltyOrBonusType().getNameLocalized().getValue();

        return new EmployeeTransactionDto(
                transaction.getId().toUUID(),
                transactionName,
                transaction.getComment(),
                employeeTransactionTypeDto,
                transaction.getSum(),
                transaction.getDate(),
                transaction.getDateSecondary());
    }

    /**
     * Shared by the switch default and by every builder whose class check fails.
     */
    private static void logSkippedTransaction(AccountingTransaction transaction) {
        // The check skips building the string and calling toString on the transaction when trace
        // output is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(
                    "Transaction with type %s skipped. Transaction info: %s",
                    transaction.getType().toString(),
                    transaction.toString()));
        }
    }

    /**
     * Returns a new list with one DTO per row in the iteration order of rows; an empty iterable
     * gives an empty list.
     */
    public static List<PersonalReportRowDto> convertPersonalReport(Iterable<PersonalReportRow> rows) {
        List<PersonalReportRowDto> result = Lists.newArrayList();

        for (PersonalReportRow row : rows) {
            // A fresh list per row keeps each row's attendance entries apart.
            List<AttendanceInfoForPeriodDto> attendanceInfoDtos = Lists.newArrayList();

            for (AttendanceInfoForPeriod attendanceInfo : row.getUnmodifiableAttendancesInfo()) {
                // Either interval may be absent, for example attendance with no schedule item, and
                // then that DTO field is null instead of an empty interval; counted, late and
                // early minutes are copied unchanged.
                AttendanceInfoForPeriodDto attendanceInfoDto = new AttendanceInfoForPeriodDto(
                        attendanceInfo.getScheduleItemInterval() == null ? null : new DateIntervalDto(
                                attendanceInfo.getScheduleItemInterval().getDateFrom(),
                                attendanceInfo.getScheduleItemInterval().getDateTo()),
                        attendanceInfo.getAttendanceInterval() == null ? null : new DateIntervalDto(
                                attendanceInfo.getAttendanceInterval().getDateFrom(),
                                attendanceInfo.getAttendanceInterval().getDateTo()),
                        attendanceInfo.getCountedMinutes(),
                        attendanceInfo.getLateMinutes(),
                        attendanceInfo.getEarlyMinutes());
                attendanceInfoDtos.add(attendanceInfoDto);
            }

            EmployeeTransactionsAggregatedInfo moneyInfo = row.getMoneyInfo();
            // Stays null when the row has no money data, so clients see a missing block rather
            // than zero sums.
            EmployeeTransactionsAggregatedInfoDto moneyInfoDto = null;
            if (moneyInfo != null) {
                moneyInfoDto = new EmployeeTransactionsAggregatedInfoDto(
                        moneyInfo.getSchedulePayments(),
                        moneyInfo.getIncentiveSum(),
                        moneyInfo.getDishReceiptsSum(),
                        moneyInfo.getOrderReceiptsSum(),
                        moneyInfo.getBonusesSum(),
                        moneyInfo.getAddictionsSum(),
                        moneyInfo.getPenaltySum(),
                        moneyInfo.getDeductionSum(),
                        moneyInfo.getCashSum(),
                        moneyInfo.getTotalSum()
                );
            }

            // Rows without attendance still get a DTO with an empty attendance list.
            PersonalReportRowDto rowDto = new PersonalReportRowDto(
                    row.getName(),
                    row.getBizDate(),
                    attendanceInfoDtos,
                    moneyInfoDto);
            result.add(rowDto);
        }

        return result;
    }
}
