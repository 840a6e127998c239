/*
 * Runs a sequence of upgrade scripts for one named step and stops at the first one that fails. For
 * each script, runScripts checks that the runtime is still working and sets a fresh request token
 * for logging. It then asks the subclass, through runWithContextCreation, for a context and hands
 * the script to run. Around each script it reads the transaction log position before and after, to
 * report how much log the script wrote. The script is bound to the context only while it runs.
 * createContext gives subclasses one shared way to build the context from a connection.
 */
package resto.db.upgrade;

import com.google.common.collect.Iterables;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.ResultProcessor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.TransactionLogPosition;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;
import resto.utils.FileUtil;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public abstract class UpgradeScriptRunner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String stepDescription;

    UpgradeScriptRunner(@NotNull String stepDescription) {
        this.stepDescription = stepDescription;
    }

    @NotNull
    public String getStepDescription() {
        return stepDescription;
    }

    public abstract void run(UpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception;

    public abstract void runWithContextCreation(final ResultProcessor<UpgradeScriptContext> processor) throws Exception;

    @SuppressWarnings({"OverlyLongMethod", "OverlyBroadCatchBlock"})
    public void runScripts(Iterable<? extends UpgradeScript> scripts) {
        // An empty iterable only logs a note and returns, without the step banner or the
        // completion count.
        if (Iterables.isEmpty(scripts)) {
            LOG.info.format("No scripts to run found for step '%s'", stepDescription);
            return;
        }

        LOG.info.format("Upgrading database: step '%s'", stepDescription);
        for (UpgradeScript script : scripts) {
            // Checked before each script, so a runtime that stops working halts the step between
            // scripts.
            RestoServiceLocator.get(RuntimeManager.class).assertWorking();

            long nanoTime = System.nanoTime();
            // A one-element array lets the lambda pass the log size out; it stays 0 if the lambda
            // never reaches its finally, and becomes -1 when the size cannot be measured.
            final long[] logWritten = new long[1];
            final String oldRequestToken = MdcUtils.getRequestToken();
            try {
                MdcUtils.putRequestToken();
                LOG.info.format("Running step '%s' for upgrade script '%s'", stepDescription, script.getId());
                runWithContextCreation(context -> {
                    TransactionLogPosition start;
                    try {
                        final Connection conn = context.getConnection();
                        // Transaction log position before the script runs, used to measure the log written
                        start = DBUtil.callInAutoCommitMode(conn, () -> TransactionLogPosition.newInserted(conn));
                    } catch (Exception e) {
                        LOG.warn.stacktrace(RestoException.wrap(e).format("Cannot determine transaction log position"));
                        start = TransactionLogPosition.newUnknown();
                    }
                    try {
                        script.setContext(context);
                        run(script, context);
                    } catch (Exception e) {
                        throw RestoException.rethrow(e);
                    } finally {
                        // Computed in finally, so the failure message also reports the log
                        // written.
                        logWritten[0] = fetchLogDifference(context, start);
                        // The context is detached from the script even when the script throws.
                        script.setContext(null);
                    }
                });
                LOG.info.format("Completed step '%s' for upgrade script '%s' (elapsed time: %s, log written: %s MiB)",
                        stepDescription,
                        script.getId(),
                        LoggingUtils.formatElapsedString(nanoTime),
                        FileUtil.formatSizeAsMegabytes2(logWritten[0])
                );
            } catch (Exception e) {
                String elapsedString = LoggingUtils.formatElapsedString(nanoTime);
                LOG.warn.format("Failed step '%s' in %s for upgrade script '%s', see stacktrace below", stepDescription, elapsedString, script.getId());
                // The wrapped exception ends the loop, so the scripts that follow in this step are
                // not run.
                throw RestoException.wrap(e).format(
                        "Upgrade script '%s' failed at step '%s' (elapsed time: %s, log written: %s MiB)",
                        script.getId(), stepDescription, elapsedString, FileUtil.formatSizeAsMegabytes2(logWritten[0])
                );
            } finally {
                // The caller's previous request token is put back whether the script succeeded or
                // failed.
                MdcUtils.putRequestToken(oldRequestToken, false);
            }
        }
        // Iterables.size walks the scripts again to count them.
        LOG.info.format("Upgrading database: step '%s' successfully executed %d scripts", stepDescription, Iterables.size(scripts));

    }

    protected static UpgradeScriptContext createContext(Connection connection) {
        final SQLServerConnectionProperties props = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        // The database name is derived by the configured vendor from the user connection URL.
        final String databaseName = props.getDbVendor().getDbName(props.getUserConnectionUrl());
        final String edition = EditionManager.getInstance().getEdition();
        final LocaleAccessor localeAccessor =
                RestoServiceLocator.get(RestoMessageSourceAccessor.class).getDefaultLocaleAccessor();
        return new UpgradeScriptContext(connection, databaseName, edition, localeAccessor);
    }

    /**
     * Returns the log size written between start and now, or -1 if a RuntimeException occurs; end
     * is still null in the warning when reading the end position failed.
     */
    private long fetchLogDifference(@NotNull UpgradeScriptContext context, @NotNull TransactionLogPosition start) {
        TransactionLogPosition end = null;
        try {
            end = TransactionLogPosition.newInserted(context.getConnection());
            return end.calcDifference(context.getConnection(), start);
        } catch (RuntimeException e) {
            LOG.warn.stacktrace(RestoException.wrap(e)
                    .format("Cannot determine transaction log written size (%s - %s)", end, start));
            return -1;
        }
    }
}
