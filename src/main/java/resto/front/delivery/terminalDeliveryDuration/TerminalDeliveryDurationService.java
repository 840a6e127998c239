/*
 * Keeps delivery durations per delivery terminal in memory and serves them to remote callers.
 * setDeliveryDuration stores a courier time and a self-service time, in minutes, keyed by the
 * terminal id. The readers look up that same static map and return null, or leave the terminal
 * out, when nothing was stored for it. The map is static, so all callers share it and it holds
 * only what has been set since the class was loaded.
 */
package resto.front.delivery.terminalDeliveryDuration;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

@RemoteService(name = "terminalDeliveryDurationService")
public class TerminalDeliveryDurationService {

    /**
     * Keyed by DeliveryTerminal id; it is filled only by setDeliveryDuration.
     */
    private static Map<Guid, TerminalDeliveryDuration> terminalDeliveryDurationMap = Maps.newConcurrentMap();

    /**
     * Replaces any earlier entry for the terminal. Either duration may be null and is stored as
     * given.
     */
    public static void setDeliveryDuration(@NotNull DeliveryTerminal deliveryTerminal, Long courierDeliveryDurationInMinutes, Long selfServiceDeliveryDurationInMinutes) {
        terminalDeliveryDurationMap.put(deliveryTerminal.getId(),
                new TerminalDeliveryDuration(courierDeliveryDurationInMinutes, selfServiceDeliveryDurationInMinutes));
    }

    @Nullable
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static Long getCourierDeliveryDurationInMinutes(@Arg("deliveryTerminal") @NotNull DeliveryTerminal deliveryTerminal) {
        final TerminalDeliveryDuration terminalDeliveryDuration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());
        // Null both when the terminal has no entry and when its stored courier duration is null.
        return terminalDeliveryDuration != null ? terminalDeliveryDuration.getCourierDurationInMinutes() : null;
    }

    @Nullable
    public static TerminalDeliveryDuration getDeliveryDurationInMinutes(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId) {
        return terminalDeliveryDurationMap.get(deliveryTerminalId);
    }

    @Nullable
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static Long getSelfServiceDeliveryDurationInMinutes(@Arg("deliveryTerminal") @NotNull DeliveryTerminal deliveryTerminal) {
        final TerminalDeliveryDuration terminalDeliveryDuration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());
        return terminalDeliveryDuration != null ? terminalDeliveryDuration.getSelfServiceDurationInMinutes() : null;
    }

    @NotNull
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static Map<Guid, TerminalDeliveryDuration> getDeliveryTerminalsDurationInMinutes(@Arg("deliveryTerminals") @NotNull Collection<DeliveryTerminal> deliveryTerminals) {
        Map<Guid, TerminalDeliveryDuration> durationMap = Maps.newHashMap();
        for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {
            TerminalDeliveryDuration duration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());
            if (duration != null) {
                durationMap.put(deliveryTerminal.getId(), duration);
            }
        }
        return durationMap;
    }

}
