/*
 * Remote operations for the EGAIS UTM connection: a connectivity check on settings supplied by the
 * caller, and a forced data refresh for one connection of a department. The check builds throwaway
 * settings and calls the UTM once, turning any failure into a displayable error. The refresh looks
 * up the department's stored connections, picks the one with the given RarId, validates its URL
 * and the license, and then runs the UTM processor on it.
 */
package resto.external.egais.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.transfer.EgaisConnectionSettings;
import resto.external.egais.transfer.EgaisConnectionsSettings;
import resto.external.egais.transfer.EgaisUtmClient;
import resto.external.egais.transfer.EgaisUtmProcessor;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egais")
public class EgaisService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public void checkUtmConnection(@Arg("fsRarId") @NotNull String fsRarId,
                                   @Arg("url") @NotNull String url,
                                   @Arg("terminalId") @Nullable Guid terminalId,
                                   @Arg("terminalName") @Nullable String terminalName) {
        // The settings exist only for this call and are never stored; "test-connection" is just
        // their name.
        EgaisConnectionSettings egaisConnectionSettings =
                new EgaisConnectionSettings("test-connection", fsRarId, url, terminalId, terminalName, null);

        // A blank URL is rejected before any network call is made.
        if (!StringUtils.hasText(egaisConnectionSettings.getUrl())) {
            throw DisplayableException.error(
                    RestoServerErrors.ErrorUtmServerHasEmptyUrl,
                    egaisConnectionSettings.getFsRarId());
        }

        EgaisUtmClient client = new EgaisUtmClient(egaisConnectionSettings);
        try {
            // Fetching all outgoing documents serves as the ping; its result is not used.
            client.getAllOutDocuments();
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Ping ok to utm %s", egaisConnectionSettings));
        } catch (Exception e) {
            throw DisplayableException.message(
                    RestoServerErrors.ErrorToPingEgaisUtmServer,
                    "", fsRarId, url, e.getMessage())
                    .code(Err.CONNECT_EGAIS_UTM)
                    .cause(e);
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = true)
    @NotTransacted
    public void forceRefreshUtmData(@Arg("departmentId") @NotNull Guid departmentId,
                                    @Arg("connectionRarId") @NotNull String connectionRarId) {
        DepartmentEntity department = RestoServiceLocator
                .get(EntityManager.class).getStrict(DepartmentEntity.class, departmentId);
        EgaisConnectionsSettings connections = Util.requireNonNull(department.getEgaisConnectionsSettings(),
                String.format("egaisConnectionSettings must not be null for department %s", department)
        );
        Map<String, EgaisConnectionSettings> connectionsByFsRarId;
        try {
            // Guava's uniqueIndex throws IllegalArgumentException on duplicate keys, so two
            // connections with the same fsRarId make the refresh fail rather than pick one of
            // them.
            connectionsByFsRarId = Maps.uniqueIndex(
                    connections.getConnections(), EgaisConnectionSettings::getFsRarId);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format(
                    "Failed to find EgaisConnectionSettings for %s: duplicate fsRarId: %s",
                    connectionRarId, connections);
        }
        EgaisConnectionSettings connection = connectionsByFsRarId.get(connectionRarId);
        if (connection == null) {
            throw RestoException.format("Failed to find EgaisConnectionSettings for %s", connectionRarId);
        }
        // An empty URL is allowed only when documents are loaded from the file system instead of
        // from UTM.
        if (!StringUtils.hasText(connection.getUrl()) &&
                !RestoServiceLocator.get(RestoProperties.class).isEgaisExchangeLoadDocumentsFromFileSystem()) {
            throw DisplayableException.error(
                    RestoServerErrors.ErrorUtmServerHasEmptyUrl,
                    connection.getFsRarId());
        }
        // The license is checked only after the settings are found valid, and before any exchange
        // starts.
        EgaisLicensingHelper.assertEgaisIsLicensed();

        EgaisUtmProcessor processor = new EgaisUtmProcessor(department, connection);
        processor.execute();
    }
}
