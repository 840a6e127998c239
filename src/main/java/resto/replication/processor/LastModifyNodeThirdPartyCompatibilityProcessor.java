/*
 * Clears lastModifyNode on every cached entity whose class is, or extends, one of the classes in
 * CLASSES, and always replicates. Matching entities are counted per simple class name in a
 * LoggingMultiMap. The map is kept in the replication context under this processor, so the first
 * MAX_SPAM_COUNT entities of each class are logged at debug and the rest at trace.
 */
package resto.replication.processor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.IncentivePayment;
import resto.back.employees.ScheduleType;
import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.db.CachedEntity;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.replication.ReplicationContext;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Сбрасывает lastModifyNode для сущностей, которые сохраняют сторонние сервисы
 */
public class LastModifyNodeThirdPartyCompatibilityProcessor extends AbstractDataProcessor<CachedEntity> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final int MAX_SPAM_COUNT = 20;

    /**
     * The LinkedHashSet keeps the listing order, so the classes named in the log message follow
     * it; the wrapper makes the set read-only.
     */
    public static final Set<Class<? extends CachedEntity>> CLASSES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            OlapReportSetting.class,
            BudgetPlanItem.class,
            ScheduleType.class,
            EmployeeScheduleItem.class,
            IncentiveProgram.class,
            IncentivePayment.class,
            SessionRevenueEntry.class
    )));

    public LastModifyNodeThirdPartyCompatibilityProcessor() {
        super(CachedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Every entry is checked, so an entity can match several classes and all of them are
        // logged.
        Collection<Class<? extends CachedEntity>> classes = CLASSES.stream().filter(c -> c.isAssignableFrom(entity.getClass())).collect(Collectors.toList());

        if (!classes.isEmpty()) {
            @SuppressWarnings("unchecked")
            LoggingMultiMap<String, CachedEntity> loggingMultiMap = replicationContext.getContextLocal(this, ctx -> new LoggingMultiMap());

            int count = loggingMultiMap.put(entity.getClass().getSimpleName(), entity);

            // The count comes from put, so with a limit of 20 the 21st entity of a class drops to
            // trace.
            RestoLoggerForLevel loggerForLevel = count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace;

            loggerForLevel.format("%s[%s] is instance of %s, resetting lastModifyNode %s to null (only %d shown). Entity: %s", entity.getClass().getSimpleName(), entity.getId(), classes, entity.getLastModifyNode(), MAX_SPAM_COUNT, entity);

            // Cleared only after the log line, so the message still shows the previous node.
            entity.setLastModifyNode(null);
        }

        return EntityReplicationAction.REPLICATE;
    }

}
