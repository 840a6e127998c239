/*
 * Decides whether a connecting client may work with this server by comparing its reported version
 * and edition with the server's own Version.getCurrentVersion(). check is the entry point: it
 * exempts server, integration, delivery, updater and custom client types, then runs checkEdition
 * and checkVersions. Failures surface as the Incorrect*Exception types, and only the version
 * comparison can be turned into a logged warning by the enable-version-check property.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.server.VersionPart;
import resto.utils.log4j.RestoLogger;
import resto.web.ServerEditions;

public class VersionChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // clientVersion may be "long description" (with architecture etc.) or "short description"
    public static void check(@Nullable String clientVersionString, @Nullable String editionVersionString,
                             @Nullable String clientType) {
        boolean enableVersionCheck = RestoServiceLocator.get(RestoProperties.class).isEnableVersionCheck();
        // server-side, integration, delivery, updater and custom clients are not checked
        boolean gateCheck = clientType != null && (ClientTypes.isServer(clientType) || ClientTypes.isIntegration(clientType) ||
                                                ClientTypes.isDelivery(clientType) || ClientTypes.isUpdater(clientType) ||
                                                clientType.contains("custom"));
        if (!gateCheck) {
            // A missing version is rejected even when enable-version-check is off, because this
            // throw sits outside the suppression branch.
            if (clientVersionString == null) {
                throw new IncorrectClientVersionException(Version.getCurrentVersion());
            }
            // The edition check is never suppressed by the property; only checkVersions is wrapped
            // below.
            checkEdition(Version.getCurrentVersion(), clientVersionString, editionVersionString, clientType);
            if (enableVersionCheck) {
                checkVersions(Version.getCurrentVersion(), clientVersionString);
            } else { //suppress version check
                try {
                    checkVersions(Version.getCurrentVersion(), clientVersionString);
                } catch (RuntimeException ex) {
                    LOG.warn.format("Client version check suppressed (enable-version-check=%s, see TRACE for stacktrace): %s",
                            new Object[]{enableVersionCheck, ex});
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Client version check suppressed (enable-version-check=%s)", enableVersionCheck), ex);
                    }
                }
            }
        }
    }

    static void checkEdition(@NotNull Version serverVersion, @NotNull String clientVersion,
                             @Nullable String editionVersionString, @Nullable String clientType) {
        // Only two editions are distinguished: a chain edition maps to CHAIN, every other edition
        // to RMS.
        ServerEditions serverEdition = EditionManager.INSTANCE.current().isChain() ? ServerEditions.CHAIN : ServerEditions.RMS;

        // Only Back clients are edition-checked, and the nullable edition string is handed to
        // isCompatibleWith as is.
        if (ClientTypes.isBack(clientType) && !serverEdition.isCompatibleWith(editionVersionString)) {
            // The client string is parsed here as a long description only, unlike checkVersions,
            // which accepts either form.
            Version versionBack = Version.fromLongDescription(clientVersion);
            throw new IncorrectEditionException(versionBack, serverVersion);
        }
    }

    static void checkVersions(@NotNull Version serverVersion, @NotNull String clientVersionString) {
        Version clientVersion = Version.fromShortOrLongDescription(clientVersionString);
        // Any nonzero result rejects: an older client (negative) gets
        // IncorrectClientVersionException, a newer one (positive) gets
        // IncorrectServerVersionException, so the two must compare equal at VersionPart.REVISION.
        final int comparisonResult = clientVersion.compareTo(serverVersion, VersionPart.REVISION);

        if (comparisonResult < 0) {
            throw new IncorrectClientVersionException(clientVersion, serverVersion);
        } else if (comparisonResult > 0) {
            throw new IncorrectServerVersionException(clientVersion, serverVersion);
        }
    }
}
