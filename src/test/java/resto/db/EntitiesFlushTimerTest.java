/*
 * EntitiesFlushTimer's wait for a revision: once the wait for the max committed revision returns, a change
 * committed in memory is in the database, also when a direct database write (generateCustomers.jsp, a revision
 * above the one the entity manager holds open) was flushed by an empty flush task before the change.
 */
package resto.db;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.BackRpc;
import resto.config.Conception;
import resto.core.RestoServiceLocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.front.FrontRpc.write;

class EntitiesFlushTimerTest {

    @Test
    void waitCoversChangeCommittedAfterFlushedDirectWrite() {
        final ServerFixture fixture = BackRpc.fixture();
        final EntitiesDatabaseSynchronizer synchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        synchronizer.flushNow();
        assertEquals(200, fixture.get("/generateCustomers.jsp", Map.of("count", "1")).statusCode());
        synchronizer.flushNow();

        final Guid id = Guid.next();
        write(() -> new Conception(id, "flush-" + id, "Flushed " + id));
        BackRpc.awaitFlush();
        assertEquals(1L, BackRpc.rows("select count(*) from entity where id = ?", UUID.fromString(id.toString())).get(0)[0]);
    }
}
