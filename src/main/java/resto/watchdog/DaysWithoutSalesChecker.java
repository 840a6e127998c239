/*
 * Reports, for each department that has a days-without-sales limit configured, whether its newest
 * order payment is older than that limit. performCheck loads the limits from the notification
 * configuration. Inside a Hibernate session it then queries the latest payment date per
 * department. On a non-chain node, payments without a department are counted against the server's
 * own department. Departments whose limit has run out are kept, and one localized line per
 * department is joined into a single ERROR result. Any step that finds nothing ends the check with
 * SUCCESS.
 */
package resto.watchdog;

import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.NotificationConfiguration;
import resto.watchdog.notification.NotificationConfigurationDao;

/**
 * Это чекер, проверяющий, как давно на каждом департаменте сохранились последние продажи.
 * Если последняя продажа старше заданного лимита дней - возвращается ошибка.
 */
public class DaysWithoutSalesChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Gives the current server instance, which tells a chain node apart from a department server
     * and supplies that server's department.
     */
    private final ReplicationDao replicationDao;

    /**
     * Source of the per-department day limits; it is reloaded on every check, so changed limits
     * apply on the next run.
     */
    private final NotificationConfigurationDao notificationConfigDao;

    public DaysWithoutSalesChecker(@NotNull ReplicationDao replicationDao,
                                   @NotNull NotificationConfigurationDao notificationConfigDao,
                                   boolean canRunWhileStarting) {
        this.replicationDao = replicationDao;
        this.notificationConfigDao = notificationConfigDao;
        // canRunWhileStarting is an inherited field; here it is set from the constructor argument
        // rather than fixed by the class.
        this.canRunWhileStarting = canRunWhileStarting;
    }


    @Override
    public CheckResult performCheck() {
        NotificationConfiguration config = notificationConfigDao.load();
        Map<DepartmentEntity, Integer> limits = config.getDaysWithoutSalesLimits();

        if (limits == null || limits.isEmpty()) {
            return CheckResult.SUCCESS;
        }

        // The query code calls HibernateSession.get(), so it has to run inside this exec wrapper
        // and not be called directly.
        return HibernateSession.exec(() -> getDaysWithoutSalesCheckResult(limits));
    }

    private CheckResult getDaysWithoutSalesCheckResult(@NotNull Map<DepartmentEntity, Integer> limits) {
        // Only departments with at least one payment appear here, so a department that has a limit
        // but no payments at all is never reported.
        Map<DepartmentEntity, Date> depToDate = getMaxSaleDatesForDepartments(limits);

        if (depToDate.isEmpty()) {
            LOG.trace("There is no any sales in DB. Checking skipped");

            return CheckResult.SUCCESS;
        }
        Map<DepartmentEntity, Date> errorDeps = validateDepartments(limits, depToDate);

        if (errorDeps.isEmpty()) {
            return CheckResult.SUCCESS;
        }

        StringBuilder message = new StringBuilder();
        for (Map.Entry<DepartmentEntity, Date> entry : errorDeps.entrySet()) {
            DepartmentEntity dep = entry.getKey();
            String depName = departmentToString(dep);

            // Never null here, because validateDepartments only keeps departments for which
            // limits.get returned a value.
            Integer limit = limits.get(dep);

            // Each line carries the department name, its last sale date formatted with
            // DATETIME_FORMAT, and the limit in days.
            message.append(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_NO_SALES_WARNING,
                    depName, DateUtils.DATETIME_FORMAT.format(entry.getValue()), limit));
            message.append('\n');
        }
        return new CheckResult(ProblemSeverity.ERROR, message.toString());
    }

    /**
     * Получить для каждого департамента максимальную дату его продаж. <br/>
     * Также учитываются продажи без департамента.
     *
     * @param limits departments limits for which necessary to have max dates
     * @return map where key is department or <b>null</b> (that means unspecified department) and value is its max payment date.
     */
    @NotNull
    private static Map<DepartmentEntity, Date> getMaxSaleDatesForDepartments(@NotNull Map<DepartmentEntity, Integer> limits) {
        // split1 gets the department keys and a query for a part of them, and its rows are used as
        // one list. Each query groups payments by department, selecting the maximum date first and
        // the department second. It also takes payments with no department, which form a group
        // whose key is null.
        List<Object[]> rows = PropertyUtil.split1(limits.keySet(),
                departmentsPart -> HibernateSession.get()
                        .createCriteria(OrderPaymentEvent.class)
                        .setProjection(Projections.projectionList()
                                .add(OrderPaymentEvent.DATE.max())
                                .add(OrderPaymentEvent.DEPARTMENT.groupBy()))
                        .add(Restrictions.or(OrderPaymentEvent.DEPARTMENT.isIn(departmentsPart),
                                OrderPaymentEvent.DEPARTMENT.isNull()))
                        .list());
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<DepartmentEntity, Date> result = Maps.newHashMap();
        for (Object[] row : rows) {
            // Row layout follows the projection: index 0 is the max date and index 1 is the
            // department. A key seen in more than one row, such as the null group returned for
            // each part, keeps the date of the last row.
            result.put((DepartmentEntity) row[1], (Date) row[0]);
        }

        return result;
    }

    /**
     * Проверить - что в каждом департаменте вовремя собираются продажи.
     * Продажи без департамента на Кассе относятся к её департаменту, а в Chain - логируется предупреждение.
     *
     * @param limits max allowed days without sales
     * @param depToDate its max OrderPaymentEvent.date
     * @return результирующие deviations (key -&gt; department, value -&gt; max sale date of specified department)
     */
    @NotNull
    private Map<DepartmentEntity, Date> validateDepartments(@NotNull Map<DepartmentEntity, Integer> limits,
                                                            @NotNull Map<DepartmentEntity, Date> depToDate) {
        Map<DepartmentEntity, Date> result = Maps.newHashMap();

        // depToDate contains only departments with payments, and possibly null for payments without department.
        for (Map.Entry<DepartmentEntity, Date> entry: depToDate.entrySet()) {
            if (entry.getValue() == null) {
                // Skip entries without a sale date.
                continue;
            }

            DepartmentEntity depToCheck = entry.getKey();
            ServerInstance serverInstance = replicationDao.getServerInstance();
            // On a department server the null group is checked against the server's RMS
            // department. On a chain node it stays null and is only logged below.
            if (depToCheck == null && !serverInstance.getCurrentNode().isChainNode()) {
                // On the rms payments without department belong to its server department
                depToCheck = serverInstance.getRmsDepartment();
            }

            Date saleDate = entry.getValue();
            if (depToCheck != null && !serverInstance.getCurrentNode().isChainNode()
                    && depToCheck.equals(serverInstance.getRmsDepartment())) {
                // Payments of the server department and payments without department count together
                Date otherDate = depToDate.get(entry.getKey() == null ? depToCheck : null);
                if (otherDate != null && otherDate.after(saleDate)) {
                    saleDate = otherDate;
                }
            }

            if (depToCheck == null) {
                LOG.warn.format("Sales with unspecified department found on Chain");
                continue;
            }

            // Example: with limits {A=3}, a row for department B is skipped here and only A is
            // compared.
            Integer limit = limits.get(depToCheck);
            if (limit == null) {
                // It's not necessary to check this department
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Days without sales limit not specified for department %s. Checking skipped.",
                            depToCheck.toString()));
                }
                continue;
            }
            // Only departments past their limit are kept, together with the sale date that made
            // them fail.
            if (isExpired(saleDate, limit)) {
                result.put(depToCheck, saleDate);
            }
        }

        return result;
    }

    private static String departmentToString(DepartmentEntity dep) {
        return dep == null ? "-" : dep.getName();
    }

    /**
     * Проверяет - что переданная <b>date</b> это уже более <b>limit</b> дней назад.
     *
     * @param date sale date
     * @param limit count of days
     * @return true, если прошло более <b>limit</b> дней с <b>date</b>
     */
    private static boolean isExpired(@NotNull Date date, int limit) {
        // Example: a last sale at any hour of day D with limit 3 gives midnight at the start of
        // D+4, and the result turns true as soon as now passes it. With limit 0 the threshold is
        // the start of D+1, so a sale made today is not reported.
        LocalDateTime maxAllowedDate =
                LocalDateTime.of(DateUtils.toLocalDate(date).plusDays(limit + 1), LocalTime.MIDNIGHT);

        return maxAllowedDate.isBefore(LocalDateTime.now());
    }
}
