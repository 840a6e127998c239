<%--
  Loads the server with test sales, as if many were replicated to it. Lists every department (its code, id and
  the id of its first store), one "code;departmentId;storeId" line each. With dateFrom (and dateTo, both
  yyyy-MM-dd) it also generates, for each department or only the one of the "department" code, closed sessions
  for every day of the period with salesPerDay orders (10 by default) of dishesPerCheque dishes (3 by default)
  through TestSalesGeneratorService, and prints the count of sessions made per department.
--%><%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="java.time.LocalDate, java.util.Date, java.util.List, java.util.Map, resto.back.store.recompute.StoreSessionTemplate,
                   resto.chain.corporation.CorporationService,
                   resto.core.RestoServiceLocator, resto.db.EntityManager, resto.db.Guid, resto.index.BoundedInterval,
                   resto.replication.importer.generator.TestSalesGeneratorService, resto.salesdata.CafeSessionSalesData,
                   resto.utils.DateUtils, resto.utils.Pair"
%><%
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);
    final Map<String, Pair<Guid, Guid>> departments = em.callTransacted(CorporationService::getDepartmentsAndStoresIds);
    for (Map.Entry<String, Pair<Guid, Guid>> entry : departments.entrySet()) {
        out.println(entry.getKey() + ";" + entry.getValue().getFirst() + ";" + entry.getValue().getSecond());
    }
    final String dateFrom = request.getParameter("dateFrom");
    if (dateFrom != null) {
        final String dateTo = request.getParameter("dateTo");
        final Date from = DateUtils.toDate(LocalDate.parse(dateFrom));
        final Date to = dateTo == null ? from : DateUtils.toDate(LocalDate.parse(dateTo));
        final String salesPerDay = request.getParameter("salesPerDay");
        final String dishesPerCheque = request.getParameter("dishesPerCheque");
        final String onlyDepartment = request.getParameter("department");
        for (String code : departments.keySet()) {
            if (onlyDepartment != null && !onlyDepartment.equals(code)) {
                continue;
            }
            // in a store session, as the RPC servlet runs a service call
            final List<CafeSessionSalesData> sessions = em.callTransacted(() -> StoreSessionTemplate.create().exec(
                    () -> TestSalesGeneratorService.generateSales(code, BoundedInterval.closed(from, to),
                            salesPerDay == null ? 10 : Integer.parseInt(salesPerDay),
                            dishesPerCheque == null ? 3 : Integer.parseInt(dishesPerCheque))));
            out.println(code + ": " + sessions.size() + " sessions generated");
        }
    }
%>
