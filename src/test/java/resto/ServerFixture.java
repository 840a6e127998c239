/*
 * Test fixture that starts the server runtime the way the servlet container does, with the same Spring
 * contexts, but behind the licence gate: RestoRuntimeManager.startupNow(false). It runs against a fresh
 * PostgreSQL database (localhost:5432, role resto/resto with CREATEDB, as .ci/run sets up) that the server's
 * UpgradeManager creates and DbSetup fills, in a temporary server home (config/, logs/, data/).
 * The runtime context and the Spring contexts are process-wide, so one started server serves every test
 * of the JVM; it is stopped and its database dropped when the JVM exits.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.server.RuntimeContext;

public final class ServerFixture {

    public static final String DB_HOST = System.getProperty("resto.test.db.host", "localhost:5432");
    public static final String DB_USER = System.getProperty("resto.test.db.user", "resto");
    public static final String DB_PASSWORD = System.getProperty("resto.test.db.password", "resto");

    private static ServerFixture instance;

    private final File home;
    private final String dbName;

    private ServerFixture(@NotNull File home, @NotNull String dbName) {
        this.home = home;
        this.dbName = dbName;
    }

    /**
     * Starts the server once per JVM and returns the fixture of the running server.
     */
    @NotNull
    public static synchronized ServerFixture start() throws IOException {
        if (instance == null) {
            final File home = Files.createTempDirectory("resto-home").toFile();
            for (String dir : new String[]{"config", "logs", "data"}) {
                Files.createDirectories(new File(home, dir).toPath());
            }
            final String dbName = "resto_test_" + System.currentTimeMillis();
            final ServerFixture fixture = new ServerFixture(home, dbName);
            RuntimeContext.setRuntimeContext(new TestRuntimeContext(home, fixture.contextProperties()));
            Runtime.getRuntime().addShutdownHook(new Thread(fixture::stop, "ServerFixture-stop"));
            instance = fixture;
            RestoServiceLocator.get(RestoRuntimeManager.class).startupNow(false);
        }
        return instance;
    }

    @NotNull
    public RestoRuntimeManager getRuntimeManager() {
        return RestoServiceLocator.get(RestoRuntimeManager.class);
    }

    @NotNull
    public File getHome() {
        return home;
    }

    @NotNull
    public String getDbName() {
        return dbName;
    }

    /**
     * Settings of the test server: its own database, the rest as in the shipped resto.properties.
     */
    @NotNull
    private Map<String, String> contextProperties() {
        final Map<String, String> properties = new LinkedHashMap<>();
        properties.put("db-vendor", "postgres");
        final String credentials = "?user=" + DB_USER + "&password=" + DB_PASSWORD;
        properties.put("db-user-connection-url", "jdbc:postgresql://" + DB_HOST + "/" + dbName + credentials);
        properties.put("db-master-connection-url", "jdbc:postgresql://" + DB_HOST + "/postgres" + credentials);
        properties.put("disable-multicaster", "true");
        return properties;
    }

    private void stop() {
        try {
            getRuntimeManager().shutdown();
        } catch (RuntimeException ignored) {
            // the JVM is exiting; the database is dropped anyway
        }
        try (Connection connection = DriverManager.getConnection(
                "jdbc:postgresql://" + DB_HOST + "/postgres", DB_USER, DB_PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
        } catch (SQLException ignored) {
            // left for the next clean-up of the test cluster
        }
    }

    /**
     * Runtime context of the test server: a temporary server home and the test settings as context
     * properties.
     */
    private static final class TestRuntimeContext extends RuntimeContext {
        private final File home;
        private final Map<String, String> contextProperties;

        private TestRuntimeContext(@NotNull File home, @NotNull Map<String, String> contextProperties) {
            this.home = home;
            this.contextProperties = contextProperties;
        }

        @Override
        public String getRestoServerHome() {
            return home.getAbsolutePath();
        }

        @NotNull
        @Override
        public Map<String, String> getContextProperties() {
            return contextProperties;
        }
    }
}
