<%--
  Sales report: the sessions closed in the business days from dateFrom to dateTo (yyyy-MM-dd, today by default),
  read from the database through EventsService.getCloseSessionEvents once the changes committed so far are
  flushed to it, one row each with the department, session number, open and close time and the cash, card and
  credit sales, and the totals of the period.
--%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="java.math.BigDecimal, java.time.LocalDate, java.util.Date, java.util.List,
                   org.apache.commons.lang3.StringEscapeUtils, resto.back.sales.CloseSessionEvent,
                   resto.core.RestoServiceLocator, resto.db.EntitiesDatabaseSynchronizer, resto.db.EntityManager,
                   resto.db.hibernate.HibernateSession, resto.db.revisions.RevisionManager, resto.utils.DateUtils,
                   resto.web.EventsService"
%><%
    final String dateFromParameter = request.getParameter("dateFrom");
    final String dateToParameter = request.getParameter("dateTo");
    final LocalDate dateFrom = dateFromParameter == null ? LocalDate.now() : LocalDate.parse(dateFromParameter);
    final LocalDate dateTo = dateToParameter == null ? dateFrom : LocalDate.parse(dateToParameter);
    final int committedRevision = RestoServiceLocator.get(EntityManager.class).callTransactedReadonly(
            () -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
    RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).waitUntilRevisionFlushed(committedRevision);
    final List<CloseSessionEvent> sessions = HibernateSession.execReadonly(() -> EventsService.getCloseSessionEvents(
            DateUtils.toDate(dateFrom), DateUtils.toDate(dateTo), null, null));
    BigDecimal totalCash = BigDecimal.ZERO;
    BigDecimal totalCard = BigDecimal.ZERO;
    BigDecimal totalCredit = BigDecimal.ZERO;
%><!DOCTYPE html>
<html>
<head><title>Sales</title></head>
<body>
<h1>Sales from <%= dateFrom %> to <%= dateTo %></h1>
<table border="1">
    <tr><th>Department</th><th>Session</th><th>Opened</th><th>Closed</th><th>Cash</th><th>Card</th><th>Credit</th></tr>
<% for (CloseSessionEvent closeEvent : sessions) {
       totalCash = totalCash.add(closeEvent.getSalesCash());
       totalCard = totalCard.add(closeEvent.getSalesCard());
       totalCredit = totalCredit.add(closeEvent.getSalesCredit()); %>
    <tr>
        <td><%= closeEvent.getDepartment() == null ? "" : StringEscapeUtils.escapeHtml4(closeEvent.getDepartment().getName()) %></td>
        <td><%= closeEvent.getSessionNumber() %></td>
        <td><%= closeEvent.getOpenDate() %></td>
        <td><%= closeEvent.getCloseDate() %></td>
        <td><%= closeEvent.getSalesCash() %></td>
        <td><%= closeEvent.getSalesCard() %></td>
        <td><%= closeEvent.getSalesCredit() %></td>
    </tr>
<% } %>
    <tr><th colspan="4">Total (<%= sessions.size() %> sessions)</th><th><%= totalCash %></th><th><%= totalCard %></th><th><%= totalCredit %></th></tr>
</table>
</body>
</html>
