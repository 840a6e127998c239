/*
 * The "update" RPC service (the older long poll): getEntitiesUpdate waits from the client's revision and
 * returns the change saved meanwhile with a later revision.
 */
package resto.back.cache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CashFlowService;
import resto.back.accounting.CashFlowType;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.revisions.RevisionManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateServiceTest {

    @Test
    void longPollReturnsChangeSavedDuringWait() throws Exception {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        int revision = em.callTransactedReadonly(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        final int from = revision;
        final CompletableFuture<EntitiesUpdate> poll = CompletableFuture.supplyAsync(
                () -> BackRpc.call(UpdateService.class, "getEntitiesUpdate", from, 20_000, null));
        Thread.sleep(500);
        final Guid id = Guid.next();
        BackRpc.call(CashFlowService.class, "createCashFlowCategory", new ByValue<>(
                new CashFlowCategory(id, "u" + id, "Updated " + id, null, CashFlowType.OPERATIONAL)));

        EntitiesUpdate update = poll.get(30, TimeUnit.SECONDS);
        // other changes of the shared server may come first: poll on from the revision each answer gives
        for (int i = 0; i < 5 && update.getItems().stream().noneMatch(item -> id.equals(item.getId())); i++) {
            assertTrue(update.getRevision() > revision);
            revision = update.getRevision();
            update = BackRpc.call(UpdateService.class, "getEntitiesUpdate", revision, 5_000, null);
        }
        assertTrue(update.getRevision() > from);
        assertTrue(update.getItems().stream().anyMatch(item -> id.equals(item.getId())), update.toString());
    }
}
