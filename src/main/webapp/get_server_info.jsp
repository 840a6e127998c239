<%--
  The server's identity as XML (the ServerInfo data class): name of the company, edition, version, computer name
  and the state of the server. Served while the server starts or waits for a licence (JspLogFilter).
--%><%@ page contentType="text/xml;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="resto.config.ServerInfo, resto.db.XMLConverter"
%><%= XMLConverter.INSTANCE.getXml(ServerInfo.class, ServerInfo.newInstance()) %>
