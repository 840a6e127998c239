/*
 * Moves the server and client period start dates forward on a cron schedule and, when the server
 * date crosses into a new calendar month, rebuilds the summarized transaction balances. The
 * schedule comes from the db-period-shift-start-time property through
 * getDbPeriodShiftStartTimeCron. runTask is the scheduled body: it reads the server period start
 * date, calls updatePeriodStartDate, then compares the old and new values. An empty property
 * disables the work in runTask, whatever schedule is returned.
 */
package resto.db;

import java.time.LocalDate;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsBalanceInitializer;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Задача пересчета a_transaction_sum если в результате смещения даты периода перешли на следующий месяц.
 */
public class ShiftPeriodStartDateAndRecalcTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final RestoProperties restoProperties;

    /**
     * Returned when the property is empty; runs triggered by it do nothing, because runTask
     * returns at once in that case.
     */
    private static final String DISABLED_CRON = "0 0 5 ? * *";


    public ShiftPeriodStartDateAndRecalcTask(@NotNull RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    @NotNull
    public String getDbPeriodShiftStartTimeCron() {
        // Turns an hh:mm value into a six-field cron expression with seconds first and '?' for day
        // of month. For example, "05:30" splits into "05" and "30" and gives "0 30 5 ? * *". Only
        // the number of parts and integer parsing are checked. A value without exactly one colon,
        // or with a non-numeric part, raises a RestoException that quotes the value.
        String timeStr = restoProperties.getDbPeriodShiftStartTime();
        if (StringUtils.isEmpty(timeStr)) {
            return DISABLED_CRON;
        }

        String[] parts = timeStr.split(":");
        if (parts.length != 2) {
            throw RestoException.format(
                    "Invalid db-period-shift-start-time value: '%s'. Expected format: hh:mm (e.g. 05:30)", timeStr);
        }

        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = Integer.parseInt(parts[1].trim());
            return String.format("0 %d %d ? * *", minutes, hours);
        } catch (NumberFormatException e) {
            throw RestoException.wrap(e).format(
                    "Invalid db-period-shift-start-time value: '%s'. Expected format: hh:mm (e.g. 05:30)", timeStr);
        }
    }

    /**
     * Задача, запускаемая по cron-расписанию.
     * Сравнивает period_start_date до и после смещения.
     * Если новая дата вышла на новый месяц - пересчитывает суммы по статьям.
     * Если новая дата в том же месяце или раньше - пересчет не нужен.
     */
    public void runTask() {
        if (StringUtils.isEmpty(restoProperties.getDbPeriodShiftStartTime())) {
            return;
        }

        // Пока сервер не запущен, дату периода обновить нельзя
        RuntimeManager run = RestoServiceLocator.get(RuntimeManager.class);
        // Returns without touching the dates until the server has started, leaving the work to a
        // later scheduled run.
        if (!run.isStarted()) {
            LOG.debug.format("ShiftPeriodStartDateAndRecalcTask started, but Server is not started yet. " +
                    "Server period start date cannot be updated.");
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Read before the update so the shift can be measured. Only the server date, not the
        // client one, decides whether a recalculation follows.
        Date periodStartDateBefore = em.getPeriodStartDate();

        updatePeriodStartDate(em);

        Date periodStartDateAfter = em.getPeriodStartDate();

        if (!periodStartDateAfter.after(periodStartDateBefore)) {
            // Дата не сместилась вперёд. Пересчет не нужен.
            return;
        }

        // Both dates are truncated to the first of their month. A shift from the 28th of one month
        // to the 2nd of the next compares two different month starts and triggers recalculation; a
        // shift from the 3rd to the 10th of the same month does not.
        LocalDate monthBefore = DateUtils.toLocalDate(periodStartDateBefore).withDayOfMonth(1);
        LocalDate monthAfter = DateUtils.toLocalDate(periodStartDateAfter).withDayOfMonth(1);

        if (!monthAfter.isAfter(monthBefore)) {
            // Дата сместилась в рамках того же месяца - пересчет не нужен.
            LOG.debug.format("Server period start date shifted (%s -> %s), but month boundary unchanged (%s). " +
                    "Skipping ATransactionSum/ATransactionBalance recalculation.",
                    DateUtils.toLocalDate(periodStartDateBefore),
                    DateUtils.toLocalDate(periodStartDateAfter),
                    monthBefore);
            return;
        }

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // When database writes are disabled the dates have already been moved, and only the
        // recalculation is skipped.
        if (!restoProperties.isDbWriteEnabled()) {
            return;
        }

        LOG.info.format("Server period start date shifted (%s -> %s), month boundary changed (%s -> %s). " +
                        "Recalculating ATransactionSum/ATransactionBalance...",
                DateUtils.toLocalDate(periodStartDateBefore),
                DateUtils.toLocalDate(periodStartDateAfter),
                monthBefore,
                monthAfter);

        TransactionsBalanceInitializer.calculateSummarizedTransactions();

        LOG.info("Recalculation of ATransactionSum/ATransactionBalance completed.");
    }

    private void updatePeriodStartDate(@NotNull EntityManager em) {
        // Both candidate dates are computed before the transaction opens. Inside it, each stored
        // date is replaced only if its candidate is strictly later, so neither period start ever
        // moves backward and an equal value is only logged.
        final Date newPeriodStartDate = RestoServiceLocator.get(AsyncEntityManagerUtil.class).calcPeriodStartDate(0);
        final Date newClientPeriodStartDate = em.calcClientPeriodStartDate();

        em.runTransacted(() -> {
            if (newClientPeriodStartDate.after(em.getClientPeriodStartDate())) {
                em.updateClientPeriodStartDate(newClientPeriodStartDate);
            } else {
                LOG.debug.format("User period start date unchanged (%s -> %s).",
                        DateUtils.toLocalDate(em.getClientPeriodStartDate()),
                        DateUtils.toLocalDate(newClientPeriodStartDate));
            }

            if (newPeriodStartDate.after(em.getPeriodStartDate())) {
                em.updatePeriodStartDate(newPeriodStartDate);
            } else {
                LOG.debug.format("Server period start date unchanged (%s -> %s).",
                        DateUtils.toLocalDate(em.getPeriodStartDate()),
                        DateUtils.toLocalDate(newPeriodStartDate));
            }
        });
    }
}
