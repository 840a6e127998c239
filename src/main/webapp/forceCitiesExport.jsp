<%--
  Exports the cities, streets and regions to the cloud service now, all of them when forceReload=true. The
  scheduled exchange exports cities only once they were exported before, for example from here.
--%><%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="resto.core.RestoServiceLocator, resto.iikonet.cities.CityExportParameters,
                   resto.iikonet.cities.CityExporter"
%><%
    final boolean forceReload = Boolean.parseBoolean(request.getParameter("forceReload"));
    RestoServiceLocator.get(CityExporter.class).doExchange(new CityExportParameters(forceReload));
    out.println("Cities exported" + (forceReload ? " (all of them)" : ""));
%>
