/*
 * Checks an external order request before it is converted: the order must be present, have an id
 * and at least one item, and every item must have a product id and a positive amount. A failed
 * check throws IikoBizRequestProcessException with code 100.
 */
package resto.iikonet.orders.validators;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.orders.Order;
import resto.iikonet.orders.OrderItem;
import resto.iikonet.orders.OrderRequest;

public class OrderRequestValidator {
    private static final String INVALID_REQUEST_CODE = "100";

    public void validate(@NotNull OrderRequest orderRequest) {
        final Order order = orderRequest.getOrder();
        if (order == null) {
            fail("Order is not set.");
        }
        if (order.getId() == null) {
            fail("Order id is not set.");
        }
        if (order.getItems() == null || order.getItems().isEmpty()) {
            fail(String.format("Order %s has no items.", order.getId()));
        }
        for (OrderItem item : order.getItems()) {
            if (item.getId() == null) {
                fail(String.format("Order %s has an item without product id.", order.getId()));
            }
            if (item.getAmount() == null || item.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                fail(String.format("Order %s has a non-positive amount of product %s.", order.getId(), item.getId()));
            }
        }
    }

    private static void fail(@NotNull String message) {
        throw new IikoBizRequestProcessException(message, INVALID_REQUEST_CODE, message);
    }
}
