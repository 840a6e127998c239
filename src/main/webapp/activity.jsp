<%--
  What the server is busy with: the requests being processed and the background tasks (Quartz jobs, scheduled
  jobs, flushes) with their start and duration, as the ActivityManager tracks them. Served while the server
  starts.
--%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="org.apache.commons.lang3.StringEscapeUtils, resto.core.RestoServiceLocator,
                   resto.monitoring.activity.ActivityManager, resto.monitoring.activity.BackgroundTaskInfo,
                   resto.monitoring.activity.RequestInfo, resto.RestoRuntimeManager"
%><%
    final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
%><!DOCTYPE html>
<html>
<head><title>Activity</title></head>
<body>
<h1>Activity</h1>
<p>Server state: <%= RestoServiceLocator.get(RestoRuntimeManager.class).getState() %></p>
<h2>Requests</h2>
<table border="1">
    <tr><th>Request</th><th>Id</th><th>Started</th><th>Duration, ms</th></tr>
<% for (RequestInfo info : activityManager.getIncomingRequests()) { %>
    <tr>
        <td><%= StringEscapeUtils.escapeHtml4(info.getRequestName()) %></td>
        <td><%= StringEscapeUtils.escapeHtml4(info.getRequestId()) %></td>
        <td><%= info.getBeginDate() %></td>
        <td><%= info.getDurationMs() %></td>
    </tr>
<% } %>
</table>
<h2>Background tasks</h2>
<table border="1">
    <tr><th>Task</th><th>Agent</th><th>Thread</th><th>Started</th><th>Duration, ms</th></tr>
<% for (BackgroundTaskInfo task : activityManager.getBackgroundTasks()) { %>
    <tr>
        <td><%= StringEscapeUtils.escapeHtml4(String.valueOf(task.getTaskName())) %></td>
        <td><%= StringEscapeUtils.escapeHtml4(task.getAgentName()) %></td>
        <td><%= StringEscapeUtils.escapeHtml4(task.getThread().getName()) %></td>
        <td><%= task.getBeginDate() %></td>
        <td><%= task.getDurationMs() %></td>
    </tr>
<% } %>
</table>
</body>
</html>
