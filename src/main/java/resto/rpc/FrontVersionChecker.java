/*
 * Rejects a front client whose version string parses to a version below the configured minimum or
 * above the server's own version, by throwing the matching exception.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

import resto.Version;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectServerVersionException;

public class FrontVersionChecker {
    public static void checkVersions(@NotNull Version serverVersion, @NotNull String frontVersionString) {
        Version frontVersion = Version.fromShortOrLongDescription(frontVersionString);
        Version minimalFrontVersion = Version.MINIMAL_FRONT_VERSION.get();
        // The minimum check is skipped when no minimal front version is set; a version equal to
        // either bound passes.
        if (minimalFrontVersion != null && frontVersion.compareTo(minimalFrontVersion) < 0) {
            throw new IncorrectClientVersionException(frontVersion, minimalFrontVersion);
        }

        if (frontVersion.compareTo(serverVersion) > 0) {
            throw new IncorrectServerVersionException(frontVersion, serverVersion);
        }
    }
}
