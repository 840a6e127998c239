/*
 * A stop list entry sent to the cloud service: the organization (CRM id), the balance left, the
 * product and the delivery terminal.
 */
package resto.iikonet.stopList;

import java.math.BigDecimal;
import java.util.UUID;

public class DeliveryStopListItem {
    private final String organizationId;
    private final BigDecimal balance;
    private final UUID productId;
    private final UUID deliveryTerminalId;

    public DeliveryStopListItem(String organizationId, BigDecimal balance, UUID productId, UUID deliveryTerminalId) {
        this.organizationId = organizationId;
        this.balance = balance;
        this.productId = productId;
        this.deliveryTerminalId = deliveryTerminalId;
    }
}
