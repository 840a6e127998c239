/*
 * Persisted record of replication progress. It holds the last revision delivered for each
 * source/target pair and, for each call-center department of a target node, the last revision and
 * a disabled flag of each dependent department. processResult runs after a pipeline run and does
 * nothing for failed events. On success it stores the pair revision, records the dependent
 * revisions carried by the ReplicationContext, and removes the source department from the urgent
 * list in ReplicationStateSettings when the target is a chain node. Every mutation sits between
 * updating() and update().
 */
package resto.replication;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class ReplicationState extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Kept in insertion order. A pair that was never recorded reads as revision -1 through
     * getLastRevision.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<SourceTargetPair, Integer> lastRevisions = new LinkedHashMap<>();

    /**
     * Ревизии дополнительных служб. Ключ - callCenterDepartmentId целевого узла, т.е. ServerNode.getRmsDepartment().
     **/
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Map<Guid, RevisionEntry>>
            lastAdditionalDepsRevisions = new LinkedHashMap<>();

    protected ReplicationState() {

    }

    public ReplicationState(Guid id) {
        super(id);
    }

    /**
     * Фиксируем результат работы пайплайна репликации (может быть успешным или неуспешным)
     * @param event событие репликации
     * */
    @Deprecated
    public void processResult(ReplicationEvent event) {
        if (ReplicationState.LOG.isTraceEnabled()) {
            ReplicationState.LOG.trace("processing event: " + event);
        }
        // Unlike the overload that takes a context, this one never records dependent department
        // revisions.
        if(event.isSuccess()) {
            setLastRevision(event.getSourceTargetPair(), event.getRevisionTo());
            updateDepartmentsToReplicateNow(event);
        }
    }

    public void processResult(ReplicationEvent event, ReplicationContext replicationContext) {
        if (ReplicationState.LOG.isTraceEnabled()) {
            ReplicationState.LOG.trace("processing event: " + event);
        }
        // The pair revision is stored first, then the dependent revisions from the context, then
        // the urgent list is updated through the separately persisted settings entity.
        if(event.isSuccess()) {
            setLastRevision(event.getSourceTargetPair(), event.getRevisionTo());
            setLastRevisionNumbersForSlaves(event, replicationContext);
            updateDepartmentsToReplicateNow(event);
        }
    }

    /**
     * После успешной репликации на узел сети убираем точку-источник из списка точек для срочной репликации.
     * @param successfulEvent Успешное событие
     * */
    private void updateDepartmentsToReplicateNow(ReplicationEvent successfulEvent) {
        // Only chain-node targets clear the urgent request, so a department replicated to other
        // kinds of node stays queued. A null target is skipped.
        if(successfulEvent.getTarget() != null && successfulEvent.getTarget().isChainNode()) {
            // The settings entity is fetched or created through ReplicationDao from the service
            // locator, so this step depends on that DAO being available.
            ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            ReplicationStateSettings settings = replicationDao.getOrCreateStateSettings();
            settings.removeDepartmentsToReplicateNow(successfulEvent.getSource().getRmsDepartmentStrict());
        }
    }

    public int getLastRevision(SourceTargetPair sourceTargetPair) {
        Integer revision = lastRevisions.get(sourceTargetPair);
        // -1 stands for a pair with no recorded revision.
        return revision != null ? revision : -1;
    }

    public Map<SourceTargetPair, Integer> getLastRevisions() {
        // The returned map is a read-only view, so changes must go through setLastRevision to be
        // bracketed by updating() and update().
        return Collections.unmodifiableMap(lastRevisions);
    }

    @Nullable
    public Map<Guid, Integer> getDepartmentRevisionMap(Guid callCenterDepartmentId, boolean includeDisabled) {
        Map<Guid, RevisionEntry> revisionEntryMap = lastAdditionalDepsRevisions.get(callCenterDepartmentId);

        // Null, not an empty map, means nothing was ever recorded for this call-center department.
        if (revisionEntryMap == null) {
            return null;
        }

        // Disabled entries are dropped unless includeDisabled is true. For example, A at r5
        // enabled and B at r7 disabled give {A=5}, or {A=5, B=7} with includeDisabled.
        Map<Guid, Integer> revisionMap =
                revisionEntryMap.entrySet().stream().filter(e -> includeDisabled || !e.getValue().isDisabled())
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getRevision()));

        return Collections.unmodifiableMap(revisionMap);
    }

    @Nullable
    public RevisionEntry getLastRevisionForSlaveDepartment(Guid callCenterDepartmentId, Guid dependentDepartmentId) {
        Map<Guid, RevisionEntry> additionalDepartmentRevisions =
                lastAdditionalDepsRevisions.get(callCenterDepartmentId);
        // Returns null when either the call-center department or the dependent department has no
        // entry.
        return additionalDepartmentRevisions == null ? null : additionalDepartmentRevisions.get(dependentDepartmentId);
    }

    /**
     * Фиксируем последние ревизии дополнительных служб, связанных с целевой точкой
     *
     * @param event событие репликации
     */
    private void setLastRevisionNumbersForSlaves(ReplicationEvent event, ReplicationContext replicationContext) {
        ServerNode targetNode = event.getSourceTargetPair().getTarget();
        // Push broker targets, chain-node targets and contexts without additional revisions record
        // nothing, and in those cases updating() is never called.
        if (targetNode.isPushReplicationBrokerNode()) {
            return;
        }
        if (targetNode.isChainNode()) {
            return;
        }
        if (replicationContext.getAdditionalDepartmentsRevisions() == null) {
            return;
        }

        // The target's RMS department id becomes the outer key, the same key that
        // getDepartmentRevisionMap and getLastRevisionForSlaveDepartment look up.
        Guid callCenterDepartmentId = targetNode.getRmsDepartment().getId();

        updating();

        Map<Guid, RevisionEntry> lastRevisions =
                lastAdditionalDepsRevisions.computeIfAbsent(callCenterDepartmentId, k -> new HashMap<>());

        replicationContext.getAdditionalDepartmentsRevisions().entrySet().stream().forEach(e -> {
            Guid dependentDepartmentId = e.getKey();
            Integer newRevision = e.getValue();
            // Existing entries are changed in place and keep their disabled flag, while new ones
            // start enabled. Revisions are overwritten even when the new one is lower.
            RevisionEntry revisionEntry = lastRevisions.get(dependentDepartmentId);
            if (revisionEntry == null) {
                revisionEntry = new RevisionEntry(newRevision, false);
                lastRevisions.put(dependentDepartmentId, revisionEntry);
            } else {
                revisionEntry.setRevision(newRevision);
            }
        });

        update();
    }

    public void setLastRevisionForSlaveDepartment(Guid ccDepId, Guid depId, RevisionEntry revisionEntry) {
        updating();
        // Any existing entry for depId is replaced whole, including its disabled flag.
        lastAdditionalDepsRevisions.computeIfAbsent(ccDepId, k -> new HashMap<>()).put(depId, revisionEntry);
        update();
    }

    public void setLastRevision(SourceTargetPair sourceTargetPair, int revision) {
        updating();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("put r%s for %s", revision, sourceTargetPair));
        }
        // The new revision is always stored, and a lower value is only logged. For example, r120
        // followed by r100 logs a downgrade and leaves r100.
        Integer previousValue = lastRevisions.put(sourceTargetPair, revision);
        if (previousValue != null && previousValue > revision) {
            LOG.info(String.format("Downgrading replication revision for %s from r%s to r%s", sourceTargetPair, previousValue, revision));
        }
        update();
    }

    @DataClassEntityField
    public static class RevisionEntry {
        private int revision;
        private boolean disabled;

        protected RevisionEntry() {
            this.revision = -1;
            this.disabled = false;
        }

        public RevisionEntry(int revision, boolean disabled) {
            this.revision = revision;
            this.disabled = disabled;
        }

        public int getRevision() {
            return revision;
        }

        public void setRevision(int revision) {
            this.revision = revision;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RevisionEntry that = (RevisionEntry) o;
            return revision == that.revision && disabled == that.disabled;
        }

        @Override
        public int hashCode() {
            // Hashing by revision alone stays consistent with equals, because equal entries always
            // share a revision.
            return revision;
        }

        @Override
        public String toString() {
            return String.format("revision=%d, disabled=%s", revision, disabled);
        }
    }
}
