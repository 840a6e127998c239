/*
 * Accumulates the time spent in one service method call, in nanoseconds, split into ten
 * categories: RestoExecutor task run and queue wait, SQL, Hibernate, flush wait, result writing,
 * deserialization (in total and inside RestoExecutor), upgrade and downgrade. The static log*
 * methods find the statistics object attached to the current call through
 * ActivityManager.getCurrentCallInfoStatistics() and pass the time to its add* methods. When no
 * object is attached, the time is dropped and at most written to the trace log. Getters return the
 * raw sums. fillMap, formatCsv and toString report all ten sums in milliseconds, in the order
 * given by getMetricsNames.
 */
package resto.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoExecutor;
import resto.core.RestoExecutorTask;
import resto.core.RestoServiceLocator;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Класс для сбора статистики выполнения вызова метода сервиса
 */
public class ServiceMethodCallStatistic {
    /**
     * Used only at trace level, to record whether measured work ran inside or outside a service
     * call context.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Суммарное время выполнения тасков в RestoExecutor */
    private long restoExecutorTime = 0;
    /**
     * Each short code names one metric. It is used as a map key suffix in fillMap, as a label in
     * toString and as a column name through getMetricsNames.
     */
    private static final String TIME_RESTO_EXECUTOR = "Tre";
    /** Суммарное время выполнения SQL */
    private long sqlTime = 0;
    private static final String TIME_SQL = "Tsql";
    /** Суммарное время работы Hibernate */
    private long hibernateTime = 0;
    private static final String TIME_HIBERNATE = "Ths";
    /** Суммарное время ожидания в RestoExecutor */
    private long waitRestoExecutorTime = 0;
    private static final String TIME_WAIT_RESTO_EXECUTOR = "Twre";
    /** Время ожидания flush в Hibernate */
    private long waitFlush = 0;
    private static final String TIME_WAIT_FLUSH = "Twf";
    /** Время записи результата */
    private long writeTime = 0;
    private static final String TIME_WRITE = "Twrite";
    /** Время десериализации */
    private long deserializationTime = 0;
    private static final String TIME_DESERIALIZATION = "Tds";
    /** Время десериализации, при условии, что в ней участвовал RestoExecutor */
    private long deserializationInRestoExecutorTime = 0;
    private static final String TIME_DESERIALIZATION_IN_RESTO_EXECUTOR = "Tdsre";
    /** Время преобразования данных (upgrade) */
    private long upgradeTime = 0;
    private static final String TIME_UPGRADE = "Tupg";
    /** Время преобразования данных (downgrade) */
    private long downgradeTime = 0;
    private static final String TIME_DOWNGRADE = "Tdwg";
    /** Время начала работы с сессией Hibernate в единицах, возвращаемых {@link java.lang.System#nanoTime()}. */
    private long hibernateSessionStartNanos = 0;

