/*
 * Formats a Version as dotted strings for protocol use.
 */
package resto.api.v3.protocol;

import org.jetbrains.annotations.NotNull;

import resto.Version;

public class ProtocolVersion {
    public static String majorMinor(@NotNull Version version) {
        // Номер сборки и ревизия здесь не учитываются, вместо них подставляются нули
        return String.format("%d.%d.0000.0", version.getMajor(), version.getMinor());
    }
    /**
     * For 7.5 with build 1234 and revision 3 this gives "7.5.1234.3".
     */
    public static String buildNumber(@NotNull Version version) {
        return String.format("%d.%d.%d.%d",
                version.getMajor(), version.getMinor(), version.getBuild(), version.getRevision());
    }
}
