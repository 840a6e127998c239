/*
 * Carries the reference data that BrdDataLoadingService returns to a client: customers and streets
 * plus, for the local-revision path only, the highest local revision reached for each. The service
 * creates it empty, fills the two collections through their getters and sets the revisions; both
 * revisions stay null when the database-revision path answers the request.
 */
package resto.front.delivery.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class BrdDataLoadingResponse {

    /**
     * Mutable and never replaced; the service appends to the same list that getCustomers returns.
     */
    @NotNull
    private final Collection<Customer> customers = Lists.newArrayList();
    
    @NotNull
    private final Collection<Street> streets = Lists.newArrayList();

    /**
     * Локальный ревизион из базы у клиентов
     */
    @Nullable
    private Long customersLocalRevision;
    /**
     * Null unless the local-revision path ran for streets; otherwise holds the revision the client
     * should send next time.
     */
    @Nullable
    private Long streetsLocalRevision;

    /**
     * Protected, so only this package and subclasses can create one; BrdDataLoadingService does.
     */
    protected BrdDataLoadingResponse() {
    }

    /**
     * Returns the live list rather than a copy, which is how callers add customers to the
     * response.
     */
    @NotNull
    public Collection<Customer> getCustomers() {
        return customers;
    }

    @NotNull
    public Collection<Street> getStreets() {
        return streets;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    public void setCustomersLocalRevision(@Nullable Long customersLocalRevision) {
        this.customersLocalRevision = customersLocalRevision;
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    public void setStreetsLocalRevision(@Nullable Long streetsLocalRevision) {
        this.streetsLocalRevision = streetsLocalRevision;
    }

    /**
     * Logs only the collection sizes, not their contents, so debug output stays short even for
     * large loads.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customersLocalRevision", customersLocalRevision)
                .add("streetsLocalRevision", streetsLocalRevision)
                .add("customers", CollectionsUtil.tryGetSize(customers))
                .add("streets", CollectionsUtil.tryGetSize(streets))
                .toString();
    }
}
