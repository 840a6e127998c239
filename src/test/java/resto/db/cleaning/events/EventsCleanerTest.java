/*
 * Cleaning of old events: the events cleaner that the Spring scheduler runs each night deletes, while no
 * cleaning schedule is set, the user events older than the retention, but in one run no more than the set
 * number of days past the oldest event, and records the purge time; the clean-events timer runs the
 * cleaning at the next time of the schedule set in the settings, without that cap when none is set.
 */
package resto.db.cleaning.events;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEvent;
import resto.event.UserEventBuilder;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class EventsCleanerTest {

    @Test
    void scheduledCleanerKeepsRetentionAndCapsOneRun() {
        server();
        // The current settings are read before the test changes them, so the finally block can put
        // them back for the tests that run after it.
        final CleanEventsSettings previous = CleanEventsSettings.getCopyTransacted();
        try {
            final CleanEventsSettings settings = new CleanEventsSettings();
            settings.setEventsDaysToStore(60);
            settings.setMaxEventDaysToClean(7);
            setSettings(settings);
            final Guid oldest = event(100);
            final Guid withinCap = event(95);
            final Guid pastCap = event(90);
            final Guid recent = event(10);
            // Taken before the run, so a purge time recorded by this run cannot be earlier than
            // it.
            final Date start = new Date();

            final EventsCleaner cleaner = RestoServiceLocator.get(EventsCleaner.class);
            assertTrue(isScheduled(cleaner), "the events cleaner is not scheduled");
            // Run directly instead of waiting for the nightly trigger; the line above only checks
            // that the scheduler holds it.
            cleaner.executeWithTracking();

            assertNull(find(oldest));
            assertNull(find(withinCap));
            assertNotNull(find(pastCap), "one run cleans at most 7 days past the oldest event");
            assertNotNull(find(recent));
            final Date purged = read(() -> CafeSetup.getCafe().getBackupSettings().getLastEventsPurge());
            assertTrue(purged != null && !purged.before(start), String.valueOf(purged));
        } finally {
            setSettings(previous);
        }
    }

    @Test
    void timerCleansAtScheduledTime() throws Exception {
        server();
        final CleanEventsSettings previous = CleanEventsSettings.getCopyTransacted();
        try {
            // Three seconds ahead leaves time to store the settings and arm the timer; dropping
            // the nanoseconds gives a whole-second time of day for the schedule.
            final LocalDateTime at = LocalDateTime.now().plusSeconds(3).withNano(0);
            final CleanEventsSettings settings = new CleanEventsSettings();
            settings.setIsScheduleActive(true);
            settings.setEventsDaysToStore(60);
            // With the cap at 0, the event 90 days back is expected to go in one run, though 30
            // days lie between it and the retention limit.
            settings.setMaxEventDaysToClean(0);
            settings.getDaysOfWeek().add(WeekDays.getBy(at.getDayOfWeek()));
            settings.getTimesOfDay().add(at.toLocalTime());
            setSettings(settings);
            final Guid old = event(90);
            // 59 days is inside the 60-day retention, so this event must survive the timed run.
            final Guid recent = event(59);

            CleanEventsTimer.getSingleton().scheduleNextCleaning();

            // Polls every 100 ms, at most 200 times, so the timer gets about 20 seconds to fire
            // and delete before the assertion fails.
            for (int i = 0; i < 200 && find(old) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(find(old), "not cleaned at " + at);
            assertNotNull(find(recent));
        } finally {
            setSettings(previous);
        }
    }

    @Test
    void nextCleanTimeFallsOnSameWeekdayNextWeek() {
        // Only today's weekday at midnight is scheduled; today's midnight is already past, so the
        // next time is that weekday seven days on, at the start of the day.
        final LocalDate today = LocalDate.now();
        final CleanEventsSettings settings = new CleanEventsSettings();
        settings.setIsScheduleActive(true);
        settings.getDaysOfWeek().add(WeekDays.getBy(today.getDayOfWeek()));
        settings.getTimesOfDay().add(LocalTime.MIDNIGHT);

        assertEquals(DateUtils.toDate(today.plusDays(7).atStartOfDay()), settings.getNextCleanTime());
    }

    /** Whether the Spring scheduler of the server runs the bean's executeWithTracking. */
    private static boolean isScheduled(Object bean) {
        // Searches every ScheduledTaskHolder bean. A match needs the very bean instance as target
        // and the method name, so another scheduled method of the same bean does not count.
        return RestoServiceLocator.getInstance().getServices(ScheduledTaskHolder.class).values().stream()
                .flatMap(holder -> holder.getScheduledTasks().stream())
                .map(task -> task.getTask().getRunnable())
                .anyMatch(runnable -> runnable instanceof ScheduledMethodRunnable
                        && ((ScheduledMethodRunnable) runnable).getTarget() == bean
                        && "executeWithTracking".equals(((ScheduledMethodRunnable) runnable).getMethod().getName()));
    }

    private static void setSettings(CleanEventsSettings settings) {
        write(() -> {
            CafeSetup.getCafe().setCleanEventsSettings(new CleanEventsSettings(settings));
            return null;
        });
    }

    /**
     * The event's date is set back by daysAgo from now. It is saved in its own Hibernate session,
     * so the cleaner sees it in the database.
     */
    private static Guid event(int daysAgo) {
        final UserEvent event = new UserEventBuilder("removedFromStopList", false,
                DateUtils.toDate(LocalDateTime.now().minusDays(daysAgo))).getEvent();
        HibernateSession.exec(() -> {
            HibernateSession.get().save(event);
        });
        return event.getId();
    }

    private static UserEvent find(Guid id) {
        // Hibernate's get returns null when no row has the id, which is how the tests detect a
        // deleted event.
        return readDb(() -> HibernateSession.get().get(UserEvent.class, id));
    }
}
