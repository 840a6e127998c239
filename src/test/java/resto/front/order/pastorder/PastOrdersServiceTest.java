/*
 * RPC service "pastOrders": a front's closed session with two orders paid in cash, imported by the front
 * terminal (REST API v3 FrontUpdateService.importFrontDataV3) after an ordinary back-office call, is found by
 * the searches over closed orders (by number, id and payment sum, each reading the database) with its number,
 * cash sum, item and session; an order never closed is not found.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.api.FrontTerminal;
import resto.back.sales.OrderPaymentEvent;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.front.reserve.Region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.frontSale;
import static resto.front.FrontRpc.importArg;
import static resto.front.FrontRpc.newSoldGoods;
import static resto.front.FrontRpc.order;
import static resto.front.FrontRpc.server;

/**
 * Checks past-order search end to end on a fixture server with a registered front terminal. A
 * two-order sale is built locally and posted to the front import endpoint, and three RPC searches
 * then run over the stored orders. The sale list built by frontSale is the one shared source:
 * order(sale, i) pulls each order's payment event, and its id, number and session are compared
 * with what the searches return. The searches only make sense after the import has answered 200.
 * The point of the case is that the import still works when an ordinary RPC call came first.
 */
class PastOrdersServiceTest {

    /**
     * Run-time type for deserializing the search replies. The anonymous TypeToken subclass keeps
     * the Collection<PastOrder> element type, which a plain class literal would erase.
     */
    private static final java.lang.reflect.Type ORDERS = new TypeToken<Collection<PastOrder>>() {}.getType();

    @Test
    void findsFrontOrdersImportedAfterAnotherCall() {
        final ServerFixture fixture = server();
        final FrontTerminal front = FrontTerminal.register(fixture);
        // A random six-digit number in [100000, 900000) makes a clash with orders left by earlier
        // runs on the same database unlikely. The second order is numbered number + 1, so the
        // highest possible pair is 899999 and 900000.
        final int number = ThreadLocalRandom.current().nextInt(100_000, 900_000);
        // Two orders come from one sale. The assertions below show the first paid 24.70 in cash
        // and the second 30.90.
        final List<CachedEntity> sale = frontSale(newSoldGoods(), number, new BigDecimal("24.70"), new BigDecimal("30.90"));
        // an ordinary call in a transaction of its own before the import
        call("regions", "updateRegions", arg("regions", new TypeToken<List<ByValue<Region>>>() {}.getType(), new ArrayList<>()));

        // Signing with the registered terminal marks the request as coming from that front. The
        // body wraps the serialized sale in an args element.
        final HttpResponse<String> imported = fixture.send(front.sign(
                HttpRequest.newBuilder(fixture.uri("/api/v3/FrontUpdateService.importFrontDataV3")))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + importArg(sale) + "</args>", StandardCharsets.UTF_8))
                .build());
        // The response body is passed as the failure message, so a rejected import shows the
        // server's own reason.
        assertEquals(200, imported.statusCode(), imported.body());

        final OrderPaymentEvent first = order(sale, 0);
        final OrderPaymentEvent second = order(sale, 1);
        // The close-time window has no lower bound (null) and ends now, so any order closed before
        // this moment qualifies. It is reused for the number search and the sum search.
        final String period = arg("minCloseTime", Date.class, null) + arg("maxCloseTime", Date.class, new Date());
        // An exact number match (isNumberPartial false) should return only the first order.
        // getOnlyElement fails if zero or several orders come back.
        final Collection<PastOrder> byNumber = call(ORDERS, "pastOrders", "getPastOrdersByNumber",
                "<searchNumber>" + number + "</searchNumber>", period, "<isNumberPartial>false</isNumberPartial>");
        final PastOrder found = Iterables.getOnlyElement(byNumber);
        assertEquals(first.getOrderId(), found.getOrderId());
        assertEquals(number, found.getNumber());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 24.7 would not equal 24.70.
        assertEquals(0, new BigDecimal("24.70").compareTo(found.getSumCash()), found.getSumCash().toString());
        // The matched order carries exactly one sold item.
        assertEquals(1, Iterables.size(found.getItems()));
        assertEquals(first.getSessionId(), found.getCafeSessionId());

        final PastOrder byId = Iterables.getOnlyElement(call(ORDERS, "pastOrders", "getPastOrdersById",
                arg("orderId", Guid.class, second.getOrderId())));
        // The second order of the sale is numbered one past the first.
        assertEquals(number + 1, byId.getNumber());
        assertEquals(0, new BigDecimal("30.90").compareTo(byId.getSumCash()), byId.getSumCash().toString());

        // Setting min and max both to 30.90 pins the search to the second order's cash sum. Orders
        // from earlier runs may match too, so the check below tests which ids are contained rather
        // than the size.
        final Collection<PastOrder> bySum = call(ORDERS, "pastOrders", "getPastOrdersByPaymentSum",
                arg("minSum", BigDecimal.class, new BigDecimal("30.90")), arg("maxSum", BigDecimal.class, new BigDecimal("30.90")),
                period);
        final List<Guid> bySumIds = bySum.stream().map(PastOrder::getOrderId).collect(Collectors.toList());
        assertTrue(bySumIds.contains(second.getOrderId()) && !bySumIds.contains(first.getOrderId()), bySumIds.toString());

        // A fresh Guid matches no stored order. The search answers with an empty collection rather
        // than failing.
        final Collection<PastOrder> neverClosed = call(ORDERS, "pastOrders", "getPastOrdersById", arg("orderId", Guid.class, Guid.next()));
        assertTrue(neverClosed.isEmpty());
    }
}
