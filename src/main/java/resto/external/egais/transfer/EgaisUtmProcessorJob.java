/*
 * Scheduled job that decides which departments' UTM connections get an exchange run and keeps one
 * connection's failure from stopping the others. execute returns at once while the runtime is not
 * started, or when the whitelist exists but is empty. Otherwise it picks departments by server
 * role and hands each to executeForDepartment. That method checks each connection's URL, whitelist
 * entry and licence, runs an EgaisUtmProcessor, and reports success or failure to
 * RepeatExceptionHolder so repeated network errors are logged without a stack trace.
 */
package resto.external.egais.transfer;

import java.io.IOException;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.external.egais.service.EgaisLicensingHelper;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.Util;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

/**
 * Runs the exchange with EGAIS UTM for the departments' connection settings.
 * <p>
 * In Chain every department whose connections are not RMS-managed is processed.
 * In RMS only the RMS department is processed, and only if its connections are RMS-managed.
 * <p>
 * RMS-managed connections must not be processed in Chain.
 */
public class EgaisUtmProcessorJob extends TrackedScheduledJob {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    protected EgaisUtmProcessorJob(@NotNull BackgroundTaskTracker backgroundTaskTracker) {
        super(backgroundTaskTracker);
    }

    @Override
    public void execute() {
        // A null whitelist means no restriction. An empty set means nothing is enabled, so the job
        // does nothing.
        final Set<String> egaisDepartmentsWhitelist = RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeEnabled();
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted() ||
                (egaisDepartmentsWhitelist != null && egaisDepartmentsWhitelist.isEmpty())) {
            return;
        }
        if (ServerInstance.isChain()) {  // This job is started both for Chain and RMS.
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final Iterable<Department> allDepartments = entityManager.getAll(Department.class);
            for (Department department : allDepartments) {
                // Chain skips departments with no settings and those whose connections are
                // RMS-managed.
                if (department.getEgaisConnectionsSettings() == null ||
                        department.getEgaisConnectionsSettings().isRmsManagedConnection()) {
                    continue;
                }
                executeForDepartment(department);
            }
        } else { // server is RMS
            // On RMS only the local department is considered. The cast requires getRmsDepartment
            // to return a Department.
            final Department department = (Department) ServerInstance.getCurrent().getRmsDepartment();
            if (department.getEgaisConnectionsSettings() != null &&
                    department.getEgaisConnectionsSettings().isRmsManagedConnection()) {
                executeForDepartment(department);
            }
        }
    }

    /**
     * Runs the UTM exchange for each configured and enabled connection of the department.
     *
     * @param department non null obj.
     */
    private static void executeForDepartment(@NotNull Department department) {
        // Throws with the department in the message if settings are missing. execute already
        // filters these out, so this guards other callers.
        final EgaisConnectionsSettings connectionsSettings = Util.requireNonNull(department.getEgaisConnectionsSettings(),
                String.format("Department %s egaisConnectionsSettings is null", department));
        // Enforces that RMS-managed connections never run in Chain. The exception is thrown
        // outside the per-connection try, so it leaves the method.
        if (connectionsSettings.isRmsManagedConnection() && ServerInstance.isChain()) {
            throw RestoException.format("UTM connections %s must be run only in %s",
                    connectionsSettings, ServerInstance.isChain() ? "Rms" : "Chain");
        }
        final Set<String> egaisDepartmentsWhitelist = RestoServiceLocator.get(RestoProperties.class).getEgaisExchangeEnabled();
        for (EgaisConnectionSettings egaisConnectionSettings : connectionsSettings.getConnections()) {
            try {
                // A connection with a null or blank URL is skipped before the whitelist is
                // checked, so it never reaches the licence check.
                if (!StringUtils.hasText(egaisConnectionSettings.getUrl())) {
                    LOG.warn.format("Connection is not configured: %s", egaisConnectionSettings);
                    continue;
                }

                // The whitelist is matched on FsRarId. For example, a whitelist of {"X"} and a
                // connection whose FsRarId is "Y" only logs a warning, and no exchange runs.
                if (egaisDepartmentsWhitelist != null && !egaisDepartmentsWhitelist.contains(egaisConnectionSettings.getFsRarId())) {
                    LOG.warn.format("Connection is not enabled: %s", egaisConnectionSettings);
                } else {
                    // The licence is checked per connection. If it throws, the catch below logs it
                    // like any other failure and moves on to the next connection.
                    EgaisLicensingHelper.assertEgaisIsLicensed();
                    final EgaisUtmProcessor jobProcessor = new EgaisUtmProcessor(department, egaisConnectionSettings);
                    jobProcessor.execute();
                    // Success is reported under the same connection key that the catch block
                    // passes to isOccurredAgain.
                    RepeatExceptionHolder.INSTANCE.completed(egaisConnectionSettings);
                }
            } catch (Exception e) {
                final String errorMessage = String.format("Failed to exchange with utm %s: %s", egaisConnectionSettings, e.getMessage());
                // If the holder reports a repeat of an IOException or WebApplicationException for
                // this connection, only the message is logged with a "(repeated)" suffix.
                // Otherwise the full exception is logged.
                if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(egaisConnectionSettings, e, IOException.class, WebApplicationException.class)) {
                    LOG.warn(errorMessage + " (repeated)");
                } else {
                    LOG.warn(errorMessage, e);
                }
            }
        }
    }
}
