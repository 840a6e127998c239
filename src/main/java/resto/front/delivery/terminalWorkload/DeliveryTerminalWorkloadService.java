/*
 * Keeps the latest workload reported for each delivery terminal in a static in-memory map keyed by
 * terminal id, and serves it to remote callers. setDeliveryTerminalWorkload writes an entry, and
 * the two remote operations read one or several entries without a transaction.
 * isPersonalSessionOpened looks a courier up in a terminal's courier list. Until the first write,
 * lookups return null or empty results.
 */
package resto.front.delivery.terminalWorkload;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

@RemoteService(name = "deliveryTerminalWorkloadService")
public class DeliveryTerminalWorkloadService {

    /**
     * Shared by every caller of the class and holds at most one workload per terminal id.
     */
    private static Map<Guid, DeliveryTerminalWorkload> deliveryTerminalWorkloadMap = Maps.newConcurrentMap();

    public static void setDeliveryTerminalWorkload(@NotNull DeliveryTerminal deliveryTerminal,
                                                   @NotNull DeliveryTerminalWorkload deliveryTerminalWorkload) {

        deliveryTerminalWorkloadMap.put(deliveryTerminal.getId(), deliveryTerminalWorkload);
    }

    @Nullable
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static DeliveryTerminalWorkload getDeliveryTerminalWorkload(@Arg("deliveryTerminal") @NotNull DeliveryTerminal deliveryTerminal) {

        return deliveryTerminalWorkloadMap.get(deliveryTerminal.getId());
    }

    @NotNull
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static Map<Guid, DeliveryTerminalWorkload> getDeliveryTerminalsWorkload(@Arg("deliveryTerminals") @NotNull Collection<DeliveryTerminal> deliveryTerminals) {

        Map<Guid, DeliveryTerminalWorkload> workloadMap = Maps.newHashMap();
        for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {

            // Terminals with no stored workload are skipped, so for three terminals where one was
            // never set, the result has two entries.
            DeliveryTerminalWorkload workload = getDeliveryTerminalWorkload(deliveryTerminal);
            if (workload != null) {
                workloadMap.put(deliveryTerminal.getId(), workload);
            }
        }
        return workloadMap;
    }

    public static boolean isPersonalSessionOpened(@NotNull User courier, @NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryTerminalWorkload deliveryTerminalWorkload = getDeliveryTerminalWorkload(deliveryTerminal);
        if (deliveryTerminalWorkload == null) {
            return false;
        }
        for (CourierWorkload courierWorkloadData : deliveryTerminalWorkload.getCourierWorkload()) {
            // Matches by User.equals; a courier who is listed with zero deliveries still counts as
            // having an open session.
            if (courierWorkloadData.getCourier().equals(courier)) {
                return true;
            }
        }
        return false;
    }

}
