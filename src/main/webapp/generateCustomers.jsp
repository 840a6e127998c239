<%--
  Creates test customers, "count" of them (10 by default), created now, so that the test sales generator
  (TestSalesGeneratorService.assignOrderCustomers) finds customers of the period for its orders. Prints the id of
  each customer created, one a line.
--%><%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="java.util.Date, resto.db.Guid, resto.db.hibernate.HibernateSession,
                   resto.front.customer.Customer, resto.front.customer.service.CustomerService"
%><%
    final String countParameter = request.getParameter("count");
    final int count = countParameter == null ? 10 : Integer.parseInt(countParameter);
    for (int i = 1; i <= count; i++) {
        final Customer customer = new Customer(Guid.next(), null, "Customer " + i);
        customer.setDateCreated(new Date());
        HibernateSession.execAndUpdateRevision(() -> CustomerService.saveCustomer(customer));
        out.println(customer.getId());
    }
%>
