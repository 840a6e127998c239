/*
 * RPC service "pastOrders": each search over closed orders (by number, external number, id, item sale
 * id, close time, payment sum) runs its query against the database; orders that were never closed are
 * not found.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.server;

class PastOrdersServiceTest {

    private static final java.lang.reflect.Type ORDERS = new TypeToken<Collection<PastOrder>>() {}.getType();

    @Test
    void findsNoOrdersThatWereNeverClosed() {
        server();
        final String period = arg("minCloseTime", Date.class, null) + arg("maxCloseTime", Date.class, new Date());
        final Collection<PastOrder> byNumber = call(ORDERS, "pastOrders", "getPastOrdersByNumber",
                "<searchNumber>987654321</searchNumber>", period, "<isNumberPartial>false</isNumberPartial>");
        assertTrue(byNumber.isEmpty());
        final Collection<PastOrder> byExternalNumber = call(ORDERS, "pastOrders", "getPastOrdersByExternalNumber",
                "<searchNumber>no-such-order</searchNumber>", period, "<isNumberPartial>true</isNumberPartial>");
        assertTrue(byExternalNumber.isEmpty());
        final Collection<PastOrder> byId = call(ORDERS, "pastOrders", "getPastOrdersById", arg("orderId", Guid.class, Guid.next()));
        assertTrue(byId.isEmpty());
        final Collection<ItemSaleEvent> items = call(new TypeToken<Collection<ItemSaleEvent>>() {}.getType(), "pastOrders",
                "getItemSaleEventsById", arg("itemSaleEventId", Guid.class, Guid.next()));
        assertTrue(items.isEmpty());
        final Collection<PastOrder> byTime = call(ORDERS, "pastOrders", "getPastOrdersByCloseTimeInterval",
                arg("minCloseTime", Date.class, new Date(0)), arg("maxCloseTime", Date.class, new Date(1000)));
        assertTrue(byTime.isEmpty());
        final Collection<PastOrder> bySum = call(ORDERS, "pastOrders", "getPastOrdersByPaymentSum",
                arg("minSum", BigDecimal.class, new BigDecimal("123456.78")), arg("maxSum", BigDecimal.class, new BigDecimal("123456.79")),
                period);
        assertTrue(bySum.isEmpty());
    }
}
