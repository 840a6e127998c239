/*
 * Sends iikoCard5 settings requests to a sync endpoint as gzipped uploads and returns the parsed
 * response, never null.
 */
package resto.iikonet.iikoCard5Settings;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.iikonet.IikoNetRestClient;

public class IikoCard5SettingsRestClient extends IikoNetRestClient {

    @NotNull
    private final String iikoCard5SettingsAddress;

    protected IikoCard5SettingsRestClient(RestoProperties restoProperties) {
        super(restoProperties);
        String mainUploadAddress = restoProperties.getIikoBizNomenclatureExportAddress();
        // Built once per client by joining the base address from
        // getIikoBizNomenclatureExportAddress with the rmsExchange/syncSettings path.
        iikoCard5SettingsAddress = createUploadAddress(SYNC_SETTINGS, mainUploadAddress);
    }

    @NotNull
    public IikoCard5SettingsResponse sendRequest(@NotNull IikoCard5SettingsRequest request) {
        IikoCard5SettingsResponse response = sentGzippedDataWithStatistics(request, iikoCard5SettingsAddress, IikoCard5SettingsResponse.class);

        // A null result from the upload becomes a RestoException, so callers never need a null
        // check.
        if (response == null)
            throw RestoException.format("iikoCard5 settings replication result is null");

        return response;
    }


    private static final String SYNC_SETTINGS = "rmsExchange/syncSettings";
}
