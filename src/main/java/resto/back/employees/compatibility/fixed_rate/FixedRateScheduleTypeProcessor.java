/*
 * Adapts schedule types to the chain's replication in both directions. On export from the chain, a
 * type with a FIXED tariff or disabled penalties is marked deleted on the entity itself. Then,
 * unless the export is a repeat, every schedule item of the target department that uses the type
 * has its revision bumped inside a transaction, and a repeat replication is requested. On import
 * to the chain, beforeEntitySavingOrUpdating always switches penalties on and sets PER_HOUR
 * whenever a tariff is present. The EntityManager given to the constructor serves both the
 * transaction and the item lookup.
 */
package resto.back.employees.compatibility.fixed_rate;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleTariffType;
import resto.back.employees.ScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик для типов графика. Нужен для совместимости с рмс, которые не имеют механизма фиксированной ставки.
 * <p>
 * При импорте на chain флаг штрафов у типа графика всегда выставляется.
 * <p>
 * При экспорте типы графика с фиксированной ставкой или выключенными штрафами передаются как удалённые,
 * а ревизия всех расписаний, выставленных по этому графику, увеличивается.
 */
public class FixedRateScheduleTypeProcessor extends AbstractDataProcessor<ScheduleType> {

    private static final String CHANGE_ID = "FixedRateScheduleTypeProcessor";
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private EntityManager em;

    public FixedRateScheduleTypeProcessor(EntityManager entityManager) {
        super(ScheduleType.class);
        this.em = entityManager;
    }

    /**
     * Если тип ставки фиксированный или штрафы выключены, то помечаем тип графика как удалённый перед экспортом на кассу.
     * Так же увеличиваем ревизию связанных расписаний этого подразделения, если они есть.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ScheduleType scheduleType,
                                                          ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (scheduleType.getTariffType() == ScheduleTariffType.FIXED
                    || !scheduleType.isPenaltyEnabled()) {
                // setDeleted changes the exported entity itself instead of returning
                // REPLICATE_AS_DELETED, which is why the method still returns REPLICATE at the
                // end.
                scheduleType.setDeleted(true);
            }

            // Skipping here also stops each repeated export from bumping the same items again and
            // asking for yet another repeat.
            if (replicationContext.isDataExportRepeated()) {
                // При повторной выгрузке ревизии расписаний не трогаем
                return EntityReplicationAction.REPLICATE;
            }

            em.runTransacted(() -> {
                final DepartmentEntity department = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();
                // Loads every EmployeeScheduleItem and filters them in memory by department and
                // schedule type id; ids are compared, not the type objects. Sets.newHashSet copies
                // the lazy filtered view once, so the loop, isEmpty and size all see the same
                // elements.
                Collection<EmployeeScheduleItem> scheduleItems = Sets.newHashSet(
                        Collections2.filter(em.getAll(EmployeeScheduleItem.class),
                                scheduleItem -> Objects.equals(scheduleItem.getDepartment(), department) &&
                                        Objects.equals(scheduleItem.getScheduleType().getId(), scheduleType.getId()))
                );
                for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                    scheduleItem.bumpRevision(); // Увеличиваем ревизию для репликации на кассу
                }

                // Repeat replication is requested only when at least one item was bumped, so a
                // type that no schedule uses causes no extra pass.
                if (!scheduleItems.isEmpty()) {
                    LOG.info(String.format("Revisions was updated for %d EmployeeScheduleItems by department=%s and scheduleType=%s.", scheduleItems.size(), department, scheduleType));
                    LOG.info("Schedule repeat replication for this items.");
                    replicationContext.setRepeatReplication(true);
                }
            });
        }
        // Даже если графика быть не должно, его нужно отреплицировать как удалённый.
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Если при импорте на chain у типа графика указан тариф, то считаем что тип ставки почасовой.
     * Штрафы при импорте всегда включаются.
     */
    @Override
    public void beforeEntitySavingOrUpdating(@NotNull ScheduleType scheduleType, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // A type without a tariff keeps the tariff type it arrived with, while penalties are
            // switched on in either case.
            if (scheduleType.getTariff() != null) {
                scheduleType.setTariffType(ScheduleTariffType.PER_HOUR);
            }
            scheduleType.setPenaltyEnabled(true);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
