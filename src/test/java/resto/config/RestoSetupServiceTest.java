/*
 * The `restoSetup` RPC service: server properties saved to the server's settings file are read back from
 * the file, and a property that cannot change while the server runs is refused when applied at once.
 */
package resto.config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class RestoSetupServiceTest {

    @Test
    void savesServerPropertyToFileAndReadsItBack() {
        final String name = "p10-test-property-" + System.nanoTime();
        final Method set = op(RestoSetupService.class, "setServerProperty");
        P10Rpc.call(set, arg(set, "name", name), arg(set, "value", "v1"), arg(set, "applyImmediate", false),
                arg(set, "saveToFile", true));
        final Method getSaved = op(RestoSetupService.class, "getSavedServerProperty");
        assertEquals("v1", P10Rpc.call(getSaved, arg(getSaved, "name", name), arg(getSaved, "loadFromMemory", false)));

        final Method getAll = op(RestoSetupService.class, "getServerProperties");
        final Map<String, String> values = P10Rpc.call(getAll, arg(getAll, "propertyNames", List.of(name)));
        assertTrue(values.containsKey(name), String.valueOf(values));
    }

    @Test
    void refusesToApplyPropertyThatCannotChangeOnline() {
        final Method set = op(RestoSetupService.class, "setServerProperty");
        final String body = P10Rpc.callFailing("restoSetup", "setServerProperty",
                arg(set, "name", "p10-unknown-" + System.nanoTime()), arg(set, "value", "x"),
                arg(set, "applyImmediate", true), arg(set, "saveToFile", false));
        assertTrue(body.contains("<success>false</success>"), body);
    }
}
