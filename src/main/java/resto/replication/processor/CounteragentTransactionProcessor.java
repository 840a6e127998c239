/*
 * Limits replication of counteragent transactions to those tied to neither a schedule item nor an
 * attendance entry, with an in-memory test for single objects and a Hibernate criterion for
 * database queries.
 */
package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.CounteragentTransaction;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ReplicationContext;

public class CounteragentTransactionProcessor extends AbstractDataProcessor<CounteragentTransaction> {

    public CounteragentTransactionProcessor() {
        super(CounteragentTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CounteragentTransaction o) {
        // Matches the criterion: no schedule item, no attendance entry, and not a
        // TARIFF_PERCENT transaction.
        return (o.getScheduleItem() == null && o.getAttendanceEntry() == null && o.getType() != TransactionType.TARIFF_PERCENT);
    }

    @Override
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        // транзакции без привязки к сменам и посещениям, кроме процента за смену
         return HibernateUtil.and(
                CounteragentTransaction.SCHEDULE_ITEM_ID.isNull(),
                CounteragentTransaction.ATTENDANCE_ENTRY_ID.isNull(),
                CounteragentTransaction.TYPE.isNotEqualTo(TransactionType.TARIFF_PERCENT));
    }

}
