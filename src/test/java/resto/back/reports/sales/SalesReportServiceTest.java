/*
 * RPC service "salesReport": sales by documents, by period and by sessions, and the not-sold items, of a
 * restaurant without sales, and an empty report for no document types.
 */
package resto.back.reports.sales;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentType;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.reports.ServerCalls.arg;
import static resto.back.reports.ServerCalls.call;
import static resto.back.reports.ServerCalls.first;
import static resto.back.reports.ServerCalls.server;

class SalesReportServiceTest {

    @Test
    void salesOfARestaurantWithoutSales() {
        // Called before any lookup or RPC call of this test.
        server();
        final Type sales = new TypeToken<List<DishSale>>() {}.getType();
        // The first department not marked deleted; List.of throws a NullPointerException if first
        // returns null.
        final List<DepartmentEntity> departments = List.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // a period long before any data of the shared test database
        final Date from = DateUtils.toDate(LocalDate.of(2001, 1, 1));
        // Seven days after 1 January 2001, so the period is 1 to 8 January 2001.
        final Date to = new Date(from.getTime() + 7 * DateUtils.MILLIS_PER_DAY);
        final Type documentTypes = new TypeToken<List<DocumentType>>() {}.getType();

        // A freshly generated Guid matches no document, so the list is empty.
        assertTrue(((List<?>) call(sales, "salesReport", "getSalesByDocumentIds",
                arg("ids", new TypeToken<List<Guid>>() {}.getType(), List.of(Guid.next())))).isEmpty());
        // Both document types are asked, with modifiers included and grouping by day on; the
        // stores argument is sent as null.
        assertTrue(((List<?>) call(sales, "salesReport", "getPeriodSalesByDepartments", arg("dateFrom", Date.class, from),
                arg("dateTo", Date.class, to), arg("departments", new TypeToken<List<DepartmentEntity>>() {}.getType(), departments),
                arg("stores", new TypeToken<List<Store>>() {}.getType(), null),
                arg("documentTypes", documentTypes, List.of(DocumentType.SALES_DOCUMENT, DocumentType.OUTGOING_INVOICE)),
                arg("includeModifiers", boolean.class, true), arg("groupByDay", boolean.class, true))).isEmpty());
        // The session id is a fresh Guid that no session has.
        assertTrue(((List<?>) call(sales, "salesReport", "getSalesBySessionIdsByDepartments",
                arg("sessionIds", new TypeToken<Collection<Guid>>() {}.getType(), List.of(Guid.next())),
                arg("departments", new TypeToken<List<DepartmentEntity>>() {}.getType(), departments),
                arg("stores", new TypeToken<Collection<Store>>() {}.getType(), null),
                arg("documentTypes", documentTypes, List.of(DocumentType.SALES_DOCUMENT)))).isEmpty());
        // The result is not checked; this call only has to finish without an exception.
        call("salesReport", "getNotSoldItemsByPeriod", arg("departments", new TypeToken<Collection<DepartmentEntity>>() {}.getType(), departments),
                arg("dateFrom", Date.class, from), arg("dateTo", Date.class, to));
    }

    @Test
    void noDocumentTypesGiveAnEmptyReport() {
        server();
        final Type sales = new TypeToken<List<DishSale>>() {}.getType();
        final List<DepartmentEntity> departments = List.of(first(DepartmentEntity.class, d -> !d.isDeleted()));
        // The week ending now may hold real sales, so an empty result below comes from the empty
        // document type list, not from the period.
        final Date to = new Date();
        final Type documentTypes = new TypeToken<List<DocumentType>>() {}.getType();

        // The documentTypes argument is an empty list, and modifiers and grouping by day are off.
        assertTrue(((List<?>) call(sales, "salesReport", "getPeriodSalesByDepartments",
                arg("dateFrom", Date.class, new Date(to.getTime() - 7 * DateUtils.MILLIS_PER_DAY)), arg("dateTo", Date.class, to),
                arg("departments", new TypeToken<List<DepartmentEntity>>() {}.getType(), departments),
                arg("stores", new TypeToken<List<Store>>() {}.getType(), null), arg("documentTypes", documentTypes, List.of()),
                arg("includeModifiers", boolean.class, false), arg("groupByDay", boolean.class, false))).isEmpty());
        // Same check for the session-based call: a fresh session id together with no document
        // types.
        assertTrue(((List<?>) call(sales, "salesReport", "getSalesBySessionIdsByDepartments",
                arg("sessionIds", new TypeToken<Collection<Guid>>() {}.getType(), List.of(Guid.next())),
                arg("departments", new TypeToken<List<DepartmentEntity>>() {}.getType(), departments),
                arg("stores", new TypeToken<Collection<Store>>() {}.getType(), null),
                arg("documentTypes", documentTypes, List.of()))).isEmpty());
    }
}
