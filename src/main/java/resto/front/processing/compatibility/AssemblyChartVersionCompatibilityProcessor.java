/*
 * Decides whether a chart is new by looking up the incoming chart's id through the injected
 * EntityManager; a chart already stored keeps the version it carries, and every chart is
 * replicated.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * <p>
 * При импорте на chain новым сборочным картам, которых ещё нет в базе, проставляется
 * версия совместимости {@link AssemblyChartVersionCompatibility#V_5_0}.
 * </p>
 */
public class AssemblyChartVersionCompatibilityProcessor extends AbstractDataProcessor<AssemblyChart> {


    /**
     * Set through the constructor and used only to check whether a chart with the incoming id
     * already exists.
     */
    private EntityManager em;

    protected AssemblyChartVersionCompatibilityProcessor(EntityManager em) {
        super(AssemblyChart.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AssemblyChart fromRms, ReplicationContext replicationContext) {
        // The lookup runs on every call, including directions other than chain import, where its
        // result is not used.
        AssemblyChart toSave = em.get(AssemblyChart.class, fromRms.getId());
        if (isImportingOnChain(replicationContext) && toSave == null) {
            fromRms.setVersionCompatibility(AssemblyChartVersionCompatibility.V_5_0);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AssemblyChartVersionCompatibilityProcessor";
    }
}
