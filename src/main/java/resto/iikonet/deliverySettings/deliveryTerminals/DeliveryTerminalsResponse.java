/*
 * Wraps the delivery terminal list returned to callers, copying the given collection into a list
 * of its own.
 */
package resto.iikonet.deliverySettings.deliveryTerminals;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Список терминалов для доставки.
 */
public class DeliveryTerminalsResponse
{
    /**
     * Список терминалов для доставки.
     */
    @NotNull
    private final List<DeliveryTerminalInfo> deliveryTerminals;

    /** Конструктор. */
    public DeliveryTerminalsResponse(@NotNull Collection<DeliveryTerminalInfo> deliveryTerminals)
    {
        // The copy decouples the response from the caller's collection; a null argument makes
        // addAll throw NullPointerException.
        this.deliveryTerminals = Lists.newArrayList();
        this.deliveryTerminals.addAll(deliveryTerminals);
    }

    @NotNull
    public List<DeliveryTerminalInfo> getDeliveryTerminals()
    {
        // Returns the internal list itself, so changes made through it alter the response.
        return deliveryTerminals;
    }
}
