/*
 * Starts on the same database, each in a JVM of its own, as a server is restarted:
 * 1. a fresh database is created; a change whose flush the database fails is dumped by the EntitiesFlushTimer to
 *    data/unsaveddata.xml and the JVM dies before it is saved;
 * 2. the next start takes the existing-database path: the UpgradeManager runs the upgrade script that
 *    UpgradeScripts no longer records and records it again, the entities are loaded, and the unsaved data are
 *    reloaded and flushed (the dump files are then deleted);
 * 3. the db-shrink-exclusive-mode start (dbshrink Spring files, checkLicense=false) runs DbShrinker to the
 *    db-shrink-date through the DbShrinkComponent, records it in DbShrinkInfo and ends the JVM by itself.
 */
package resto.db;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.server.ServerState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SameDatabaseRestartTest {

    private static final String SCRIPT = "DeleteDoubleAccountingUpgrade";

    @Test
    void restartsOnTheSameDatabase() throws Exception {
        final String dbName = "resto_test_restart_" + System.currentTimeMillis();
        final File home = Files.createTempDirectory("resto-home-restart").toFile();
        final Guid unsavedId = Guid.next();
        final UUID uuid = UUID.fromString(unsavedId.toString());
        try {
            String output = SeparateServer.run(home, dbName, Map.of(), "unsaved=" + unsavedId);
            assertTrue(output.contains(SeparateServer.STATE + ServerState.STARTED_SUCCESSFULLY), tail(output));
            assertTrue(output.contains(SeparateServer.UNSAVED_DATA + "true"), tail(output));
            assertEquals(0, SeparateServer.count(dbName, "SELECT count(*) FROM entity WHERE id = ?", uuid));

            SeparateServer.execute(dbName, "DROP TRIGGER " + SeparateServer.UNSAVED_TRIGGER + " ON entity");
            final Timestamp beforeRestart = new Timestamp(System.currentTimeMillis());
            assertEquals(1, SeparateServer.update(dbName, "DELETE FROM UpgradeScripts WHERE ExecutedScript = ?", SCRIPT));

            output = SeparateServer.run(home, dbName, Map.of());
            assertTrue(output.contains(SeparateServer.STATE + ServerState.STARTED_SUCCESSFULLY), tail(output));
            assertTrue(output.contains("Loading existing db"), tail(output));
            assertEquals(1, SeparateServer.count(dbName, "SELECT count(*) FROM UpgradeScripts WHERE ExecutedScript = ? AND ExecutionDate >= ?",
                    SCRIPT, beforeRestart));
            assertEquals(1, SeparateServer.count(dbName, "SELECT count(*) FROM entity WHERE id = ? AND type = 'Conception'", uuid));
            assertFalse(new File(home, EntitiesFlushTimer.FILENAME_UNSAVED_DATA).exists());

            final LocalDate shrinkDate = LocalDate.now().plusDays(1);
            output = SeparateServer.run(home, dbName, Map.of(
                    "db-shrink-exclusive-mode", "true",
                    "resto.test.context.db-shrink-exclusive-mode", "true",
                    "resto.test.context.db-shrink-date", shrinkDate.toString(),
                    "resto.test.context.db-shrink-no-backup", "false",
                    "resto.test.context.db-shrink-stop-server-after-shrinking", "true"));
            assertTrue(output.contains("Database shrink completed"), tail(output));
            assertTrue(output.contains("Forcing system exit with status 0"), tail(output));
            assertEquals(1, SeparateServer.count(dbName, "SELECT count(*) FROM DbShrinkInfo WHERE lastDbShrinkDate = ?",
                    Timestamp.valueOf(shrinkDate.atStartOfDay())));
        } finally {
            SeparateServer.dropDatabase(dbName);
        }
    }

    /** The upgrade that seeds DbDeletedEntitiesInfo runs again on a database whose DBVersion holds no stored revision. */
    @Test
    void seedsDeletedEntitiesInfoWithoutStoredRevision() throws Exception {
        final String dbName = "resto_test_deleted_info_" + System.currentTimeMillis();
        final File home = Files.createTempDirectory("resto-home-deleted-info").toFile();
        try {
            String output = SeparateServer.run(home, dbName, Map.of());
            assertTrue(output.contains(SeparateServer.STATE + ServerState.STARTED_SUCCESSFULLY), tail(output));
            SeparateServer.update(dbName, "DELETE FROM DbDeletedEntitiesInfo");
            assertEquals(1, SeparateServer.update(dbName, "DELETE FROM UpgradeScripts WHERE ExecutedScript = ?",
                    "AddDeletedEntitiesInfoUpgrade"));

            output = SeparateServer.run(home, dbName, Map.of());
            assertTrue(output.contains(SeparateServer.STATE + ServerState.STARTED_SUCCESSFULLY), tail(output));
            assertEquals(1, SeparateServer.count(dbName,
                    "SELECT count(*) FROM DbDeletedEntitiesInfo WHERE maxRevisionWithoutDeletedEntities = 0"));
        } finally {
            SeparateServer.dropDatabase(dbName);
        }
    }

    /** The end of the output, or the cause when the start failed. */
    private static String tail(String output) {
        final int failure = output.indexOf("Failed to start");
        return failure >= 0 ? output.substring(failure, Math.min(output.length(), failure + 6000))
                : output.substring(Math.max(0, output.length() - 6000));
    }
}
