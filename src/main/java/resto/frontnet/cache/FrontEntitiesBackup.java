/*
 * Holds a snapshot of front entities: reserves, deliveries, streets and customers, with optional
 * local revision numbers for the street and customer sets. Instances with data are built only
 * inside this package, through the two package-private constructors, and the four-collection
 * constructor leaves both revisions null. All fields are final, so the references never change
 * after construction. The getters return read-only views of the collections.
 */
package resto.frontnet.cache;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.reserve.Reserve;

@DataClass
public class FrontEntitiesBackup {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Reserve> reserves;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Delivery> deliveries;
    /**
     * Null when no street revision was recorded, as with the four-collection constructor.
     */
    @Nullable
    private final Long streetsLocalRevision;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Street> streets;
    @Nullable
    private final Long customersLocalRevision;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Customer> customers;

    @ConstructorWithoutArgs
    protected FrontEntitiesBackup() {
        this.reserves = null;
        this.deliveries = null;
        this.streetsLocalRevision = null;
        this.streets = null;
        this.customersLocalRevision = null;
        this.customers = null;
    }

    FrontEntitiesBackup(
            @org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
            @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
            @org.jetbrains.annotations.NotNull Collection<Street> streets,
            @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        // Delegates with both revision numbers set to null, for example for a backup of reserves,
        // deliveries, streets and customers that records no revisions.
        this(reserves, deliveries, null, streets, null, customers);
    }

    FrontEntitiesBackup(
            @org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
            @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
            @Nullable Long streetsLocalRevision,
            @org.jetbrains.annotations.NotNull Collection<Street> streets,
            @Nullable Long customersLocalRevision,
            @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        this.reserves = reserves;
        this.deliveries = deliveries;
        this.customers = customers;
        this.streets = streets;
        this.streetsLocalRevision = streetsLocalRevision;
        this.customersLocalRevision = customersLocalRevision;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Reserve> getReserves() {
        // The view blocks changes made through this getter but still shows later changes to the
        // collection that was passed in.
        return Collections.unmodifiableCollection(reserves);
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Delivery> getDeliveries() {
        return Collections.unmodifiableCollection(deliveries);
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    @Override
    public String toString() {
        // Logs collection sizes rather than their contents, so three reserves print as reserves=3
        // and the text stays short; null fields print as null.
        return MoreObjects.toStringHelper(this)
                .add("reserves", reserves == null ? null : reserves.size())
                .add("deliveries", deliveries == null ? null : deliveries.size())
                .add("streetsLocalRevision", streetsLocalRevision)
                .add("streets", streets == null ? null : streets.size())
                .add("customersLocalRevision", customersLocalRevision)
                .add("customers", customers == null ? null : customers.size())
                .toString();
    }
}
