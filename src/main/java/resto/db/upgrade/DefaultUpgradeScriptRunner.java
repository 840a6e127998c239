/*
 * Runs one upgrade script on its own connection and transaction, and changes indexes around it as
 * directed by the @AcceleratedUpgrade annotations on the script class. runWithContextCreation
 * opens a user connection, sets the upgrade isolation level and turns autocommit off, builds the
 * context, runs the processor, commits, and then puts the connection's settings back. run calls
 * beforeScriptExecuted, which stores per-table upgrade options in the context, tunes the
 * PostgreSQL fill factor and lets the helper drop or add indexes, recording each change as
 * affected indexes. After the script succeeds, afterScriptExecuted recreates the removed indexes
 * for tables whose options ask for it. If the script fails, recorded index changes are rolled back
 * and restored, or logged for manual repair.
 */
package resto.db.upgrade;

import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.ResultProcessor;
import resto.db.datasource.RestoDataSource;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class DefaultUpgradeScriptRunner extends UpgradeScriptRunner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected DefaultUpgradeScriptRunner(String stepName) {
        super(stepName);
    }

    @Override
    public void runWithContextCreation(final ResultProcessor<UpgradeScriptContext> processor) throws Exception {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            final int oldTransactionIsolation = connection.getTransactionIsolation();
            final boolean oldAutoCommit = connection.getAutoCommit();
            try {
                // Autocommit is switched on first so the isolation change is not made inside an
                // open transaction; JDBC leaves the result of changing isolation mid-transaction
                // up to the driver.
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(restoProperties.getDbUpgradeIsolationLevel());
                connection.setAutoCommit(false);
                final UpgradeScriptContext context = createContext(connection);
                processor.process(context);
                // The processor may have turned autocommit back on, and calling commit in
                // autocommit mode makes JDBC throw, so the commit is made only while a manual
                // transaction is still open.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (Throwable e) {
                DBUtil.rollback(connection);
                throw e;
            } finally {
                // The setup is undone in the same order: autocommit on, then the old isolation,
                // then the caller's old autocommit mode.
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(oldTransactionIsolation);
                connection.setAutoCommit(oldAutoCommit);
            }
        }
    }

    @Override
    public final void run(UpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
        try {
            beforeScriptExecuted(upgradeScript, context);
            upgradeScript.runUpgradeScript();
        } catch (Exception ex) {
            // If something went wrong and some of the previously removed/added indexes cannot be restored automatically,
            // they should be processed manually.
            if (!context.getAffectedIndexes().isEmpty()) {
                final AffectedIndexes affectedIndexes = context.getAffectedIndexes();
                try {
                    Connection connection = context.getConnection();
                    // The script's partial work is discarded first, so that committing the
                    // restored indexes does not also commit half an upgrade.
                    DBUtil.rollback(connection);
                    AcceleratedUpgradesHelper.restoreIndexes(connection, affectedIndexes, upgradeScript.getId());
                    DBUtil.commit(connection);
                } catch (Exception e) {
                    // A failure here is attached to the script's exception as suppressed, so the
                    // original cause is still the one thrown.
                    ex.addSuppressed(e);
                    logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
                }
            }
            throw ex;
        }
        // Reached only when both the preparation and the script finished without throwing.
        afterScriptExecuted(upgradeScript, context);
    }

    protected void beforeScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) throws Exception {
        // Both collections are cleared so that only this script's annotations decide which options
        // apply and which index changes get undone.
        context.getAffectedIndexes().clear();
        context.getOptions().clear();
        boolean multiTransactions = false;
        final Connection connection = context.getConnection();
        final AcceleratedUpgrade[] annotations = upgradeScript.getClass().getAnnotationsByType(AcceleratedUpgrade.class);
        // Duplicate declarations fail here, before any index has been touched.
        assertNoDuplicateTables(annotations, upgradeScript);
        for (AcceleratedUpgrade annotation : annotations) {
            // Annotations marked columnsUpdater are skipped in this method and add no options or
            // index changes.
            if (!annotation.columnsUpdater()) {
                if (!DBUtil.tableExists(connection, annotation.table())) {
                    LOG.warn.format("Table name declared in @%s annotation does not exist. Table name: %s, script: %s",
                            AcceleratedUpgrade.class.getSimpleName(),
                            annotation.table(),
                            upgradeScript.getId());
                    // A table that is missing is only warned about, so it gets no options entry
                    // and no recorded index changes.
                    continue;
                }
                final boolean isPostgres = DBUtil.isPostgreSQL(connection);
                final UpgradeOptions options = RestoServiceLocator
                        .get(RestoUpgradeProperties.class)
                        .getUpgradeOptions(upgradeScript.getId(), annotation.table(), isPostgres, false);
                // Each table maps to a one-entry map under a null key; afterScriptExecuted accepts
                // the table if any entry in that map asks for index restore.
                context.getOptions().put(annotation.table(), Collections.singletonMap(null, options));
                // Once one table's options are not single-transaction, the flag stays true for the
                // rest of the loop.
                multiTransactions = multiTransactions || !options.isSingleTransaction();
                if (!annotation.readOnly()) {
                    LOG.info.format("Updating table %s with %s...", annotation.table(), options);
                }
                if (isPostgres && !annotation.readOnly()) {
                    AcceleratedUpgradesHelper.setMaxFillFactorForPostgres(connection, annotation.table(), options.getMaxFillFactor());
                }
                AffectedIndexes affectedIndexes = AcceleratedUpgradesHelper.optimizeIndexes(connection, annotation, upgradeScript.getId(), options);
                context.getAffectedIndexes().add(affectedIndexes);
            }
        }
        // Index changes are committed before the script only when something was recorded and at
        // least one table runs in several transactions; otherwise they stay in the script's
        // transaction.
        if (!context.getAffectedIndexes().isEmpty() && multiTransactions) {
            DBUtil.commit(connection);
        }
    }

    protected void afterScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) {
        // restore indexes only for tables whose upgrade options ask for it
        final Set<String> tables = context
                .getOptions()
                .entrySet()
                .stream()
                .filter(tableOptions -> tableOptions.getValue().entrySet().stream().anyMatch(options -> options.getValue().isRestoreIndexes()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // For example, if ORDERS has restore enabled and ITEMS does not, only index changes on
        // ORDERS are kept, with the table names compared ignoring case.
        AffectedIndexes affectedIndexes = getAffectedIndexesForTables(context.getAffectedIndexes(), tables);
        // Created indexes are replaced by an empty map, so indexes added before the script stay in
        // place and only the removed ones are recreated.
        affectedIndexes = new AffectedIndexes(affectedIndexes.getRemovedIndexes(), new HashMap<>());

        try {
            final Connection connection = context.getConnection();
            AcceleratedUpgradesHelper.restoreIndexes(connection, affectedIndexes, upgradeScript.getId());
            DBUtil.commit(connection);
        } catch (Exception ex) {
            logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
            throw ex;
        }
        // Statistics are logged and reset only after the indexes were restored and committed.
        context.getXmlDao().logAndResetChangesStatistics(upgradeScript.getId());
    }

    /**
     * Columns-updater annotations and the others are checked as two separate groups, so one table
     * may appear once in each group.
     */
    private static void assertNoDuplicateTables(@NotNull AcceleratedUpgrade[] annotations, @NotNull UpgradeScript upgradeScript) {
        // We do not allow to declare the same table more than once for each update type
        assertNoDuplicateTables(annotations, upgradeScript, true);
        assertNoDuplicateTables(annotations, upgradeScript, false);
    }

    private static void assertNoDuplicateTables(@NotNull AcceleratedUpgrade[] annotations, @NotNull UpgradeScript upgradeScript, boolean columnsUpdater) {
        // Table names are grouped after upper-casing, so "orders" and "ORDERS" count as duplicates
        // and are reported upper-cased.
        final List<String> duplicateTables = Arrays.stream(annotations)
                .filter(annotation -> annotation.columnsUpdater() == columnsUpdater)
                .collect(Collectors.groupingBy(annotation -> annotation.table().toUpperCase()))
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (!duplicateTables.isEmpty()) {
            throw RestoException.format("Duplicate table names found in @%s annotation. Script: %s, columnsUpdater: %s, duplicate tables: %s",
                    AcceleratedUpgrade.class.getSimpleName(),
                    upgradeScript.getId(),
                    columnsUpdater,
                    duplicateTables);
        }
    }

    private static void logErrorOnIndexesRestoring(@NotNull Map<IndexDescription, String> createdIndexes,
                                                   @NotNull Map<IndexDescription, String> removedIndexes) {
        // Created indexes are listed as ones to remove by hand, and removed indexes as ones to
        // create by hand.
        LOG.error.format(
                "Upgrade script has changed indexes, but the changes cannot be undo automatically.%n" +
                        "The following indexes to be removed manually:%n%s%n" +
                        "The following indexes to be created manually:%n%s",
            IndexesHelper.indexesMapToString(createdIndexes),
            IndexesHelper.indexesMapToString(removedIndexes)
        );
    }

    /**
     * Builds a new AffectedIndexes that keeps only entries whose index table name matches one of
     * the given tables, ignoring case; the input is not modified.
     */
    private static AffectedIndexes getAffectedIndexesForTables(@NotNull AffectedIndexes affectedIndexes,
                                                               @NotNull Set<String> tables) {
        final Map<IndexDescription, String> filteredRemoved = affectedIndexes
                .getRemovedIndexes()
                .entrySet()
                .stream()
                .filter(entry -> CollectionsUtil.containsAll(tables, ImmutableSet.of(entry.getKey().getTableName()), String::compareToIgnoreCase))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        final Map<IndexDescription, String> filteredCreated = affectedIndexes
                .getCreatedIndexes()
                .entrySet()
                .stream()
                .filter(entry -> CollectionsUtil.containsAll(tables, ImmutableSet.of(entry.getKey().getTableName()), String::compareToIgnoreCase))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        return new AffectedIndexes(filteredRemoved, filteredCreated);
    }
}
