/*
 * An entity that franchise replication carries between the franchisor's and the franchisee's
 * servers. Besides its own id it keeps the id it is known by across the franchise (unique id), the
 * id of the entity it was copied from (original id, superseded by the master id) and the id of its
 * master copy, and tells whether it is deleted.
 */
package resto.franchise;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public interface FranchiseReplicatableEntity {

    Guid getId();

    /**
     * Удалена ли сущность.
     */
    boolean isDeleted();

    @Nullable
    Guid getFranchiseUniqueId();

    void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId);

    /**
     * @deprecated заменён на {@link #getFranchiseMasterId()}
     */
    @Deprecated
    @Nullable
    Guid getFranchiseOriginalId();

    @Deprecated
    void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId);

    @Nullable
    Guid getFranchiseMasterId();

    void setFranchiseMasterId(@Nullable Guid franchiseMasterId);
}
