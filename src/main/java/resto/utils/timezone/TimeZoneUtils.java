/*
 * Checks that the JVM's default time zone matches the operating system's clock and the zone rules
 * reported for delivery terminals, and builds diagnostics when they differ. At startup,
 * assertSystemTimeZoneMappedCorrectly reads the OS time through a shell command, compares it with
 * Java's time within a few minutes, and otherwise collects guessed fixed-offset zones to put into
 * a detailed TimeZoneCheckException. For delivery terminals, each UTC instant the terminal sent is
 * converted with the server's zone rules, and the result is compared with the local string the
 * terminal computed. Every method is static and the class holds no mutable state.
 */
package resto.utils.timezone;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.brand.out.BrandInfo;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalTimeZoneCheckInfo;
import resto.delivery.terminal.DeliveryTerminalTimeZoneInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;

public class TimeZoneUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used only to render the two clock readings in the startup exception message, so both show at
     * minute precision.
     */
    public static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Returns the newest tzdata version key that the zone rules provider knows for UTC, or
     * "unknown" after logging if the lookup throws.
     */
    public static String tryGetJreTzDataVersion() {
        try {
            // getVersions returns a map sorted by version key, so its last entry is the most
            // recent rules version.
            return ZoneRulesProvider.getVersions("UTC").lastEntry().getKey();
        } catch (Exception e) {
            LOG.info.format(e,"Cannot determine tzdata version of JRE: %s", e.getMessage());
            return "unknown";
        }
    }

    /**
     * Returns normally when the OS clock agrees with Java's; otherwise it always throws, and the
     * exception lists every zone that could explain the gap.
     */
    public static void assertSystemTimeZoneMappedCorrectly(RestoEnvironment restoEnvironment) {
        // Both readings are cut to whole minutes because the OS command only reports hours and
        // minutes.
        var javaLocalTime = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        var osLocalTime = determineOsLocalTime().truncatedTo(ChronoUnit.MINUTES);
        Collection<TimeZone> guessedTimeZones = new LinkedHashSet<>();
        // tolerate a drift of a few minutes between the Java and OS clocks
        for (var time = javaLocalTime.minusMinutes(3L); !time.equals(javaLocalTime.plusMinutes(3L)); time = time.plusMinutes(1L)) {
            if (time.equals(osLocalTime)) {
                return;
            }
            // Runs only when this candidate differs from the OS time, so guessTimeZone goes
            // straight to the offset scan; the LinkedHashSet drops a zone found by several
            // candidates but keeps the order in which zones were first found.
            var guessedTimeZone = guessTimeZone(time, osLocalTime);
            if (guessedTimeZone != null) {
                guessedTimeZones.add(guessedTimeZone);
            }
        }
        throw TimeZoneUtils.newSystemTimeZoneException(javaLocalTime, osLocalTime, guessedTimeZones, restoEnvironment);
    }

    @Nullable
    public static TimeZone guessTimeZone(LocalTime javaLocalTime, LocalTime osLocalTime) {
        if (osLocalTime.equals(javaLocalTime)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using timezone determined by java: " + TimeZone.getDefault().getID());
            }
            return TimeZone.getDefault();
        }

        // Etc/GMT IDs use the POSIX sign convention, so Etc/GMT-14 is fourteen hours ahead of UTC
        // and Etc/GMT+12 is twelve hours behind; the scan covers that whole range.
        for (int gmsHourOffset = -14; gmsHourOffset <= 12 ; gmsHourOffset++) {
            var guessedTimeZone = TimeZone.getTimeZone(String.format("Etc/GMT%+d", gmsHourOffset));
            // The Java time is taken as today in the current default zone, turned into an instant
            // and read back in the candidate zone; for example, 10:00 in a UTC+3 default is
            // 07:00Z, which Etc/GMT-4 shows as 11:00 and matches an OS reading of 11:00.
            var guessedLocalTime = LocalDate.now()
                    .atTime(javaLocalTime).atZone(ZoneId.systemDefault())
                    .toInstant().atZone(guessedTimeZone.toZoneId()).toLocalTime()
                    .truncatedTo(ChronoUnit.MINUTES);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("%s %s %s", osLocalTime, javaLocalTime, guessedLocalTime));
            }
            if (guessedLocalTime.equals(osLocalTime)) {
                LOG.warn.format("Using guessed java timezone %s instead of incorrectly detected %s", guessedTimeZone.getID(), TimeZone.getDefault());
                return guessedTimeZone;
            }
        }
        return null;
    }

    /**
     * Windows runs "time /t" and other systems run "date +%H:%M"; the trimmed output must not be
     * null.
     */
    private static LocalTime determineOsLocalTime() {
        var osLocalTimeString = Objects.requireNonNull(SystemUtil.callOsSpecific(
                () -> SystemUtil.execStrict("cmd", "/c", "time", "/t").trim(),
                () -> SystemUtil.execStrict("date", "+%H:%M").trim()));

        // Twelve-hour patterns with an AM/PM marker are tried before 24-hour ones, so "09:15 PM"
        // becomes 21:15; the first pattern that parses wins, and failures are only traced.
        String[] timeFormats = {
                "hh:mm a",
                "h:mm a",
                "HH:mm",
                "H:mm"
        };

        for (String timeFormat : timeFormats) {
            try {
                return LocalTime.parse(osLocalTimeString, DateTimeFormatter.ofPattern(timeFormat));
            } catch (DateTimeParseException e) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot parse OS local time: " + osLocalTimeString, e);
                }
            }
        }
        // Reached only when no pattern fits the command output.
        throw new TimeZoneCheckException(String.format("Cannot parse OS local time: %s using known formats %s.",
                osLocalTimeString, Arrays.deepToString(timeFormats)));
    }

    private static void logAvailableTimeZones(String javaLocalTime, String osLocalTime) {
        LOG.warn.format("Java local time %s in [%s] not matches OS local time %s", javaLocalTime, TimeZone.getDefault().getID(), osLocalTime);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Available time zone IDs (-Duser.timezone=XXX):%n%s", formatAvailableTimeZones()));
        }
    }

    @NotNull
    public static String formatAvailableTimeZones() {
        var now = new Date();
        // The transformed view is copied into an ArrayList so it can be sorted; each zone gets its
        // own SimpleDateFormat because setTimeZone changes the formatter.
        var timeZones = new ArrayList<>(Collections2.transform(Arrays.asList(TimeZone.getAvailableIDs()), timeZoneId -> {
            var dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
            var timeZone = TimeZone.getTimeZone(timeZoneId);
            dateFormat.setTimeZone(timeZone);
            return String.format("%s %s %-32s", dateFormat.format(now), timeZone.observesDaylightTime() ? "DST" : "---", timeZoneId);
        }));

        // Each line begins with the zone's local date and time, so sorting groups together zones
        // that currently show the same wall-clock time.
        Collections.sort(timeZones);
        return Joiner.on(System.lineSeparator())
                .join(timeZones);
    }

    /**
     * Logs the mismatch, plus the full zone list when debug is on, then builds the exception text;
     * a null time is shown as "null" rather than being formatted.
     */
    private static TimeZoneCheckException newSystemTimeZoneException(@Nullable LocalTime javaLocalTime, @Nullable LocalTime osLocalTime, @NotNull Collection<TimeZone> guessedTimeZones,
            @NotNull RestoEnvironment restoEnvironment) {
        TimeZoneUtils.logAvailableTimeZones(String.valueOf(javaLocalTime), String.valueOf(osLocalTime));
        var javaLocalTimeString = javaLocalTime == null ? "null" : javaLocalTime.format(HH_MM);
        var osLocalTimeString = osLocalTime == null ? "null" : osLocalTime.format(HH_MM);
        return new TimeZoneCheckException(String.format("Java local time %s [%s] is differ from OS local time %s.%n%n" +
                        "This problem is caused by time differences.%n" +
                        "Read article 398 in KNOWLEDGE BASE to solve this problem %n(http://support.vendor.example/servicedesk/customer/main.aspx).%n" +
                        "If you have no access to this website, then write to en_support@vendor.example %n(support@vendor.example for Russia) and attach startup.log%n" +
                        "(it should be here: %s)%n%n" +
                        "If you want to host multiple RestoServers in different time zones on same host, %n" +
                        "specify timezone-checks-os-enabled=false and user.timezone=....%n%n" +
                        "Otherwise:%n%n" +
                        "Ensure your OS has latest updates (especially KB2998527, KB3077715 and other relevant).%n%n%n" +
                        "%s",
                javaLocalTimeString, TimeZone.getDefault().getID(), osLocalTimeString, restoEnvironment.getRestoHomeFile("logs/startup.log"),
                buildWorkaroundMessage(guessedTimeZones)));
    }

    private static String buildWorkaroundMessage(@NotNull Collection<TimeZone> guessedTimeZones) {
        // With no guesses, a placeholder option is shown; Collectors.joining adds the prefix once
        // before the whole list, so guesses Etc/GMT-4 and Etc/GMT-5 give
        // "-Duser.timezone=Etc/GMT-4" and then "Etc/GMT-5" on the next line.
        var userTimeZonesString = guessedTimeZones.isEmpty()
                ? "-Duser.timezone=<your time zone>"
                : guessedTimeZones.stream().map(TimeZone::getID).collect(Collectors.joining(System.lineSeparator(), "-Duser.timezone=", ""));
        return String.format("If it didn't help, or OS updates cannot be installed, there are some workarounds (mutually exclusive):%n%n" +
                "Workaround A: Choose another time zone in your OS time zone settings.%n" +
                "New zone should be more \"stable\" meaning that it should have no recent changes in its DST rules or GMT offset.%n" +
                "For example, instead of Moscow (RTZ 2) you may choose Baghdad or Abu Dhabi but not Kaliningrad%n" +
                "Disclaimer: the abovementioned example is valid as of 2016. Time zone rules might have been changed since then.%n%n" +
                "Workaround B: Add following options to server start settings%n" +
                "(it is temporary fix, if your time zone defines DST rules):%n" +
                "%s%n" +
                "Also, the timezone may be one of: Europe/Samara, Asia/Srednekolymsk, Asia/Kamchatka if you are in Russia.%n" +
                "List of available timezone IDs is stored in startup.log.%n",
                userTimeZonesString);
    }

    @Nullable
    @Nls
    public static String checkDeliveryTerminalTimeZoneMatchesJava(@NotNull DeliveryTerminal deliveryTerminal) {
        if (deliveryTerminal.getTimeZoneInfo() == null) {
            return null;
        }

        DeliveryTerminalTimeZoneInfo timeZoneInfo = deliveryTerminal.getTimeZoneInfo();

        String tzId = timeZoneInfo.getTzId();
        if (tzId == null) {
            LOG.warn.format("Time zone id is not set for delivery terminal %s (%s).", deliveryTerminal.getName(), deliveryTerminal.getId());
            return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIMEZONE_RESOLVING_PROBLEM);
        }

        ZoneId zoneId;
        try {
            // ZoneId.of throws DateTimeException for IDs that are badly formed or unknown to this
            // JVM's zone rules, which is reported as a resolving problem instead of being
            // propagated.
            zoneId = ZoneId.of(tzId);
        } catch (DateTimeException exc) {
            LOG.warn.format(exc, "Can not resolve time zone by id %s.", tzId);
            return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIMEZONE_RESOLVING_PROBLEM);
        }

        // Both the current and the future sample are checked, so a mismatch in either one fails
        // the check, for example when one side has newer DST rules.
        String currentTimeCheck = checkJavaTimeConversionForZoneMatches(zoneId, timeZoneInfo.getCurrentStrict());
        String futureTimeCheck = checkJavaTimeConversionForZoneMatches(zoneId, timeZoneInfo.getFutureStrict());
        if (StringUtils.isEmpty(currentTimeCheck) && StringUtils.isEmpty(futureTimeCheck)) {
            return null;
        }

        // The detailed English comparison is only logged at info level, while the caller gets the
        // general localized message.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Time zone %s, assigned to DeliveryTerminal %s (%s), has different rules on RestoServer and RestoFront:",
                zoneId, deliveryTerminal.getName(), deliveryTerminal.getId()));
        if (StringUtils.isNotEmpty(currentTimeCheck)) {
            builder.append(System.lineSeparator()).append(currentTimeCheck);
        }
        if (StringUtils.isNotEmpty(futureTimeCheck)) {
            builder.append(System.lineSeparator()).append(futureTimeCheck);
        }
        String logMessage = builder.toString();
        LOG.info(logMessage);

        return LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TERMINAL_TIMEZONE_VALIDATION_WITH_FRONT_FAILED, BrandInfo.SERVER_INSTANCE, BrandInfo.POS_APP);
    }

    @Nullable
    private static String checkJavaTimeConversionForZoneMatches(@NotNull ZoneId zoneId, @NotNull DeliveryTerminalTimeZoneCheckInfo checkInfo) {
        Instant utc = Instant.ofEpochSecond(checkInfo.getUtcStrict());

        LocalDateTime localDateTime = utc.atZone(zoneId).toLocalDateTime();
        Date local = DateUtils.toDate(localDateTime);
        String localActual = DateUtils.DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT.format(local);

        return checkTimeConversionForZoneMatches(utc, checkInfo.getLocalStrict(), localActual);
    }

    @Nullable
    private static String checkTimeConversionForZoneMatches(@NotNull Instant utc, @NotNull String expectedLocal, @NotNull String actualLocal) {
        if (!expectedLocal.equals(actualLocal)) {
            return String.format("UTC %s, expected local %s, actual local %s", utc, expectedLocal, actualLocal);
        }

        return null;
    }

}
