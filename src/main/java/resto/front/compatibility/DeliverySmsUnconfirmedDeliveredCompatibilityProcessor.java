/*
 * Rewrites the event-type map of delivery SMS sending settings when they are exported along the
 * chain. The entity is modified in place. The processor returns REPLICATE in every case, whether
 * or not it is exporting.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliverySmsSendingEventType;
import resto.front.delivery.DeliverySmsSendingSetting;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DeliverySmsUnconfirmedDeliveredCompatibilityProcessor extends AbstractDataProcessor<DeliverySmsSendingSettings> {

    public DeliverySmsUnconfirmedDeliveredCompatibilityProcessor() {
        super(DeliverySmsSendingSettings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliverySmsSendingSettings entity, ReplicationContext replicationContext) {
        // для совместимости со старыми версиями убираем настройку UNCONFIRMED и DELIVERED переносим в CLOSED
        if (isExportingOnChain(replicationContext)) {
            entity.getSettings().remove(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_UNCONFIRMED);
            // remove returns the previous mapping, so the DELIVERED setting is taken out and
            // reused in one step. If no DELIVERED setting exists, null comes back and CLOSED is
            // left untouched.
            DeliverySmsSendingSetting settingForDelivered = entity.getSettings().remove(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_DELIVERED);
            if (settingForDelivered != null) {
                // put replaces any existing CLOSED entry. When both CLOSED and DELIVERED settings
                // exist, the DELIVERED one wins and the old CLOSED setting is dropped from the
                // export.
                entity.getSettings().put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CLOSED, settingForDelivered);
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return "DeliverySmsUnconfirmedDeliveredCompatibilityProcessor";
    }

}
