/*
 * Holds the record of one service method invocation. Its identity, arguments, start time and
 * statistics object are fixed at construction, while client and user details and runtime state are
 * set afterwards. That runtime state includes the finish time, database session and kill flags,
 * which other threads may read or write while the call runs. The arguments are copied into an
 * insertion-ordered read-only map, so later puts or removes on the caller's map do not show here.
 * The executing thread can be swapped with setCurrentThread and interrupted with
 * tryInterruptCurrentThread, and both take the same lock.
 */
package resto.rpc;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.GuardedBy;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Информация о вызове метода сервиса
 *
 */
public class ServiceMethodCallInfo {
    @NotNull
    private final Guid callId; // Идентификатор вызова метода
    @NotNull
    private final String serviceClass; // Имя класса сервиса
    @NotNull
    private final String serviceMethod; // Название метода
    
    private boolean longPolling = false; // Признак того, что метод реализует длинные вызовы
    
    @NotNull
    private final Map<String, Object> arguments; //аргументы вызова метода

    // client info
    @Nullable
    private String clientType; // Тип клиента
    private boolean enableWarnings; // Включить исключения не приводящие к плохим последствиям
    @Nullable
    private Guid userId; // Идентификатор пользователя
    @Nullable
    private String userLogin; // Имя пользователя
    @Nullable
    private HttpServletRequest request; // контекст (cookie и заголовки HTTP запроса)
    @NotNull
    private final Date beginDate; // Время вызова метода
    /**
     * The fields from here through killer are volatile, so one thread sees values another thread
     * wrote without locking. Each is written on its own, so pairs such as killed and killReason
     * are not updated together atomically.
     */
    @Nullable
    private volatile Date finishDate; // Время завершения метода
    @Nullable
    private volatile String lastLoggingEvent = null; // Последнее событие журнала сервиса
    @Nullable
    private volatile Integer dbProcessId = null; // ID процесса в БД
    @Nullable
    private volatile Session dbSession = null; // Сессия к БД
    private volatile boolean killed; // Признак того, что мы собрались умирать
    @Nullable
    private volatile String killReason = null; // Причина смерти
    @Nullable
    private volatile Thread killer = null; // Кто убил вызов
    @NotNull
    private ServiceMethodCallStatistic callStatistic; // Статистика вызова
    /**
     * This private object is used as the monitor only for currentThread. Outside code cannot
     * synchronize on it and hold up setCurrentThread, tryInterruptCurrentThread or
     * getCurrentThread.
     */
    private final Object currentThreadLock = new Object();
    @GuardedBy("currentThreadLock")
    @NotNull
    private Thread currentThread; // Текущий поток, на котором исполняется метод.


