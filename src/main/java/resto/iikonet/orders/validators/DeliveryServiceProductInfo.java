/*
 * Delivery service product charged for an order: the product, its price and its name.
 */
package resto.iikonet.orders.validators;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class DeliveryServiceProductInfo {
    @NotNull
    private final UUID productId;
    @NotNull
    private final BigDecimal price;
    private final String name;

    public DeliveryServiceProductInfo(@NotNull UUID productId, @NotNull BigDecimal price, String name) {
        this.productId = productId;
        this.price = price;
        this.name = name;
    }
}
