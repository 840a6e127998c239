/*
 * Cleaning of the records of deleted entities: the cleaner that the Spring scheduler runs each night deletes the
 * records older than a month, keeps the newer ones and records the highest revision it deleted as the revision
 * up to which the records are cleaned.
 */
package resto.db.deleted;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

/**
 * Seeds three deleted-entity records dated 40, 35 and 10 days back with revisions 2, 1 and 3, then
 * finds the scheduler task bound to the cleaner bean and runs it on the test thread. It checks
 * which records survive and which revision is recorded as cleaned. The record helper saves in its
 * own Hibernate session and returns the id. The find helper reads through readDb, so each check
 * sees the committed state after the cleaner ran.
 */
class DeletedEntitiesCleanerTest {

    @Test
    void scheduledCleanerDropsRecordsOlderThanAMonth() {
        server();
        final Guid older = record(40, 2);
        final Guid old = record(35, 1);
        final Guid recent = record(10, 3);
        try {
            // Running the task's runnable directly calls the cleaner synchronously, so the
            // assertions below see its result without waiting for the nightly trigger.
            scheduledCleaning().getTask().getRunnable().run();

            assertNull(find(older));
            assertNull(find(old));
            assertNotNull(find(recent));
            // Expected 2: the deleted records carry revisions 2 and 1, and the maximum of those is
            // 2; the kept record's revision 3 does not count.
            assertEquals(2, (int) readDb(() -> RestoServiceLocator.get(DeletedEntitiesInfoDao.class).getMaxCleanedRevision()));
        } finally {
            // Once the cleaner has run, only the kept record is left to remove.
            HibernateSession.exec(() -> {
                HibernateSession.get().createQuery("delete from DeletedEntity where id = ?0").setParameter(0, recent).executeUpdate();
            });
        }
    }

    /** The task of the server's Spring scheduler that runs the cleaner. */
    private static ScheduledTask scheduledCleaning() {
        final DeletedEntitiesCleaner cleaner = RestoServiceLocator.get(DeletedEntitiesCleaner.class);
        // Searches every ScheduledTaskHolder bean, matching with == on the runnable's target so
        // the task must invoke the very cleaner instance the locator returns; with no match the
        // test fails with an AssertionError.
        return RestoServiceLocator.getInstance().getServices(ScheduledTaskHolder.class).values().stream()
                .flatMap(holder -> holder.getScheduledTasks().stream())
                .filter(task -> task.getTask().getRunnable() instanceof ScheduledMethodRunnable
                        && ((ScheduledMethodRunnable) task.getTask().getRunnable()).getTarget() == cleaner)
                .findFirst().orElseThrow(() -> new AssertionError("the cleaner of deleted entities is not scheduled"));
    }

    private static Guid record(int daysAgo, int revision) {
        final DeletedEntity record = new DeletedEntity(Guid.next(), "Conception", Guid.next(), null,
                DateUtils.toDate(LocalDateTime.now().minusDays(daysAgo)));
        // The revision is set before the save, so the stored row carries it.
        record.setRevision(revision);
        HibernateSession.exec(() -> {
            HibernateSession.get().save(record);
        });
        return record.getId();
    }

    private static DeletedEntity find(Guid id) {
        return readDb(() -> HibernateSession.get().get(DeletedEntity.class, id));
    }
}
