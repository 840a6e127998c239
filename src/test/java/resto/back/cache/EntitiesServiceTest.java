/*
 * The "entities" RPC service: a client's long poll from its revision (waitEntitiesUpdate) returns the change
 * saved while it waits, with a later revision, and that change can be fetched again by its id; the batch
 * variants hand the whole update over in batches of at most the configured size, flagged partial until the last.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.BackRpc;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CashFlowService;
import resto.back.accounting.CashFlowType;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.revisions.RevisionManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntitiesServiceTest {

    /**
     * Long-polls the service's operation from the committed revision while a change is saved, polling on from
     * each answer's revision while other changes of the shared server come first; returns the saved id.
     */
    static Guid pollSeesChangeSavedDuringWait(Class<?> service, String method) throws Exception {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        int revision = em.callTransactedReadonly(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        final int from = revision;
        final CompletableFuture<EntitiesUpdate> poll = CompletableFuture.supplyAsync(
                () -> BackRpc.call(service, method, from, 20_000, null));
        Thread.sleep(500);
        final Guid id = Guid.next();
        BackRpc.call(CashFlowService.class, "createCashFlowCategory", new ByValue<>(
                new CashFlowCategory(id, "e" + id, "Polled " + id, null, CashFlowType.OPERATIONAL)));

        EntitiesUpdate update = poll.get(30, TimeUnit.SECONDS);
        for (int i = 0; i < 5 && update.getItems().stream().noneMatch(item -> id.equals(item.getId())); i++) {
            assertTrue(update.getRevision() > revision);
            revision = update.getRevision();
            update = BackRpc.call(service, method, revision, 5_000, null);
        }
        assertTrue(update.getRevision() > from);
        assertTrue(update.getItems().stream().anyMatch(item -> id.equals(item.getId())), update.toString());
        return id;
    }

    @Test
    void longPollReturnsChangeSavedDuringWait() throws Exception {
        final Guid id = pollSeesChangeSavedDuringWait(EntitiesService.class, "waitEntitiesUpdate");

        final Collection<ByValue<PersistedEntity>> byIds = BackRpc.call(EntitiesService.class, "getEntitiesByIds",
                List.of(id));
        assertEquals(1, byIds.size());
        assertEquals(id, byIds.iterator().next().value().getId());
    }

    @Test
    void batchesCoverWholeUpdate() {
        BackRpc.fixture();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final int from = em.callTransactedReadonly(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        final int batchSize = RestoServiceLocator.get(RestoProperties.class).getEntitiesUpdateBatchSize();
        // more changes than one batch holds, in two revisions
        final Set<Guid> created = new HashSet<>();
        for (int revision = 0; revision < 2; revision++) {
            em.runTransacted(() -> {
                for (int i = 0; i <= batchSize / 2; i++) {
                    final Guid id = Guid.next();
                    final CashFlowCategory category = new CashFlowCategory(id, "b" + id, "Batched " + id, null,
                            CashFlowType.FINANCE);
                    category.save();
                    created.add(id);
                }
            });
        }

        final Set<Guid> ids = new HashSet<>();
        EntitiesUpdate batch = BackRpc.call(EntitiesService.class, "waitEntitiesUpdateBatch", from, 0, null);
        int batches = 1;
        for (; batch.isPartial() && batches < 10; batches++) {
            assertTrue(batch.size() <= batchSize && !batch.isEmpty(), batch.toString());
            batch.getItems().forEach(item -> ids.add(item.getId()));
            batch = BackRpc.call(EntitiesService.class, "getEntitiesUpdateBatch", batch.getLocalRevision(), null);
        }
        batch.getItems().forEach(item -> ids.add(item.getId()));
        assertTrue(batches > 1);
        assertFalse(batch.isPartial());
        assertTrue(ids.containsAll(created));
    }
}
