/*
 * Rewrites incentive programs arriving from a chain node when the running edition is a chain
 * edition; otherwise they pass as they are. Monthly revenue calculation is cleared, informational,
 * nested or monthly-revenue programs are marked deleted and inactive, and an empty comment takes
 * the program name. The entity always replicates, so removed programs travel in their deleted
 * state.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.customization.EditionManager;
import resto.incentive.IncentiveProgram;
import resto.incentive.RevenueCalculationType;
import resto.replication.ReplicationContext;

/**
 * При репликации с сетевого узла в сетевой редакции сбрасывает ежемесячный расчёт выручки,
 * удаляет информационные, вложенные и ежемесячные программы и заполняет пустой комментарий названием.
 */
public class IncentiveProgram3CompatibilityProcessor extends AbstractDataProcessor<IncentiveProgram> {

	public static final String CHANGE_ID = "IncentiveProgram3CompatibilityProcessor";

	public IncentiveProgram3CompatibilityProcessor() {
		super(IncentiveProgram.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
		if (!EditionManager.getInstance().current().isChain() || !replicationContext.getSourceTargetPair().getSource().isChainNode()) {
			return EntityReplicationAction.REPLICATE;
		} else {

			if (program.getRevenueCalculationType() == RevenueCalculationType.MONTH) {
				program.setRevenueCalculationType(null);
				program.setRevenueKpiType(null);
			}

			// A program with a main program counts as nested. It is detached and marked deleted
			// rather than filtered out, since the method still returns REPLICATE.
			if (program.isInformational() || program.getMainProgram() != null || program.isRevenueMonthly()) {
				program.setRevenueCalculationType(null);
				program.setRevenueKpiType(null);
				program.setMainProgram(null);
				program.setDeleted(true);
				program.setActive(false);
			}

			// пустой комментарий заполняется названием программы
			if (!StringUtils.hasText(program.getComment())) {
				program.setComment(program.getName());
			}
		}
		return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return CHANGE_ID;
	}
}
