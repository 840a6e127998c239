/*
 * Filters menu change documents by department during replication. A document bound for a chain
 * node is never replicated; for any other target the result comes from the superclass, and
 * clipDepartments narrows the document's items to the target departments. clipDepartments trims
 * each item's department set to the target ids and drops items that end up with no department.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.db.Guid;
import resto.replication.ReplicationContext;

/**
 * Фильтр по подразделению для документов смены меню
 */
public class TreeMenuChangeDocumentFilter extends AbstractDepartmentableFilter<TreeMenuChangeDocument> {
    public TreeMenuChangeDocumentFilter() {
        super(TreeMenuChangeDocument.class);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(TreeMenuChangeDocument o) {
        return o.getDepartments();
    }

    /**
     * The target-node check runs before any department logic, so a chain target is rejected
     * whatever departments the document has.
     */
    @Override
    public EntityReplicationAction processReplicatable(@NotNull TreeMenuChangeDocument o, ReplicationContext replicationContext) {
        //на чейн документ не реплицируется
        if(replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            return super.processReplicatable(o, replicationContext);
        }
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull TreeMenuChangeDocument document,
                                                   Collection<Guid> targetDepartmentIds) {
        // Iterates over a copy of the items so that removing items from the document does not
        // change the collection being looped over.
        Collection<TreeMenuChangeDocumentItem> items = Lists.newArrayList(document.getItems());
        for (TreeMenuChangeDocumentItem item : items) {
            Set<DepartmentEntity> departments = item.getDepartments();
            // Prunes the set returned by item.getDepartments() in place; for example, an item with
            // departments {A, B} and targets {B} keeps only B, while an item with only {A} becomes
            // empty.
            departments.removeIf(d -> !targetDepartmentIds.contains(d.getId()));
            if(departments.isEmpty()) {
                document.removeItem(item);
            }
        }
        // Always REPLICATE, even when every item has been removed and the document is left with no
        // items.
        return EntityReplicationAction.REPLICATE;
    }
}
