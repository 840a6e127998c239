/*
 * Holds a filter value made of a collection of customer Guids and a local revision number.
 * Equality and hashing cover both fields, and toString reports only a size-based summary of the
 * ids.
 */
package resto.front.customer.service;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

/**
 * Информация для фильтрации клиентов по идентификаторам и локальной ревизии
 */
@DataClass
public class CustomerIdsFilterInfo {

    /**
     * Идентификаторы клиентов
     */
    @NotNull
    private final Collection<Guid> customerIds;

    /**
     * Локальная ревизия
     */
    private final long localRevision;

    @ConstructorWithoutArgs
    protected CustomerIdsFilterInfo() {
        // This constructor sets customerIds to null and localRevision to 0, so getCustomerIds
        // returns null for an instance built this way and not filled in later.
        customerIds = null;
        localRevision = 0L;
    }

    public CustomerIdsFilterInfo(@NotNull Collection<Guid> customerIds, long localRevision) {
        // The collection is stored by reference, so later changes to the caller's collection show
        // up in the getter, equals and hashCode.
        this.customerIds = customerIds;
        this.localRevision = localRevision;
    }

    @NotNull
    public Collection<Guid> getCustomerIds() {
        return customerIds;
    }

    public long getLocalRevision() {
        return localRevision;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof CustomerIdsFilterInfo)) {
            return false;
        }
                        
        CustomerIdsFilterInfo that = (CustomerIdsFilterInfo) other;
        // The collections are compared with their own equals, so a List and a Set holding the same
        // ids may not be equal.
        return Objects.equals(customerIds, that.customerIds)
            && Objects.equals(localRevision, that.localRevision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customerIds, localRevision);
    }

    @Override
    public String toString() {        
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);                        
        // Logs the result of CollectionsUtil.tryGetSize instead of the id elements themselves.
        toStringHelper.add("customerIds", CollectionsUtil.tryGetSize(customerIds));        
        toStringHelper.add("localRevision", localRevision);       
        return toStringHelper.toString();
    }
}
