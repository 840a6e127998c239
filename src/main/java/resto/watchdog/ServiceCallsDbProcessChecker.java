/*
 * Watches database sessions held by service calls that have run longer than a configured number of
 * seconds. Each long call's db process id is checked through ActivityManager. Calls whose process
 * is judged lost are killed with a localized database-error reason, their session is forgotten,
 * and the check still returns SUCCESS. Only when none of the long calls has a lost process does it
 * return a WARNING listing every long call with its duration.
 */
package resto.watchdog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.maintenance.DatabaseErrorCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.DateUtils;

/**
 * Класс, реализующий проверку сессий БД сервисных вызовов на предмет долгих запросов.
 * Если для такого запроса найден потерянный db процесс, то вызов прибивается, а сессия забывается.
 * Если потерянных db процессов нет, то выводится предупреждение о долгих запросах.
 */
public class ServiceCallsDbProcessChecker extends AbstractWatchDogChecker {
    private static final Logger LOG = Logger.getLogger(ServiceCallsDbProcessChecker.class);

    @NotNull
    private ActivityManager activityManager;
    /**
     * Threshold in seconds, passed to getLongRunningServiceCalls to decide which calls count as
     * long.
     */
    private final int sessionDurationThresholdSec;

    public ServiceCallsDbProcessChecker(@NotNull ActivityManager activityManager,
                                        @NotNull RestoProperties restoProperties,
                                        boolean canRunWhileStarting) {
        this.activityManager = activityManager;
        this.sessionDurationThresholdSec = restoProperties.getSessionCheckDbProcessThresholdDurationSec();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        CheckResult result = CheckResult.SUCCESS;
        final Map<Session, RequestInfo> longServiceCalls =
            activityManager.getLongRunningServiceCalls(sessionDurationThresholdSec);
        if (!longServiceCalls.isEmpty()) {
            //удаляем сессии за "мертвыми" db процессами, прибиваем такие соединения
            final Map<Session, RequestInfo> lostDbProcessServiceCalls = longServiceCalls.entrySet().stream()
                .filter(entry -> isDbProcessLost(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Once any call is killed, the remaining long calls with live processes are not
            // reported in this run.
            if (!lostDbProcessServiceCalls.isEmpty()) {
                lostDbProcessServiceCalls.forEach((session, callInfo) -> {
                    LOG.warn(String.format("Try to kill service method call because db process lost: %s.%s",
                            callInfo.getServiceClass(),
                            callInfo.getServiceMethod()));
                    ActivityManager.killCall(callInfo,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_ERROR,
                                    LocalizationUtil.getEnumName(DatabaseErrorCode.DB_PROCESS_LOST)));
                    // Forgetting the session after the kill means ActivityManager no longer tracks
                    // it for later checks.
                    activityManager.forgetSession(session);
                });
            } else if (!longServiceCalls.isEmpty()) {
                //выводим предупреждение про долгие запросы
                String callsList = longServiceCalls.values().stream()
                    .map(this::formatServiceCall)
                    .collect(Collectors.joining("\n", "\n", ""));
                result = new CheckResult(
                    ProblemSeverity.WARNING,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LONG_RUNNING_SESSIONS, callsList)

                );
            }
        }
        return result;
    }

    private String formatServiceCall(RequestInfo callInfo) {
        return String.format("%s.%s duration: %.2fms",
            callInfo.getServiceClass(), callInfo.getServiceMethod(), getDuration(callInfo));
    }

    /**
     * Measures time from the call's Hibernate session start. A start of 0 yields 0 ms, rather than
     * a difference from an unrelated nanoTime origin.
     */
    private double getDuration(RequestInfo call) {
        long startTimeNanos = call.getCallStatistic().getHibernateSessionStartNanos();
        long durationNanos = (startTimeNanos != 0) ? System.nanoTime() - startTimeNanos : 0;
        return DateUtils.convertNanosToMillis(durationNanos);
    }

    /**
     * The process id may be null. The boxed alive result is passed on unchanged, so
     * ActivityManager.isDbProcessLost decides how an absent answer counts.
     */
    private boolean isDbProcessLost(RequestInfo callInfo) {
        Integer dbProcessId = callInfo.getDbProcessId();
        Boolean isAlive = activityManager.checkDbRequestAlive(dbProcessId);
        return ActivityManager.isDbProcessLost(isAlive);
    }

    @SuppressWarnings("unused")
    private void closeSession(Session session) {
        try {
            if(session.isConnected()) {
                session.close();
            }
        } catch (HibernateException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unused")
    private void closeConnection(Connection connection) {
        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

}
