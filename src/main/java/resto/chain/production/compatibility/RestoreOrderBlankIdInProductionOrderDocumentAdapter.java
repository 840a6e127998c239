/*
 * Fills in a missing order-blank id on ProductionOrderDocument entities imported on chain. An id
 * already on the entity is kept. Otherwise the id from the locally stored copy of the same
 * document is reused. Failing that, the id is inferred from the not-deleted ProductionOrderBlanks
 * of the document's receiving department whose date range covers its incoming date. Documents in
 * any other context pass through unchanged.
 */
package resto.chain.production.compatibility;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderBlank;
import resto.chain.production.ProductionOrderDocument;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class RestoreOrderBlankIdInProductionOrderDocumentAdapter extends AbstractDataProcessor<ProductionOrderDocument> {

    private final EntityManager entityManager;

    protected RestoreOrderBlankIdInProductionOrderDocumentAdapter(EntityManager entityManager) {
        super(ProductionOrderDocument.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return RestoreOrderBlankIdInProductionOrderDocumentAdapter.class.getSimpleName();
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductionOrderDocument entity, ReplicationContext data) {
        if (isImportingOnChain(data))
            setOrderBlankIdIfEmptyAndExistOnChain(entity);
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Inference needs departmentTo to be set; without it the first filter rejects every blank and
     * the id stays null.
     */
    private void setOrderBlankIdIfEmptyAndExistOnChain(ProductionOrderDocument entity) {
        if (entity.getOrderBlankId() != null)
            return;

        // A stored copy whose own id is null does not stop inference; it falls through to the
        // blank search.
        ProductionOrderDocument original = entityManager.get(ProductionOrderDocument.class, entity.getId());
        if (original != null && original.getOrderBlankId() != null) {
            entity.setOrderBlankId(original.getOrderBlankId());
        } else {
            // Both ends of the date range are inclusive, and blanks are sorted by dateStart
            // ascending, so the last element is the blank that starts latest. For example, blanks
            // starting on the 1st and the 10th that both cover the 12th resolve to the one from
            // the 10th.
            final List<ProductionOrderBlank> determinedOrderBlanks = entityManager.getAllNotDeletedCopy(ProductionOrderBlank.class).stream()
                    .filter(orderBlank -> entity.getDepartmentTo() != null &&
                            orderBlank.getDepartment() != null &&
                            orderBlank.getDepartment().getId().equals(entity.getDepartmentTo().getId())) //(при условии что ProductionOrderDocument.incomingDate & ProductionOrderBlank.dateStart/ProductionOrderBlank.dateEnd)
                    .filter(orderBlank -> DateUtils.isBeforeOrEqual(orderBlank.getDateStart(), entity.getDateIncoming())
                            && DateUtils.isAfterOrEqual(orderBlank.getDateEnd(), entity.getDateIncoming()))
                    .sorted(Comparator.comparing(ProductionOrderBlank::getDateStart))
                    .collect(Collectors.toList());
            // When no blank matches, the id is left null and the document still replicates.
            if (!determinedOrderBlanks.isEmpty()) {
                entity.setOrderBlankId(determinedOrderBlanks.get(determinedOrderBlanks.size() - 1).getId());
            }
        }
    }

}
