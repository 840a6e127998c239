/*
 * RPC service "delivery": delivery cancel causes sent by value are saved; a system cause may not be
 * deleted.
 */
package resto.front.delivery;

import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class DeliveryServiceTest {

    /**
     * The anonymous TypeToken subclass keeps the full generic type
     * List<ByValue<DeliveryCancelCause>> at run time, which a class literal cannot carry; it is
     * handed to arg as the parameter's declared type.
     */
    private static final java.lang.reflect.Type CAUSES = new TypeToken<List<ByValue<DeliveryCancelCause>>>() {}.getType();

    /**
     * Looks the cause up by id through the server's EntityManager inside read, so assertions check
     * what was stored and not the local object that was sent.
     */
    private static DeliveryCancelCause stored(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(DeliveryCancelCause.class, id));
    }

    @Test
    void updatesDeliveryCancelCauses() {
        server();
        // The random suffix makes the name unique on each run, so the name comparison cannot match
        // a cause saved earlier.
        final DeliveryCancelCause cause = new DeliveryCancelCause(Guid.next(), "Cause " + UUID.randomUUID());
        cause.setSystem(true);
        call("delivery", "updateDeliveryCancelCauses", arg("causes", CAUSES, List.of(ByValue.wrap(cause))));
        assertEquals(cause.getName(), stored(cause.getId()).getName());

        // This reuses the saved cause's id, so the second call targets that stored system cause,
        // now marked deleted; the call must fail and the stored copy must stay not deleted.
        final DeliveryCancelCause deleted = new DeliveryCancelCause(cause.getId(), cause.getName());
        deleted.setSystem(true);
        deleted.setDeleted(true);
        callFailing("delivery", "updateDeliveryCancelCauses", arg("causes", CAUSES, List.of(ByValue.wrap(deleted))));
        assertFalse(stored(cause.getId()).isDeleted());
    }
}