    protected ServiceMethodCallInfo(@NotNull Guid callId, @NotNull String serviceClass, @NotNull String serviceMethod,
                                    @NotNull Map<String, Object> arguments, @NotNull Date beginDate,
                                    @NotNull ServiceMethodCallStatistic callStatistic, @NotNull Thread currentThread)
    {
        this.callId = callId;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
        // The LinkedHashMap copy keeps the caller's argument order for formatArguments. The
        // unmodifiable wrapper makes callers of getArguments get UnsupportedOperationException if
        // they try to change it.
        this.arguments = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(arguments));
        this.beginDate = DateUtils.copyDate(beginDate);
        this.callStatistic = callStatistic;
        this.currentThread = currentThread;
    }


    @NotNull
    public String getRequestName() {
        // For example, service class "OrderService" and method "save" give "OrderService.save".
        return String.format("%s.%s", getServiceClass(), getServiceMethod());
    }

    @NotNull
    public String getServiceClass() {
        return serviceClass;
    }
    @NotNull
    public String getServiceMethod() {
        return serviceMethod;
    }
    public boolean isLongPolling() {
        return longPolling;
    }
    public void setLongPolling(boolean longPolling) {
        this.longPolling = longPolling;
    }
    @NotNull
    public Map<String, Object> getArguments() {
        return arguments;
    }
    @NotNull
    public String formatArguments() {
        return ArgumentsFormatUtil.formatArguments(getRequestName(), arguments);
    }
    @Nullable
    public String getClientType() {
        return clientType;
    }
    protected void setClientType(@Nullable String clientType) {
        this.clientType = clientType;
    }
    public boolean isEnableWarnings() {
        return enableWarnings;
    }
    protected void setEnableWarnings(boolean enableWarnings) {
        this.enableWarnings = enableWarnings;
    }
    @Nullable
    public Guid getUserId() {
        return userId;
    }
    public void setUserId(@Nullable Guid userId) {
        this.userId = userId;
    }
    /**
     * Returns whatever setUserLogin last stored, or null if it was never called.
     */
    @Nullable
    public String getUserLoginOrCode() {
        return userLogin;
    }
    public void setUserLogin(@Nullable String userLogin) {
        this.userLogin = userLogin;
    }

    @NotNull
    public Date getBeginDate() {
        return beginDate;
    }
    @Nullable
    public Date getFinishDate() {
        return finishDate;
    }
    /**
     * The finish date is null until this is called, and the value passes through
     * DateUtils.copyDate before being stored.
     */
    public void setFinishDate(@Nullable Date finishDate) {
        this.finishDate = DateUtils.copyDate(finishDate);
    }
    @Nullable
    public HttpServletRequest getRequest() {
        return request;
    }
    public void setRequest(@Nullable HttpServletRequest request) {
        this.request = request;
    }
    @Nullable
    public String getLastLoggingEvent() {
        return lastLoggingEvent;
    }
    @NotNull
    public Guid getCallId() {
        return callId;
    }

    public void setLastLoggingEvent(@Nullable String lastLoggingEvent) {
        this.lastLoggingEvent = lastLoggingEvent;
    }
    @Nullable
    public Integer getDbProcessId() {
        return dbProcessId;
    }
    public void setDbProcessId(@Nullable Integer dbProcessId) {
        this.dbProcessId = dbProcessId;
    }
    @Nullable
    public Session getDbSession() {
        return dbSession;
    }
    public void setDbSession(@Nullable Session dbSession) {
        this.dbSession = dbSession;
    }
    public boolean isKilled() {
        return killed;
    }
    public void setKilled(boolean killed) {
        this.killed = killed;
    }
    @Nullable
    public String getKillReason() {
        return killReason;
    }
    public void setKillReason(@Nullable String killReason) {
        this.killReason = killReason;
    }
    @Nullable
    public Thread getKiller() {
        return killer;
    }
    public void setKiller(@Nullable Thread killer) {
        this.killer = killer;
    }
    @NotNull
    public ServiceMethodCallStatistic getCallStatistic() {
        return callStatistic;
    }
    /**
     * Replaces the executing thread and returns the one it replaced, which a caller can later pass
     * back in to restore it. The swap and the read of the old value happen under one lock, so they
     * cannot interleave with an interrupt.
     */
    @NotNull
    public Thread setCurrentThread(@NotNull Thread newCurrentThread) {
        synchronized (currentThreadLock) {
            Thread previousThread = currentThread;
            currentThread = newCurrentThread;
            return previousThread;
        }
    }
    /**
     * Interrupts the thread that is current when the lock is taken, so a concurrent
     * setCurrentThread cannot redirect it halfway. Interruption only sets the thread's flag or
     * wakes blocking calls, so the call stops only if its running code reacts to that.
     */
    public void tryInterruptCurrentThread() {
        synchronized (currentThreadLock) {
            currentThread.interrupt();
        }
    }
    @NotNull
    public Thread getCurrentThread() {
        synchronized (currentThreadLock) {
            return currentThread;
        }
    }
    /**
     * Holds only class, method and call id, without the arguments or user details, so it stays
     * short, e.g. "Class:[OrderService];method:[save];id:[…]".
     */
    @Override
    public String toString() {
        return String.format("Class:[%s];method:[%s];id:[%s]", serviceClass, serviceMethod, callId);
    }
}
