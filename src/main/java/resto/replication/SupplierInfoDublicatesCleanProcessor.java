/*
 * Replicates SupplierInfo entities after first deleting local duplicates of each incoming one. A
 * duplicate has the same supplier, the same native product and the same container id, but a
 * different id.
 */
package resto.replication;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.store.SupplierInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Functions;

public class SupplierInfoDublicatesCleanProcessor extends AbstractDataProcessor<SupplierInfo> {

    protected SupplierInfoDublicatesCleanProcessor() {
        super(SupplierInfo.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final SupplierInfo processingSupplierInfo,
                                                         ReplicationContext replicationContext) {
        // Every SupplierInfo is loaded and then scanned in memory, so the cost grows with the
        // total number of records.
        Collection<SupplierInfo> supplierInfos = RestoServiceLocator.get(EntityManager.class).getAll(SupplierInfo.class);
        Collection<SupplierInfo> toDelete = Functions.filter(supplierInfos, new Predicate<SupplierInfo>() {

            @Override
            public boolean apply(SupplierInfo si) {
                // The id check leaves out the record being processed, so only its other copies are
                // deleted, never the record itself.
                return isRefEquals(si.getSupplier(), processingSupplierInfo.getSupplier()) &&
                    isRefEquals(si.getNativeProduct(), processingSupplierInfo.getNativeProduct()) &&
                    Objects.equal(si.getContainerId(), processingSupplierInfo.getContainerId()) &&
                    !Objects.equal(si.getId(), processingSupplierInfo.getId());
            }

            private boolean isRefEquals(CachedEntity ce1, CachedEntity ce2) {
                // Two refs match when they are the same object, including both null, or when both
                // are non-null and have equal ids. A null and a non-null ref never match.
                return ce1 == ce2 || (ce1 != null && ce2 != null && ce1.getId().equals(ce2.getId()));
            }
        });
        RestoServiceLocator.get(EntityManager.class).deleteAll(toDelete);

        // Deleting duplicates never blocks the incoming entity; it is always replicated.
        return EntityReplicationAction.REPLICATE;
    }
}
