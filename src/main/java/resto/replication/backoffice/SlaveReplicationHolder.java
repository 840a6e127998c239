/*
 * Runs a replication of this node in the given modes the way the schedule runs it, for a request
 * that the chain pushes to the node. The run uses the localized name of the scheduled replication
 * and no retries; the replicator itself rejects a run that overlaps another one.
 */
package resto.replication.backoffice;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.DataReplicator;
import resto.replication.ReplicationExecutionSettings;
import resto.replication.ReplicationMode;

/**
 * Запуск репликации узла так же, как по расписанию.
 */
public final class SlaveReplicationHolder {

    private SlaveReplicationHolder() {
    }

    @NotNull
    public static BackRegistrationResult doReplicationAsPredefined(@NotNull DataReplicator dataReplicator,
                                                                   @NotNull Set<ReplicationMode> modes) {
        ReplicationExecutionSettings settings =
                new ReplicationExecutionSettings(LocalizationUtil.getMessage(RestoServerErrors.EVENT_REPLICATION_NAME));
        return dataReplicator.replicate(settings, modes);
    }
}
