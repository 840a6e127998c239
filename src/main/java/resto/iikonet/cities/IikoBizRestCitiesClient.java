/*
 * Sends a cities upload request gzipped to the rmsExchange/uploadCities address, which is built
 * once from mainUploadAddress at construction. A null reply becomes a RestoException, so callers
 * always get a result object.
 */
package resto.iikonet.cities;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.iikonet.authorization.IikoBizRestAuthorizationClient;

public class IikoBizRestCitiesClient extends IikoBizRestAuthorizationClient {

    @NotNull
    private final String citiesUploadAddress;

    protected IikoBizRestCitiesClient(RestoProperties restoProperties) {
        super(restoProperties);
        citiesUploadAddress = createUploadAddress("rmsExchange/uploadCities", mainUploadAddress);
    }

    public @NotNull CitiesReplicationResult sendCities(@NotNull CitiesUploadRequest request) {
        // Only the null case is handled here; an error result is returned as is for the caller to
        // check.
        CitiesReplicationResult result = sentGzippedDataWithStatistics(request, citiesUploadAddress, CitiesReplicationResult.class);
        if (result == null) {
            throw RestoException.format("Cities replication result is null");
        }
        return result;
    }
}
