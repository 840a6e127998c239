<%--
  Exports the cities, streets and regions to the cloud service now, all of them when forceReload=true, and prints
  what happened: nothing is sent without a licence or from a chain server. The scheduled exchange exports cities
  only once they were exported before, for example from here.
--%><%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="resto.core.RestoServiceLocator, resto.iikonet.cities.CityExportParameters,
                   resto.iikonet.cities.CityExporter, resto.licensing.LicenseService, resto.replication.ServerInstance"
%><%
    final boolean forceReload = Boolean.parseBoolean(request.getParameter("forceReload"));
    if (LicenseService.getLicenseId() == null) {
        out.println("Cities not exported: no licence");
    } else if (ServerInstance.isChain()) {
        out.println("Cities not exported: a chain server exports none");
    } else {
        RestoServiceLocator.get(CityExporter.class).doExchange(new CityExportParameters(forceReload));
        out.println("Cities exported" + (forceReload ? " (all of them)" : ""));
    }
%>
