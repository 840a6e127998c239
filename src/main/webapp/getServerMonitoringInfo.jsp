<%--
  Figures for monitoring, one "name=value" line each: state of the server, start time, the worst watchdog
  result and the time of the last watchdog pass, running requests and background tasks, the last flush of the
  in-memory entities to the database and the memory of the JVM. Served while the server starts or waits for a
  licence (JspLogFilter); the figures of parts not started yet are left out.
--%><%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="java.util.Properties, java.io.StringWriter,
                   resto.RestoRuntimeManager, resto.Version, resto.core.RestoServiceLocator,
                   resto.db.EntitiesDatabaseSynchronizer, resto.monitoring.activity.ActivityManager,
                   resto.watchdog.SystemWatchDog"
%><%
    final RestoRuntimeManager runtimeManager = RestoServiceLocator.get(RestoRuntimeManager.class);
    final Properties info = new Properties();
    info.setProperty("version", Version.getCurrentVersion().getFullVersion());
    info.setProperty("state", runtimeManager.getState().name());
    info.setProperty("startTime", String.valueOf(runtimeManager.getStartTime()));
    final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
    info.setProperty("requests", String.valueOf(activityManager.getIncomingRequests().size()));
    info.setProperty("backgroundTasks", String.valueOf(activityManager.getBackgroundTasks().size()));
    if (runtimeManager.isStarted()) {
        final SystemWatchDog watchDog = RestoServiceLocator.get(SystemWatchDog.class);
        info.setProperty("watchdogMaxSeverity", String.valueOf(watchDog.getMaxSeverity()));
        info.setProperty("watchdogLastCheck", String.valueOf(watchDog.getLastCheckPerformed()));
        final EntitiesDatabaseSynchronizer synchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        info.setProperty("lastSuccessfulFlush", String.valueOf(synchronizer.getLastSuccessfulFlushDate()));
        info.setProperty("unsavedPeriodMillis", String.valueOf(synchronizer.getUnsavedPeriodMillis()));
    }
    final Runtime runtime = Runtime.getRuntime();
    info.setProperty("memoryUsedMb", String.valueOf((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)));
    info.setProperty("memoryMaxMb", String.valueOf(runtime.maxMemory() / (1024 * 1024)));
    final StringWriter text = new StringWriter();
    info.store(text, null);
    out.print(text);
%>
