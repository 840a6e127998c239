/*
 * The database mode (-Ddb-mode=true): the server runs on resto-services.xml and persistence-db.xml, with the
 * DbEntityManager writing every change straight to the database and the DbEntitiesDatabaseSynchronizer that has
 * nothing to flush. Started in a JVM of its own on a database of its own, the server creates the database, reaches
 * STARTED_SUCCESSFULLY and answers RPC calls.
 */
package resto.db;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.server.ServerState;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DbModeStartTest {

    @Test
    void startsInDatabaseMode() throws Exception {
        final String dbName = "resto_test_dbmode_" + System.currentTimeMillis();
        final File home = Files.createTempDirectory("resto-home-dbmode").toFile();
        try {
            final String output = SeparateServer.run(home, dbName, Map.of("db-mode", "true"), "rpc");
            assertTrue(output.contains(SeparateServer.STATE + ServerState.STARTED_SUCCESSFULLY), output);
            assertTrue(output.contains(SeparateServer.RPC + "200 ") && output.contains("<licenseStatus>"), output);
        } finally {
            SeparateServer.dropDatabase(dbName);
        }
    }
}
