/*
 * DatabaseTasksTimer's daily courier-location purge, run on a thread of its own as the daemon timer runs it
 * (the timer plans it itself; the backups are made only on MSSQL, the weekly account-balance precalculation's
 * sums are checked by TransactionsBalanceInitializerTest): it deletes the courier locations older than the
 * delivery settings' lifetime and keeps the newer ones; a run that ends after stop() plans no next run on a new
 * timer.
 */
package resto.db;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.delivery.order.DeliveryCourierLocation;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateUtils;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

class DatabaseTasksTimerTest {

    @Test
    void dailyPurgeDeletesOldCourierLocations() throws Exception {
        server();
        final int lifetime = read(() -> CafeSetup.getCafe().getDeliverySettings().getTimeLifeOfCourierRoutes());
        final User courier = read(() -> RestoServiceLocator.get(EntityManager.class).getAll(User.class).stream()
                .filter(user -> "admin".equals(user.getLoginName())).findFirst().orElseThrow());
        final DeliveryCourierLocation old = location(courier, lifetime + 1);
        final DeliveryCourierLocation recent = location(courier, lifetime - 1);
        HibernateSession.exec(() -> {
            HibernateSession.get().save(old);
            HibernateSession.get().save(recent);
        });

        runAsTimer("CourierLocationShrinkTask");

        assertNull(readDb(() -> HibernateSession.get().get(DeliveryCourierLocation.class, old.getId())));
        assertNotNull(readDb(() -> HibernateSession.get().get(DeliveryCourierLocation.class, recent.getId())));
    }

    @Test
    void taskRunningAtStopDoesNotStartTheTimerAgain() throws Exception {
        server();
        DatabaseTasksTimer.INSTANCE.stop();
        try {
            runAsTimer("CourierLocationShrinkTask");

            final Field timer = DatabaseTasksTimer.class.getDeclaredField("timer");
            timer.setAccessible(true);
            assertNull(timer.get(DatabaseTasksTimer.INSTANCE), "a task that ended after stop() planned its next run on a new timer");
        } finally {
            DatabaseTasksTimer.INSTANCE.start();
        }
    }

    /** Runs the timer's task of the class on a thread of its own, failing if it throws. */
    private static void runAsTimer(String taskClass) throws Exception {
        final Constructor<?> constructor = Class.forName(DatabaseTasksTimer.class.getName() + "$" + taskClass)
                .getDeclaredConstructor(DatabaseTasksTimer.class);
        constructor.setAccessible(true);
        final Runnable task = (Runnable) constructor.newInstance(DatabaseTasksTimer.INSTANCE);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread thread = new Thread(task, "DbBackup-test");
        thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        thread.start();
        thread.join(60_000);
        assertNull(failure.get(), String.valueOf(failure.get()));
    }

    private static DeliveryCourierLocation location(User courier, int daysAgo) {
        return new DeliveryCourierLocation(courier, BigDecimal.ONE, BigDecimal.ONE, 10,
                DateUtils.toDate(LocalDateTime.now().minusDays(daysAgo)));
    }
}
