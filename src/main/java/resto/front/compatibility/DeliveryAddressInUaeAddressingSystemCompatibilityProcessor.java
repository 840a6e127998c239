/*
 * Filters delivery replication: isReplicatable hands every delivery to
 * UaeAddressingSystemHelper.isDeliveryReplicatable, so that helper alone decides which deliveries
 * pass.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.Delivery;
import resto.helper.UaeAddressingSystemHelper;
import resto.replication.processor.AbstractDataProcessor;

public class DeliveryAddressInUaeAddressingSystemCompatibilityProcessor extends AbstractDataProcessor<Delivery> {

    protected DeliveryAddressInUaeAddressingSystemCompatibilityProcessor() {
        super(Delivery.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Delivery delivery) {
        // Both numeric arguments are fixed, so the result depends only on the delivery.
        return UaeAddressingSystemHelper.isDeliveryReplicatable(delivery, 10, 10);
    }

    @Override
    public String getChangeId() {
        return "DeliveryAddressInUaeAddressingSystemProcessor";
    }
}
