/*
 * Models a product version with major, minor, build and revision numbers plus a build timestamp,
 * and converts it to and from dotted text. The running version is read once by reflection from the
 * static field V of class resto.$V; when that class or field is missing, a stub built from a local
 * version string is used. Parsing accepts a long form with four or five dotted numbers and a short
 * custom form, and a major number of 0 always yields that stub. Ordering compares a prefix of a
 * five-element array, and the shared minimal front version is clamped so it never exceeds the
 * running version.
 */
package resto;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.server.VersionPart;
import resto.utils.collect.ListComparator;
import resto.utils.log4j.RestoLogger;

public final class Version implements Comparable<Version> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * LOG is declared above this field so it is already set when createCurrentVersionInstance
     * logs; that path never uses the pattern declared below.
     */
    @NotNull
    private static final Version CURRENT_VERSION = createCurrentVersionInstance();

    /**
     * Matches the short form of a custom build, for example "5.2 custom", which
     * getShortDescription produces when build is 0.
     */
    private static final Pattern SHORT_DESCRIPTION_CUSTOM_PATTERN
            = Pattern.compile("^([0-9]+[.][0-9]+)( custom)$");

    @NotNull
    public static final AtomicReference<Version> MINIMAL_FRONT_VERSION = new AtomicReference<>(null);

    private final int major;
    private final int minor;
    private final int build;
    private final int revision;
    private final long buildTimeMillis;

    private final String buildDateFormatted;
    private final String officialVersionName;

    public Version(int major, int minor, int build, int revision) {
        this(major, minor, build, revision, 0L);
    }

    public Version(int major, int minor, int build, int revision, long buildTimeMillis) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
        this.buildTimeMillis = buildTimeMillis;
        // The date is taken in the JVM's default zone, so the same timestamp can show a different
        // day on servers in different zones.
        LocalDate buildTime = Instant.ofEpochMilli(buildTimeMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        this.buildDateFormatted = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).format(buildTime);
        // Only the build year is kept as the official name; a timestamp of 0 gives the year of the
        // epoch in the default zone.
        this.officialVersionName = DateTimeFormatter.ofPattern("yyyy").format(buildTime);
    }

    /**
     * A build of 0 marks a custom build and becomes Long.MAX_VALUE here, so a custom build
     * compares with a build value above any numbered build of the same major and minor.
     */
    private Long[] getArrayForCompare() {
        return new Long[]{
                (long) major,
                (long) minor,
                (build > 0) ? (long) build : Long.MAX_VALUE,
                (long) revision,
                buildTimeMillis
        };
    }

    public static Version fromShortOrLongDescription(@NotNull final String description) {
        final Matcher matcher = SHORT_DESCRIPTION_CUSTOM_PATTERN.matcher(description);
        return matcher.matches() ? Version.fromLongDescription(matcher.replaceFirst("$1.0.0")) : Version.fromLongDescription(description);
    }

    @NotNull
    public static Version fromLongDescription(@NotNull final String description) {
        if (!isValidLongDescription(description)) {
            throw RestoException.format("Incorrect version string: %s", description);
        }

        final String[] parts = description.split("\\.");
        final int major = Integer.parseInt(parts[0]);

        // A major of 0 stops parsing early, so the remaining parts are ignored and the stub
        // version is returned instead.
        if (major == 0) {
            return createStub();
        }

        final int minor = Integer.parseInt(parts[1]);
        final int build = Integer.parseInt(parts[2]);
        final int revision = Integer.parseInt(parts[3]);
        // An optional fifth part is the build time in milliseconds; with four parts the time is 0.
        final long buildTimeMillis = (parts.length == 5) ? Long.parseLong(parts[4]) : 0;

        return new Version(major, minor, build, revision, buildTimeMillis);
    }

    /**
     * A string is valid only if it splits into four or five parts, each part an int except the
     * fifth, which may be a long. "1.2.3" is rejected without a warning, while "1.2.x.4" logs one.
     * Because String.split drops trailing empty strings, "1.2.3.4." still counts as four parts.
     */
    public static boolean isValidLongDescription(@NotNull String descriptionToCheck) {
        final int buildIndex = 4;
        final String[] parts = descriptionToCheck.split("\\.");

        if (parts.length != 4 && parts.length != 5) {
            return false;
        }

        for (int i = 0; i < parts.length; i++) {
            try {
                if (i == buildIndex) {
                    Long.parseLong(parts[buildIndex]);
                } else {
                    Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException ignored) {
                LOG.warn.format("Invalid long description: %s", descriptionToCheck);
                return false;
            }
        }

        return true;
    }

    private static Version createStub() {
        return fromLongDescription(resto.todo.Version.LOCAL_VERSION_LONG);
    }

    @NotNull
    private static Version createCurrentVersionInstance() {
        try {
            // The class is looked up by name at run time, so a build without resto.$V falls back
            // to the stub rather than failing to load.
            final Class<?> clazz = Class.forName("resto.$V");
            final Field field = clazz.getDeclaredField("V");
            final Object value = field.get(null);
            final String versionString = (String) value;
            // A present but null field throws instead of falling back, because RestoException is
            // not one of the caught types.
            if (versionString == null) {
                throw RestoException.format("Version string is not specified. Cannot get version");
            }
            return fromLongDescription(versionString);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            LOG.warn.format(e, "Cannot get version. Default version object will be created");
            return createStub();
        }
    }

    @NotNull
    public static Version getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Null clears the minimum. An invalid string leaves the previous value in place and logs it. A
     * valid one is stored unless it compares above the running version, in which case the running
     * version is stored instead.
     */
    static void updateMinimalFrontVersion(@Nullable String minimalVersionString) {
        if (minimalVersionString == null) {
            MINIMAL_FRONT_VERSION.set(null);
            LOG.info("The minimal front version is not specified, will be ignored");
        } else if (!isValidLongDescription(minimalVersionString)) {
            final Version currentVersion = MINIMAL_FRONT_VERSION.get();
            LOG.warn.format("The minimal front version has invalid format '%s', the current valid value remains unchanged '%s'",
                    minimalVersionString, currentVersion == null ? null : currentVersion.getLongDescription());
        } else {
            final Version minimalVersion = fromLongDescription(minimalVersionString);
            final Version serverVersion = Version.getCurrentVersion();
            if (minimalVersion.compareTo(serverVersion) > 0) {
                LOG.warn.format(
                        "The minimal front version is greater than the current server version, %s > %s, the current server version will be used.",
                        minimalVersion, serverVersion);
                MINIMAL_FRONT_VERSION.set(serverVersion);
            } else {
                MINIMAL_FRONT_VERSION.set(minimalVersion);
            }
        }
    }

    @NotNull
    public String getFullVersion() {
        // The result is the official year followed by the short description and build date in
        // parentheses.
        return getOfficialVersion() + " (" + getInternalVersion() + ")";
    }

    @NotNull
    public String getInternalVersion() {
        return getShortDescription() + " built on " + buildDateFormatted;
    }

    @NotNull
    public String getShortDescription() {
        return String.format("%d.%d%s", major, minor, getBuild() == 0 ? (" custom") : "." + getBuild() + "." + getRevision());
    }

    public String getLongDescription() {
        // Always writes all five parts including the build time, so the result passes
        // isValidLongDescription and can be parsed again by fromLongDescription.
        return String.format("%s.%s.%s.%s.%s", major, minor, build, revision, buildTimeMillis);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }

    public int getRevision() {
        return revision;
    }

    public long getBuildTimeMillis() {
        return buildTimeMillis;
    }

    @NotNull
    public String getOfficialVersion() {
        return officialVersionName;
    }

    /**
     * Both comparison arrays are cut to their first part.getIndex() elements, so coarser parts
     * ignore trailing fields such as revision or build time.
     */
    public int compareTo(@NotNull Version that, @NotNull VersionPart part) {
        return new ListComparator().compare(
                Arrays.asList(this.getArrayForCompare()).subList(0, part.getIndex()),
                Arrays.asList(that.getArrayForCompare()).subList(0, part.getIndex())
        );
    }

    @Override
    public int compareTo(@NotNull Version that) {
        return this.compareTo(that, VersionPart.REVISION);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is defined through compareTo at the REVISION part rather than by comparing the
        // fields directly.
        return obj instanceof Version && this.compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes all five entries of the comparison array, including the mapped build value and
        // the build time.
        return Arrays.hashCode(getArrayForCompare());
    }

    @Override
    public String toString() {
        return getShortDescription();
    }

    public static void main(String[] args) {
        final List<String> argsList = Lists.newArrayList(args);
        // After reversing, the last matching argument in the loop wins, which is the first
        // recognised one in the original order: "short full" prints the short form.
        Collections.reverse(argsList);

        String versionString = null;
        for (String arg : argsList) {
            switch (arg) {
                case "full":
                    versionString = getCurrentVersion().getFullVersion();
                    break;
                case "long":
                    versionString = getCurrentVersion().getLongDescription();
                    break;
                case "short":
                    versionString = getCurrentVersion().getShortDescription();
                    break;
            }
        }

        if (versionString == null) {
            System.err.println("Use one of the options: full, long, short");
            // When no argument is "full", "long" or "short", a usage line goes to standard error
            // and the JVM exits with status -1.
            System.exit(-1);
        } else {
            System.out.println(versionString);
        }
    }
}
