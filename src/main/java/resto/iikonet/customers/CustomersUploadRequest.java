/*
 * Request body for uploading customers. The parent holds the client id, the known server id and
 * the force-reload flag. This class adds a revision number and a customer list that callers fill
 * through getCustomers before sending.
 */
package resto.iikonet.customers;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerDto;
import resto.iikonet.UploadRequest;

public class CustomersUploadRequest extends UploadRequest {
    private long revision;
    @NotNull
    private final Collection<CustomerDto> customers = Lists.newArrayList();

    public CustomersUploadRequest(@NotNull String clientId, @Nullable UUID knownServerId, long revision, boolean forceReload) {
        super(clientId, knownServerId, forceReload);
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    @NotNull
    public Collection<CustomerDto> getCustomers() {
        return customers;
    }
}
