/*
 * Links Hibernate sessions to the service call that is current when they open and close. On open
 * it binds the session and the session's database process id to the current RequestInfo and starts
 * the session timer in the call statistics. On close it undoes both bindings and reports the
 * elapsed nanoseconds to the optional consumer. Two concurrent maps hold the shared state: session
 * to call, used to find long-running sessions, and database process id to call id, used by
 * getCallId. The suppliers are read again on every event, so a close seen without a current call
 * falls back to the session map.
 */
package resto.rpc;

import java.sql.Connection;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.mssql.SqlServerHelper;
import resto.monitoring.activity.RequestInfo;
import resto.utils.log4j.RestoLogger;

/**
 * Слушатель сессий RESTO.
 */
public class ServiceCallHibernateSessionListener implements HibernateSession.SessionLifecycleListener {
  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Поставщик текущего вызова операции сервиса.
   */
  @NotNull private Supplier<RequestInfo> currentCallSupplier;

  /**
   * Поставщик текущей статистики вызова операции сервиса.
   */
  @NotNull private Supplier<ServiceMethodCallStatistic> currentStatisticsSupplier;

  /**
   * Получатель информации о длительности сессии.
   */
  @Nullable private Consumer<Long> sessionDurationLogger;

  /**
   * Сессии вызовов операций сервисов.
   */
  @NotNull private Map<Session, RequestInfo> callsSessions = new ConcurrentHashMap<>();

  /**
   * Filled by setDbProcessId and emptied by resetDbProcessId, which removes an entry only while it
   * still points to the same call id.
   */
  private final @NotNull Map<Integer, Guid> callIdByProcessIds = new ConcurrentHashMap<>();

  public ServiceCallHibernateSessionListener(
          @NotNull Supplier<RequestInfo> currentCallSupplier,
          @NotNull Supplier<ServiceMethodCallStatistic> currentStatisticsSupplier,
          @Nullable Consumer<Long> sessionDurationLogger) {
    this.currentCallSupplier = currentCallSupplier;
    this.currentStatisticsSupplier = currentStatisticsSupplier;
    this.sessionDurationLogger = sessionDurationLogger;
  }

  @Override
  public void onOpened(Session session) {
    RequestInfo currentCall = currentCallSupplier.get();
    if (currentCall != null) {
      currentCall.setDbSession(session);
      setDbProcessId(currentCall, getDbProcessId(session));
      // Only sessions opened while a call is current are tracked; others never enter this map.
      callsSessions.put(session, currentCall);
    }
    // Источника запроса может быть не на всех стадиях вызовов операции сервиса, а Hibernate-сессия
    // нужна всегда. Засекаем время в статистике, чтобы всегда иметь корректное время работы.
    ServiceMethodCallStatistic statistics = currentStatisticsSupplier.get();
    // Zero means no session timer is running, so a second open before a close keeps the earlier
    // start time.
    if (statistics != null && statistics.getHibernateSessionStartNanos() == 0) {
      statistics.setHibernateSessionStartNanos(System.nanoTime());
    }
  }

  @Override
  public void onClosed(Session session) {
    RequestInfo currentCall = currentCallSupplier.get();
    RequestInfo sessionCall = callsSessions.get(session);
    if (currentCall != null && (sessionCall == null || sessionCall == currentCall)) {
      currentCall.setDbSession(null);
      resetDbProcessId(currentCall);
      // The call's process id entry is released before the session is dropped, so getCallId stops
      // resolving it.
      callsSessions.remove(session);
    } else {
      // В случае необычного поведения: сессия закрывается в ходе другого вызова операции сервиса
      // (отличающегося от записанного ранее). В такой ситуации удаляем сессию, но не трогаем запись
      // об источнике запроса на текущем вызове операции сервиса.
      // A session that was opened without a current call is not in the map, and then nothing is
      // done here.
      if (sessionCall != null) {
        LOG.debug.format("Remove session associated with call '%s.%s' which is not current: %s",
            sessionCall.getServiceClass(), sessionCall.getServiceMethod(), sessionCall.getCallId());

        resetDbProcessId(sessionCall);
        callsSessions.remove(session);
      }
    }
    // Источника запроса может быть не на всех стадиях вызовов операции сервиса, а Hibernate-сессия
    // нужна всегда. Отмечаем время закрытия сессии в статистике, чтобы всегда иметь корректное время работы.
    ServiceMethodCallStatistic statistics = currentStatisticsSupplier.get();
    if (statistics != null) {
      long startNanos = statistics.getHibernateSessionStartNanos();
      // Start 1000 and now 5000 report 4000 ns; resetting to zero lets the next open start a new
      // timer and keeps a second close from reporting again.
      if (startNanos != 0 && (currentCall == null || !callsSessions.containsValue(currentCall))) {
        if (sessionDurationLogger != null) {
          sessionDurationLogger.accept(System.nanoTime() - startNanos);
        }
        statistics.setHibernateSessionStartNanos(0L);
      }
    }
  }

  /**
   * Возвращает список сессий, продолжительность которых превышает заданное значение.
   *
   * @param sessionDurationThresholdSec Продолжительность сессии в секундах.
   * @return Сессии, продолжительность которых превышает заданное значение.
   */
  @NotNull
  public Map<Session, RequestInfo> getLongRunningServiceCalls(int sessionDurationThresholdSec) {
    // Thirty seconds gives 30000000000 ns; a threshold of zero always yields an empty map because
    // of the check below.
    final long durationThresholdNanos = Duration.ofSeconds(sessionDurationThresholdSec).toNanos();

    return
            callsSessions.entrySet().stream()
                    .filter(e ->
                            durationThresholdNanos != 0 && durationThresholdNanos < getSessionDuration(e.getValue()))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
  }

  /**
   * Удаляет указанный сеанс из списка наблюдаемых.
   *
   * @param session Сеанс, который нужно удалить.
   */
  public void forgetSession(@NotNull Session session) {
    // Only the session map is changed; the process id entry of that call is left as it is.
    callsSessions.remove(session);
  }

  @Nullable
  private Integer getDbProcessId(Session session) {
    Integer result = null;

    // Any failure here is logged at debug level and yields null, so the call gets no process id
    // and opening goes on.
    try {
      Connection connection = HibernateUtil.getJDBCConnection(session);
      result = SqlServerHelper.getProcessId(connection);
    } catch (Exception e) {
      LOG.debug.format(e, "Cannot get database process id");
    }

    return result;
  }

  @Nullable
  public Guid getCallId(@NotNull Integer dbProcessId) {
    // Returns null when the process id was never recorded or has already been released.
    return callIdByProcessIds.get(dbProcessId);
  }

  private void setDbProcessId(@NotNull RequestInfo callInfo, @Nullable Integer dbProcessId) {
    callInfo.setDbProcessId(dbProcessId);
    if (dbProcessId != null) {
      callIdByProcessIds.put(dbProcessId, callInfo.getCallId());
    }
  }

  private void resetDbProcessId(@NotNull RequestInfo callInfo) {
    if (callInfo.getDbProcessId() != null) {
      // The two-argument remove leaves the entry alone if the process id is already mapped to
      // another call id.
      callIdByProcessIds.remove(callInfo.getDbProcessId(), callInfo.getCallId());
      callInfo.setDbProcessId(null);
    }
  }

  private static long getSessionDuration(@NotNull RequestInfo callInfo) {
    // Elapsed nanoseconds since the start time recorded in the call's own statistics.
    return System.nanoTime() - callInfo.getCallStatistic().getHibernateSessionStartNanos();
  }
}