    /**
     * Отметить, что внутри контекста сервиса выполнен таск в RestoExecutor
     *
     * @param task таск
     */
    public static void logExecutedRestoExecutorTask(RestoExecutorTask<?> task) {
        // A null result means the current thread is not serving a call, so the task's run and wait
        // times are not counted anywhere.
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if (statistics == null) {
            // The isTraceEnabled check skips String.format, and the task's toString that it calls,
            // when trace output is off.
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("RestoExecutorTask executed outside service context: %s", task));
            }
        }
        else {
            // One task adds to two separate sums: its execution time goes to Tre and its queue
            // wait goes to Twre.
            statistics.addRestoExecutorTime(task.getExecuteTime());
            statistics.addWaitRestoExecutorTime(task.getWaitTime());
            if (LOG.isTraceEnabled()) {
                RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
                LOG.trace(String.format("RestoExecutorTask executed inside service context %s: %s", requestInfo, task));
            }
        }
    }

    /**
     * Добавить информацию о времени ожидания в очереди к RestoExecutor
     *
     * @param waitTime время ожидания в нс.
     */
    public static void logWaitRestoExecutorTime(long waitTime) {
        // Adds only wait time. This covers queue waits reported without a finished
        // RestoExecutorTask, which logExecutedRestoExecutorTask would handle otherwise.
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if (statistics == null) {
            LOG.trace(String.format("Operation outside service context {waitTime=%.2fms}",  DateUtils.convertNanosToMillis(waitTime)));
        }
        else {
            // The wait adds to the same Twre sum as the task waits counted in
            // logExecutedRestoExecutorTask.
            statistics.addWaitRestoExecutorTime(waitTime);
            if (LOG.isTraceEnabled()) {
                RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
                LOG.trace(String.format("Operation inside service context %s {waitTime=%.2fms}", requestInfo, DateUtils.convertNanosToMillis(waitTime)));
            }
        }
    }

    /**
     * Отметить, что внутри RestoExecutor выполнен SQL
     *
     * @param time время выполнения в нс.
     */
    public static void logExecutedSql(long time) {
        // requestInfo is read before the null check but is used only in the trace message.
        RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        // SQL time outside a call context is not stored; it appears only in the trace log.
        if (statistics != null) {
           statistics.addSqlTime(time);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Sql executed for %.2fms inside service context %s", DateUtils.convertNanosToMillis(time), requestInfo));
            }
        }
        else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Sql executed for %.2fms outside service context", DateUtils.convertNanosToMillis(time)));
            }
        }
    }

    /**
     * Отметить, что внутри RestoExecutor отработал Hibernate
     *
     * @param time Общее время взаимодействия с Hibernate в нс.
     */
    public static void logHibernateSession(long time) {
        RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if (statistics != null) {
           // The argument is the whole Hibernate session time passed by the caller, added to Ths.
           // Several sessions in one call add up.
           statistics.addHibernateTime(time);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Hibernate session run for %.2fms in service context %s", DateUtils.convertNanosToMillis(time), requestInfo));
            }
        }
        else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Hibernate session run for %.2fms outside service context", DateUtils.convertNanosToMillis(time)));
            }
        }
    }

    /**
     * Отметить, что контекст ожидал выполнения метод flush сессии Hibernate.
     *
     * @param time время ожидания в нс.
     */
    public static void logWaitFlushTime(long time) {
        // With no call context the time is dropped without any trace message, unlike the methods
        // above. The same holds for the write, deserialization, upgrade and downgrade methods
        // below.
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if(statistics != null) {
            statistics.addWaitFlushTime(time);
        }
    }

    /**
     * Отметить, что контекст записывал результат
     *
     * @param time время записи в нс.
     */
    public static void logWriteTime(long time) {
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if(statistics != null) {
            statistics.addWriteTime(time);
        }
    }

    /**
     * Every deserialization adds to Tds. It also adds to Tdsre when RestoExecutor reports that the
     * thread is inside its context, so Tdsre never exceeds Tds. For example, 3 ms outside and 5 ms
     * inside give Tds = 8 ms and Tdsre = 5 ms.
     */
    public static void logDeserializationTime(long time) {
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if(statistics != null) {
            statistics.addDeserializationTime(time);

            // RestoExecutor is looked up through the service locator on each call, and only when a
            // statistics object exists.
            if (RestoServiceLocator.get(RestoExecutor.class).isInsideContext()) {
                statistics.addDeserializationInRestoExecutorTime(time);
            }
        }
    }

    /**
     * Adds to Tupg only inside a call context.
     */
    public static void logUpgradeTime(long time) {
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if(statistics != null) {
            statistics.addUpgradeTime(time);
        }
    }

    /**
     * Adds to Tdwg only inside a call context.
     */
    public static void logDowngradeTime(long time) {
        ServiceMethodCallStatistic statistics = ActivityManager.getCurrentCallInfoStatistics();
        if(statistics != null) {
            statistics.addDowngradeTime(time);
        }
    }

    /**
     * Добавить информацию про выполнение тасков в RestoExecutor
     *
     * @param time время выполнения таска
     */
    public void addRestoExecutorTime(long time) {
        // Each add* method sums its argument as given, with no check on sign or range. The unit is
        // whatever the caller passes, and the static log* methods pass nanoseconds.
        restoExecutorTime += time;
    }

    /**
     * Добавить информацию про выполнение SQL запросов
     *
     * @param time время выполнения SQL
     */
    public void addSqlTime(long time) {
        sqlTime += time;
    }

    /**
     * Добавить информацию о времени работы Hibernate
     *
     * @param time время работы Hibernate
     */
    public void addHibernateTime(long time) {
        hibernateTime += time;
    }

    /**
     * Добавить информацию о время ожидания в очереди к RestoExecutor
     *
     * @param time время ожидания в очереди
     */
    public void addWaitRestoExecutorTime(long time) {
        // The queue wait total is fed from two paths: task waits and separately reported waits.
        waitRestoExecutorTime += time;
    }

    /**
     * Добавить информацию о времени ожидания завершения операции flush
     * в связи с закрытием сессии Hibernate.
     *
     * @param time время ожидания
     */
    public void addWaitFlushTime(long time) {
        waitFlush += time;
    }

    /**
     * Добавить информацию о времени записи данных
     *
     * @param time время записи данных
     */
    public void addWriteTime(long time) {
        writeTime += time;
    }

    /**
     * Добавить информацию о времени десериализации
     *
     * @param deserializationTime время десериализации
     */
    public void addDeserializationTime(long deserializationTime) {
        // The parameter hides the field, so this.deserializationTime is required to reach the sum.
        this.deserializationTime += deserializationTime;
    }

    /**
     * Добавить информацию о времени десериализации, при условии, что в ней участвовал RestoExecutor
     *
     * @param deserializationTime время десериализации, при условии, что в ней участвовал RestoExecutor
     */
    public void addDeserializationInRestoExecutorTime(long deserializationTime) {
        // Only logDeserializationTime fills this sum, and only while inside a RestoExecutor
        // context.
        this.deserializationInRestoExecutorTime += deserializationTime;
    }

    public void addUpgradeTime(long upgradeTime) {
        this.upgradeTime += upgradeTime;
    }

    public void addDowngradeTime(long downgradeTime) {
        this.downgradeTime += downgradeTime;
    }

    /**
     * @return время выполнения тасков в RestoExecutor
     */
    public long getRestoExecutorTime() {
        // The getters return raw sums without unit conversion. Only the reporting methods convert
        // to milliseconds.
        return restoExecutorTime;
    }

    /**
     * @return время выполнения SQL
     */
    public long getSqlTime() {
        return sqlTime;
    }

    /**
     * @return время взаимодействия с Hibernate
     */
    public long getHibernateTime() {
        return hibernateTime;
    }

    /**
     * @return время ожидания в очереди к RestoExecutor
     */
    public long getWaitRestoExecutorTime() {
        return waitRestoExecutorTime;
    }

    /**
     * @return время ожидания завершения flush в связи с закрытием сессии Hibernate.
     */
    public long getWaitFlush() {
        return waitFlush;
    }

    /**
     * @return время начала работы с сессией Hibernate в единицах, возвращаемых {@link java.lang.System#nanoTime()}.
     */
    public long getHibernateSessionStartNanos() {
        // Stays 0 until setHibernateSessionStartNanos is called. No other code here reads it or
        // reports it.
        return hibernateSessionStartNanos;
    }

    /**
     * Задать время начала работы с сессией Hibernate.
     *
     * @param hibernateSessionStartNanos время начала работы с сессией Hibernate в единицах, возвращаемых {@link java.lang.System#nanoTime()}.
     */
    public void setHibernateSessionStartNanos(long hibernateSessionStartNanos) {
        // The value is stored as given. Its unit depends on the caller's use of System.nanoTime().
        this.hibernateSessionStartNanos = hibernateSessionStartNanos;
    }

    /**
     * @return имена метрик.
     */
    @NotNull
    public static List<String> getMetricsNames() {
        // The order here is the column order of formatCsv, the label order of toString and the put
        // order of fillMap. Change all four together. Arrays.asList returns a fixed-size list, so
        // add or remove on the result throws UnsupportedOperationException.
        return Arrays.asList(TIME_WAIT_RESTO_EXECUTOR,
                TIME_WAIT_FLUSH,
                TIME_RESTO_EXECUTOR,
                TIME_HIBERNATE,
                TIME_SQL,
                TIME_DESERIALIZATION,
                TIME_DESERIALIZATION_IN_RESTO_EXECUTOR,
                TIME_UPGRADE,
                TIME_DOWNGRADE,
                TIME_WRITE);
    }

    /**
     * Добавить в заданный словарь следующие записи:
     * {префикс}Twre
     * {префикс}Twf
     * {префикс}Tre
     * {префикс}Ths
     * {префикс}Tsql
     * {префикс}Tds
     * {префикс}Tdsre
     * {префикс}Tupg
     * {префикс}Tdwg
     * {префикс}Twrite
     *
     * @param map словарь
     * @param prefix префикс
     */
    public Map<String, String> fillMap(@NotNull Map<String, String> map, @NotNull String prefix) {
        // Keys are the prefix joined directly to the code, so prefix "call." gives keys such as
        // "call.Twre" and "call.Tsql". Keys already in the map are overwritten. The values are
        // strings from formatNanosAsMillisNeutral, not numbers.
        map.put(prefix + TIME_WAIT_RESTO_EXECUTOR, DateUtils.formatNanosAsMillisNeutral(waitRestoExecutorTime));
        map.put(prefix + TIME_WAIT_FLUSH, DateUtils.formatNanosAsMillisNeutral(waitFlush));
        map.put(prefix + TIME_RESTO_EXECUTOR, DateUtils.formatNanosAsMillisNeutral(restoExecutorTime));
        map.put(prefix + TIME_HIBERNATE, DateUtils.formatNanosAsMillisNeutral(hibernateTime));
        map.put(prefix + TIME_SQL, DateUtils.formatNanosAsMillisNeutral(sqlTime));
        map.put(prefix + TIME_DESERIALIZATION, DateUtils.formatNanosAsMillisNeutral(deserializationTime));
        map.put(prefix + TIME_DESERIALIZATION_IN_RESTO_EXECUTOR, DateUtils.formatNanosAsMillisNeutral(deserializationInRestoExecutorTime));
        map.put(prefix + TIME_UPGRADE, DateUtils.formatNanosAsMillisNeutral(upgradeTime));
        map.put(prefix + TIME_DOWNGRADE, DateUtils.formatNanosAsMillisNeutral(downgradeTime));
        map.put(prefix + TIME_WRITE, DateUtils.formatNanosAsMillisNeutral(writeTime));
        // Returns the same map object it was given, so calls can be chained or several prefixes
        // written into one map.
        return map;
    }

    /**
     * @return возвращает данные в формате CSV ({@link #getMetricsNames()})
     */
    @NotNull
    public String formatCsv() {
        // The default locale sets the decimal separator, so a value of 1.5 ms prints as "1.50" in
        // an English locale and "1,50" in a Russian one. Semicolons separate the fields, so a
        // comma separator does not split a column. The fields follow the order of getMetricsNames.
        return String.format(Locale.getDefault(),
                "%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f",
                DateUtils.convertNanosToMillis(waitRestoExecutorTime),
                DateUtils.convertNanosToMillis(waitFlush),
                DateUtils.convertNanosToMillis(restoExecutorTime),
                DateUtils.convertNanosToMillis(hibernateTime),
                DateUtils.convertNanosToMillis(sqlTime),
                DateUtils.convertNanosToMillis(deserializationTime),
                DateUtils.convertNanosToMillis(deserializationInRestoExecutorTime),
                DateUtils.convertNanosToMillis(upgradeTime),
                DateUtils.convertNanosToMillis(downgradeTime),
                DateUtils.convertNanosToMillis(writeTime));
    }

    /**
     * @return описание данных
     */
    @Override
    public String toString() {
        // Each value is printed with its code and "ms" and rounded to two decimals. String.format
        // without a Locale also uses the default locale, so the separator matches formatCsv.
        return String.format("%s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms, %s = %.2fms",
                TIME_WAIT_RESTO_EXECUTOR,
                DateUtils.convertNanosToMillis(waitRestoExecutorTime),
                TIME_WAIT_FLUSH,
                DateUtils.convertNanosToMillis(waitFlush),
                TIME_RESTO_EXECUTOR,
                DateUtils.convertNanosToMillis(restoExecutorTime),
                TIME_HIBERNATE,
                DateUtils.convertNanosToMillis(hibernateTime),
                TIME_SQL,
                DateUtils.convertNanosToMillis(sqlTime),
                TIME_DESERIALIZATION,
                DateUtils.convertNanosToMillis(deserializationTime),
                TIME_DESERIALIZATION_IN_RESTO_EXECUTOR,
                DateUtils.convertNanosToMillis(deserializationInRestoExecutorTime),
                TIME_UPGRADE,
                DateUtils.convertNanosToMillis(upgradeTime),
                TIME_DOWNGRADE,
                DateUtils.convertNanosToMillis(downgradeTime),
                TIME_WRITE,
                DateUtils.convertNanosToMillis(writeTime));
    }
}
