/*
 * Detects a change of the operating system time zone while the server runs by comparing the zone
 * read at construction with a zone read on each check. The shared factory reads the OS zone
 * through reflective calls to static TimeZone methods, holding the TimeZone class lock and falling
 * back to GMT. When OS checks are disabled in RestoProperties, it returns the JVM default zone
 * instead. performCheck returns SUCCESS while the two zones are equal and a FATAL result
 * otherwise.
 */
package resto.watchdog;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import resto.RestoEnvironment;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Factory;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Проверяет, не изменился ли системный часовой пояс с момента создания проверки.
 *
 */
public class TimeZoneChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final Factory<TimeZone> UPDATABLE_TIME_ZONE_FACTORY = new Factory<TimeZone>() {
        @Override
        public TimeZone create() {
            if (RestoServiceLocator.get(RestoProperties.class).isTimeZoneChecksOsEnabled()) {
                // Passed to the reflective lookup, which takes the Java installation directory as
                // its only argument.
                String javaHome = System.getProperty("java.home");

                TimeZone timeZone;
                // determine the OS time zone directly, ignoring the cached default
                synchronized (TimeZone.class) {
                    String id;
                    try {
                        id = getSystemTimeZoneID(javaHome);
                        // Both a null id and a NullPointerException from the lookup end with
                        // "GMT", so a usable id always reaches getTimeZone.
                        if (id == null) {
                            id = "GMT";
                        }
                    } catch (NullPointerException e) {
                        id = "GMT";
                    }
                    // The first attempt uses fallback false and can come back null. In that case
                    // the OS GMT offset id is preferred when one is found, and the lookup is
                    // retried with fallback true.
                    timeZone = getTimeZone(id, false);
                    if (timeZone == null) {
                        String gmtOffsetId = getSystemGMTOffsetID();
                        if (gmtOffsetId != null) {
                            id = gmtOffsetId;
                        }
                        timeZone = getTimeZone(id, true);
                    }
                }
                return timeZone;
            }
            // With OS checks off, this returns the JVM default zone, so only changes to that
            // default made inside the process would be detected.
            return TimeZone.getDefault();
        }

        private String getSystemTimeZoneID(String javaHome) {
            // Calls the method by name through ReflectionUtil and casts the returned Object. The
            // name and arguments must match a static method of TimeZone at run time.
            final Object result = ReflectionUtil.callStaticMethodByReflection(TimeZone.class, "getSystemTimeZoneID", javaHome);
            return (String) result;
        }

        private String getSystemGMTOffsetID() {
            final Object result = ReflectionUtil.callStaticMethodByReflection(TimeZone.class, "getSystemGMTOffsetID");
            return (String) result;
        }

        private TimeZone getTimeZone(String ID, boolean fallback) {
            final Object result = ReflectionUtil.callStaticMethodByReflection(TimeZone.class, "getTimeZone", ID, fallback);
            return (TimeZone) result;
        }
    };

    /**
     * Fixed for the life of the checker, so once the zones differ every later check fails until a
     * new checker is created.
     */
    private final TimeZone initialTimeZone;
    private final Factory<TimeZone> currentTimeZoneFactory;

    public TimeZoneChecker(boolean canRunWhileStarting) {
        // The initial zone is read when the checker is built, so it reflects the zone at that
        // moment rather than at server start.
        this(UPDATABLE_TIME_ZONE_FACTORY.create(), UPDATABLE_TIME_ZONE_FACTORY, canRunWhileStarting);
    }

    public TimeZoneChecker(@NotNull TimeZone initialTimeZone, @NotNull Factory<TimeZone> currentTimeZoneFactory, boolean canRunWhileStarting) {
        this.initialTimeZone = initialTimeZone;
        this.currentTimeZoneFactory = currentTimeZoneFactory;
        // Stored in the field inherited from AbstractWatchDogChecker rather than in one declared
        // here.
        this.canRunWhileStarting = canRunWhileStarting;
        // The server time zone from RestoEnvironment is only logged next to the detected zone; it
        // plays no part in the comparison.
        TimeZone smTimeZone = RestoServiceLocator.get(RestoEnvironment.class).getServerTimeZone();
        LOG.info(String.format("Current time zone: %s", smTimeZone));
        LOG.info(String.format("Current time zone: %s [%s]; autodetect ignoring user.timezone: %s [%s]", smTimeZone.getDisplayName(), smTimeZone.getID(), this.initialTimeZone.getDisplayName(), this.initialTimeZone.getID()));
    }

    @Override
    public CheckResult performCheck() {
        // Each call reads the zone afresh through the factory, and equality is decided by
        // TimeZone.equals on the two objects.
        TimeZone currentTimeZone = currentTimeZoneFactory.create();
        if(currentTimeZone.equals(initialTimeZone)) {
            return CheckResult.SUCCESS;
        } else {
            LOG.error.format("System time zone has changed from %s [%s] to %s [%s]. Server restart is required to continue.",
                    initialTimeZone.getDisplayName(), initialTimeZone.getID(),
                    currentTimeZone.getDisplayName(), currentTimeZone.getID());
            // Returned on every check while the zones differ, and the error is logged again each
            // time. The message carries the display names of the initial zone and the current
            // zone.
            return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TIMEZONE_CHANGED, initialTimeZone.getDisplayName(), currentTimeZone.getDisplayName()));
        }
    }
}
