/*
 * RPC service "deliveryTerminalWorkloadService": the workload that a delivery terminal's exchange stored
 * (the exchange itself needs the call-center licence, so the test stores it the way the exchange does)
 * is read back per terminal; terminals without one are left out.
 */
package resto.front.delivery.terminalWorkload;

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

class DeliveryTerminalWorkloadServiceTest {

    /**
     * Package-private so other tests in this package can reuse it; each call creates a delivery
     * terminal with a fresh id on the terminal found for launcher id 127.0.0.1.
     */
    static DeliveryTerminal newDeliveryTerminal() {
        call("licensing", "getLicensingState");
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable("127.0.0.1"));
        return DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(terminal, Guid.next(), true, false,
                "Delivery terminal", "Delivery terminal", null, "1.0", null, null);
    }

    @Test
    void readsStoredWorkloads() {
        server();
        final DeliveryTerminal withWorkload = newDeliveryTerminal();
        final DeliveryTerminal without = newDeliveryTerminal();
        // Only the couriers count and the time-peak flag are set; the other fields keep their
        // defaults.
        final DeliveryTerminalWorkload workload = new DeliveryTerminalWorkload();
        workload.setCouriersCount(3);
        workload.setTimePeak(true);
        // The workload is stored for the first terminal only, so the second serves as the empty
        // case.
        DeliveryTerminalWorkloadService.setDeliveryTerminalWorkload(withWorkload, workload);

        final DeliveryTerminalWorkload read = call(DeliveryTerminalWorkload.class, "deliveryTerminalWorkloadService",
                "getDeliveryTerminalWorkload", arg("deliveryTerminal", DeliveryTerminal.class, withWorkload));
        assertEquals(3, read.getCouriersCount());
        // A terminal with no stored workload gives null rather than an empty workload.
        assertNull(call(DeliveryTerminalWorkload.class, "deliveryTerminalWorkloadService",
                "getDeliveryTerminalWorkload", arg("deliveryTerminal", DeliveryTerminal.class, without)));
        // The map is keyed by terminal id and skips terminals without a workload, so it has one
        // entry out of the two terminals asked for.
        final Map<Guid, DeliveryTerminalWorkload> all = call(new TypeToken<Map<Guid, DeliveryTerminalWorkload>>() {}.getType(),
                "deliveryTerminalWorkloadService", "getDeliveryTerminalsWorkload",
                arg("deliveryTerminals", new TypeToken<List<DeliveryTerminal>>() {}.getType(), List.of(withWorkload, without)));
        assertEquals(1, all.size());
        // assertEquals with true compares boxed Booleans here.
        assertEquals(true, all.get(withWorkload.getId()).isTimePeak());
    }
}
