/*
 * Imports payment strategies as ordinary table rows. Records whose end date falls outside the
 * current period are dropped. Each accepted save or delete is mirrored into the payment table
 * before the entity itself is saved or deleted. The entity manager and payment table are injected
 * once and shared by all calls.
 */
package resto.replication.importer;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * PaymentStrategy импортируется не как постоянные данные, а так как это обычные табличные данные.
 */
public class PaymentStrategyProcessor extends AbstractDataProcessor<PaymentStrategy> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;
    private final PaymentTable paymentTable;


    protected PaymentStrategyProcessor(EntityManager em, PaymentTable paymentTable) {
        super(PaymentStrategy.class);
        this.em = em;
        this.paymentTable = paymentTable;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentStrategy paymentStrategy, ReplicationContext replicationContext) {
        Date dateTo = paymentStrategy.getDateTo();
        IntervalCriteria<Date> currentPeriod = em.getCurrentPeriod(true);
        // A null end date means the record is never skipped. A non-null one must lie inside the
        // period returned by the entity manager, so a strategy that ends before the current period
        // starts is logged and not replicated.
        if (dateTo != null && !IntervalCriteria.contains(currentPeriod, dateTo)) {
            LOG.warn.format("Skip import out-of-period record %s for employee %s", paymentStrategy, paymentStrategy.getEmployee());
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {
        // The table row is written from the same entity that is about to be saved, keeping the
        // table and the entity in step.
        paymentTable.insertOrUpdateItem(entity, true);
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull PaymentStrategy entity, ReplicationContext replicationContext) {
        paymentTable.deleteItem(entity.getId(), true);
        return true;
    }
}
