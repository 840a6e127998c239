/*
 * RPC service "terminalDeliveryDurationService": the courier and self-service delivery durations that a
 * delivery terminal's exchange stored (the exchange itself needs the call-center licence, so the test
 * stores them the way the exchange does) are read back per terminal; terminals without them are left out.
 */
package resto.front.delivery.terminalDeliveryDuration;

import java.util.List;
import java.util.Map;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.devices.Terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class TerminalDeliveryDurationServiceTest {

    private static DeliveryTerminal newDeliveryTerminal() {
        call("licensing", "getLicensingState");
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable("127.0.0.1"));
        return DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(terminal, Guid.next(), true, false,
                "Delivery terminal", "Delivery terminal", null, "1.0", null, null);
    }

    @Test
    void readsStoredDurations() {
        server();
        final DeliveryTerminal withDurations = newDeliveryTerminal();
        final DeliveryTerminal without = newDeliveryTerminal();
        // 40 courier minutes and 15 self-service minutes are stored for the first terminal only.
        TerminalDeliveryDurationService.setDeliveryDuration(withDurations, 40L, 15L);
        // The argument fragment is built once and reused for both reads.
        final String terminal = arg("deliveryTerminal", DeliveryTerminal.class, withDurations);

        assertEquals(40L, (long) call(Long.class, "terminalDeliveryDurationService", "getCourierDeliveryDurationInMinutes", terminal));
        assertEquals(15L, (long) call(Long.class, "terminalDeliveryDurationService", "getSelfServiceDeliveryDurationInMinutes", terminal));
        // A terminal with nothing stored gives null, not zero.
        assertNull(call(Long.class, "terminalDeliveryDurationService", "getCourierDeliveryDurationInMinutes",
                arg("deliveryTerminal", DeliveryTerminal.class, without)));
        // Both terminals are asked for, but the map holds one entry, keyed by the id of the
        // terminal that has durations.
        final Map<Guid, TerminalDeliveryDuration> all = call(new TypeToken<Map<Guid, TerminalDeliveryDuration>>() {}.getType(),
                "terminalDeliveryDurationService", "getDeliveryTerminalsDurationInMinutes",
                arg("deliveryTerminals", new TypeToken<List<DeliveryTerminal>>() {}.getType(), List.of(withDurations, without)));
        assertEquals(1, all.size());
        assertEquals(15L, (long) all.get(withDurations.getId()).getSelfServiceDurationInMinutes());
    }
}
