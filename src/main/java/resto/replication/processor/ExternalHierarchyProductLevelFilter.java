/*
 * Blocks every external hierarchy from replication: isReplicatable answers false for any incoming
 * instance, whatever the context.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.api.ExternalHierarchy;

/**
 * Не реплицирует внешние иерархии.
 */
public class ExternalHierarchyProductLevelFilter extends AbstractDataProcessor<ExternalHierarchy> {
	public ExternalHierarchyProductLevelFilter() {
		super(ExternalHierarchy.class);
	}

	@Override
	public boolean isReplicatable(@NotNull ExternalHierarchy incomingHierarchy) {
		return false;
	}

	@Override
	public String getChangeId() {
		// The change id is an inline literal, unlike the CHANGESET_ID constants of the sibling
		// processors.
		return "ExternalHierarchyProductLevelIdCompatibilityProcessor";
	}
}
