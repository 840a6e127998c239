/*
 * Keeps delivery SMS sending settings out of replication entirely through the isReplicatable hook.
 * getChangeId names the change that this processor is registered under.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliverySmsSendingSettings;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Отключает репликацию настроек SMS-рассылки доставки: isReplicatable всегда возвращает false,
 * независимо от версии реплики.
 */
public class DeliverySmsSettingsAfterRazorAddCompatibilityProcessor extends AbstractDataProcessor<DeliverySmsSendingSettings> {

    public DeliverySmsSettingsAfterRazorAddCompatibilityProcessor() {
        super(DeliverySmsSendingSettings.class);
    }

    @Override
    public boolean isReplicatable(@NotNull DeliverySmsSendingSettings deliverySmsSendingSettings) {
        // The argument is never inspected, so no DeliverySmsSendingSettings instance passes this
        // check.
        return false;
    }

    @Override
    public String getChangeId() {
        return "DeliverySmsSettingsAfterRazorAddCompatibilityProcessor";
    }
}
