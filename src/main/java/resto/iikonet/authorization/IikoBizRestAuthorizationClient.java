/*
 * Sends authorization requests to iiko.Biz: the constructor derives the authorization endpoint
 * from the nomenclature export address, and authorize wraps its arguments into an
 * AuthorizationUploadRequest, posts it to that endpoint and returns the server's
 * ReplicationResult.
 */
package resto.iikonet.authorization;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.iikonet.IikoNetRestClient;
import resto.iikonet.ReplicationResult;
import resto.iikonet.UploadRequest;
import resto.iikonet.UploadType;

public class IikoBizRestAuthorizationClient extends IikoNetRestClient {

    protected final String mainUploadAddress;

    protected final String authorizationAddress;

    protected IikoBizRestAuthorizationClient(RestoProperties restoProperties) {
        super(restoProperties);
        mainUploadAddress = restoProperties.getIikoBizNomenclatureExportAddress();
        // Built with createUploadAddress from the export address, so changing that property also
        // moves this endpoint.
        authorizationAddress = createUploadAddress("rmsExchange/checkExchangeAllowed", mainUploadAddress);
    }

    @NotNull
    public ReplicationResult authorize(@NotNull String clientId, @Nullable UUID serverId, @NotNull String hwId, @NotNull UploadType uploadType) {
        UploadRequest request = new AuthorizationUploadRequest(clientId, serverId, uploadType, hwId);

        // The request lifetime comes from the authorization-specific property
        // getAuthUploadRequestTimeToLive.
        ReplicationResult authorizationReplicationResult =
                sentGzippedDataWithStatistics(request, authorizationAddress, restoProperties.getAuthUploadRequestTimeToLive(), ReplicationResult.class);
        // A missing response becomes a RestoException, so callers never receive null.
        if (authorizationReplicationResult == null) {
            throw RestoException.format("Authorization replication result is null");
        }
        return authorizationReplicationResult;
    }
}
