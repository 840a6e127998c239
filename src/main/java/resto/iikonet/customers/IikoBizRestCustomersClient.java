/*
 * Client that posts customer upload requests to the rmsExchange/uploadCustomers endpoint, which is
 * resolved against the inherited main upload address, and returns the server's replication result.
 */
package resto.iikonet.customers;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.iikonet.authorization.IikoBizRestAuthorizationClient;

public class IikoBizRestCustomersClient extends IikoBizRestAuthorizationClient {
    @NotNull
    private final String customersUploadAddress;

    protected IikoBizRestCustomersClient(RestoProperties restoProperties) {
        super(restoProperties);
        this.customersUploadAddress = createUploadAddress("rmsExchange/uploadCustomers", mainUploadAddress);
    }

    @NotNull
    public CustomersReplicationResult sendCustomers(@NotNull CustomersUploadRequest request) {
        // Sends the request gzipped and reads the reply as a CustomersReplicationResult. A null
        // reply becomes a RestoException, so callers get either a result or an exception.
        CustomersReplicationResult replicationResult = sentGzippedDataWithStatistics(request, customersUploadAddress, CustomersReplicationResult.class);
        if (replicationResult == null)
            throw RestoException.format("Customer replication result is null");
        return replicationResult;
    }
}
