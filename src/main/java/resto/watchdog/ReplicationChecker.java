/*
 * Reports replication health as a watchdog CheckResult for a server that replicates as a non-chain
 * RMS. performCheck first stores the current period length into the RMS department when it has
 * changed. It then asks ReplicationMonitor whether the node is registered and how old the last
 * incoming and outgoing replications are, and compares those ages in hours against a configured
 * limit. Every monitor-path warning gets an extra note when replication is not effectively
 * enabled. Database failures during the check are logged and reported as success, not as a
 * problem.
 */
package resto.watchdog;

import java.sql.SQLException;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.ReplicationMonitor;
import resto.replication.RmsHasNoDepartmentException;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Проверка реплики, запущена ли репликация и нет ли проблем с ней.
 */
public class ReplicationChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Hour limit from the monitoring settings. Only an age strictly greater than this value
     * produces a warning.
     */
    private final int hoursToWarnAboutMissedReplicationAfter;
    /**
     * This flag only changes the message text: when false, each monitor-path warning gets the
     * replication-disabled note appended. It never skips the check.
     */
    private final boolean isReplicationEnabled;

    public ReplicationChecker(@NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
        this.isReplicationEnabled = restoProperties.isEffectivelyEnableReplication();
        this.hoursToWarnAboutMissedReplicationAfter = restoProperties.getMonitoringReplicationTimeError();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    /**
     * Builds a checker from explicit values instead of RestoProperties. canRunWhileStarting is
     * left as the base class sets it.
     */
    public ReplicationChecker(boolean isReplicationEnabled, int hoursToWarnAboutMissedReplicationAfter) {
        this.isReplicationEnabled = isReplicationEnabled;
        this.hoursToWarnAboutMissedReplicationAfter = hoursToWarnAboutMissedReplicationAfter;
    }

    @Override
    public CheckResult performCheck() {
        // Chain editions, and servers that are not replicating as RMS, are never checked and
        // always get SUCCESS.
        if (!EditionManager.getInstance().current().isChain() && ServerInstance.getCurrent().isReplicatingRMS()) {
            try {
                // This runs before the monitor check, so the stored period length is refreshed
                // even when the check then warns.
                savePeriodLengthIfNeeded();
                return performCheckForRms();
            } catch (RmsHasNoDepartmentException e) {
                LOG.warn.format(e, "RMS is not initialized");
                return new CheckResult(ProblemSeverity.WARNING,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED));
            } catch (RuntimeException e) {
                // An unreachable database is not treated as a replication problem. Any runtime
                // exception with an SQLException anywhere in its cause chain is logged and turned
                // into SUCCESS; all other runtime exceptions propagate to the caller.
                if (RestoException.hasCauseOfType(e, SQLException.class)) {
                    LOG.warn.format(e, "Cannot connect to database to check replication status");
                    return CheckResult.SUCCESS;
                } else {
                    throw e;
                }
            }
        }

        return CheckResult.SUCCESS;
    }

    /**
     * Computes the current period length and writes it to the RMS department inside a transaction.
     * The write happens only when the saved value is null or differs, so repeated checks do not
     * write when nothing has changed.
     */
    private static void savePeriodLengthIfNeeded() {
        AsyncEntityManagerUtil asyncEntityManagerUtil = RestoServiceLocator.get(AsyncEntityManagerUtil.class);
        Integer periodLength = asyncEntityManagerUtil.definePeriodLength();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DepartmentEntity department = em.getSingleton(ServerInstance.class).getRmsDepartment();
        Integer savedPeriodLength = department.getPeriodLength();
        if (savedPeriodLength == null || !periodLength.equals(savedPeriodLength)) {
            em.runTransacted(() -> department.setPeriodLength(periodLength));
        }
    }

    private CheckResult performCheckForRms() {
        final ReplicationMonitor replicationMonitor = RestoServiceLocator.get(ReplicationMonitor.class);
        if (replicationMonitor.isRegistered()) {
            // A missing date is treated as now, which gives 0 hours, so a node with no recorded
            // incoming replication is not warned about here.
            LocalDateTime lastIncoming = replicationMonitor.getLastIncomingReplicationDate() == null
                ? LocalDateTime.now()
                : DateUtils.toLocalDateTime(replicationMonitor.getLastIncomingReplicationDate());
            final int hoursToLastIncomingReplication = DateUtils.getHoursBetween(lastIncoming, LocalDateTime.now());
            // Example: with a limit of 24 and the last incoming replication 30 hours ago, 30 > 24
            // gives a warning quoting 30; exactly 24 hours passes. Incoming is checked first, so
            // at most one warning is returned even when both directions are late.
            if (hoursToLastIncomingReplication > hoursToWarnAboutMissedReplicationAfter) {
                return new CheckResult(
                    ProblemSeverity.WARNING, buildMessageWithReplicationStatus(
                    RestoServerResources.WATCHDOG_REPLICATION_INCOMING_MISSING_WARNING,
                    hoursToLastIncomingReplication
                ));
            }
            LocalDateTime lastOutgoing = replicationMonitor.getLastOutgoingReplicationDate() == null
                ? LocalDateTime.now()
                : DateUtils.toLocalDateTime(replicationMonitor.getLastOutgoingReplicationDate());
            final int hoursToLastOutgoingReplication = DateUtils.getHoursBetween(lastOutgoing, LocalDateTime.now());
            if (hoursToLastOutgoingReplication > hoursToWarnAboutMissedReplicationAfter) {
                return new CheckResult(ProblemSeverity.WARNING,
                    buildMessageWithReplicationStatus(
                        RestoServerResources.WATCHDOG_REPLICATION_OUTGOING_MISSING_WARNING,
                        hoursToLastOutgoingReplication));
            }

            return CheckResult.SUCCESS;
        } else {
            return new CheckResult(ProblemSeverity.WARNING,
                buildMessageWithReplicationStatus(RestoServerResources.WATCHDOG_REPLICATION_RMS_IS_NOT_REGISTERED, null));
        }
    }

    /**
     * A null param selects the message without an argument, as used for the not-registered
     * warning.
     */
    private String buildMessageWithReplicationStatus(@NotNull LocalizedMessages key,
                                                     @Nullable Integer param) {
        String watchDogMessage = param == null
            ? LocalizationUtil.getMessage(key)
            : LocalizationUtil.getMessage(key, param);

        return isReplicationEnabled
            ? watchDogMessage
            : String.format("%s %s", watchDogMessage, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_REPLICATION_DISABLED));
    }
}
