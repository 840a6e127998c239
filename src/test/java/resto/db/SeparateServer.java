/*
 * Runs the test fixture's server in a JVM of its own, for the starts that can't share the test JVM's server: another
 * Spring configuration (db-mode, db-shrink-exclusive-mode), another edition (a chain server) or another start on
 * the same database. The child JVM gets the test class path and JVM options, a named database that it keeps, a given
 * server home, the system properties asked for and the steps to run after the start; it prints "SERVER-STATE <state>"
 * and the results of the steps, then exits. Its output is kept in a child*.log file of the server home.
 */
package resto.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import resto.RestoRuntimeManager;
import resto.ServerFixture;
import resto.config.Conception;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

public final class SeparateServer {

    public static final String STATE = "SERVER-STATE ";
    static final String URL = "SERVER-URL ";
    static final String RESULT = "RESULT ";
    static final String RPC = "RPC ";
    public static final String CALL = "CALL ";
    static final String UNSAVED_DATA = "UNSAVED-DATA ";
    static final String UNSAVED_TRIGGER = "p2_unsaved";
    private static final long TIMEOUT_MINUTES = 5;

    private SeparateServer() {
    }

    /**
     * Starts the server in a child JVM and returns its output once it has exited.
     */
    public static String run(File home, String dbName, Map<String, String> systemProperties, String... steps)
            throws IOException, InterruptedException {
        final File log = File.createTempFile("child", ".log", Files.createDirectories(home.toPath()).toFile());
        final Process process = start(home, dbName, systemProperties, log, steps);
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly().waitFor();
            throw new IllegalStateException("Server JVM did not exit in time, see " + log);
        }
        return Files.readString(log.toPath(), StandardCharsets.UTF_8);
    }

    private static Process start(File home, String dbName, Map<String, String> systemProperties, File log, String... steps)
            throws IOException {
        final List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-X") || arg.startsWith("--add-opens")) {
                command.add(arg);
            }
        }
        command.add("-D" + ServerFixture.DB_NAME_PROPERTY + "=" + dbName);
        command.add("-D" + ServerFixture.HOME_PROPERTY + "=" + home.getAbsolutePath());
        systemProperties.forEach((name, value) -> command.add("-D" + name + "=" + value));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SeparateServer.class.getName());
        command.addAll(List.of(steps));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * A server that keeps running in a child JVM: its URL, and calls of static methods "Class#method" of the test
     * class path run in it (the method takes the argument text and returns the result text). Closing it ends the JVM
     * and drops its database.
     */
    public static final class Running implements AutoCloseable {
        private final Process process;
        private final File log;
        private final String dbName;
        private final String url;
        private final BufferedWriter commands;

        public Running(String dbName, Map<String, String> systemProperties) throws IOException, InterruptedException {
            final File home = Files.createTempDirectory("resto-home-" + dbName).toFile();
            this.dbName = dbName;
            this.log = new File(home, "child.log");
            this.process = start(home, dbName, systemProperties, log, "serve");
            this.commands = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            this.url = awaitLine(URL, 0);
        }

        public String getUrl() {
            return url;
        }

        public String getDbName() {
            return dbName;
        }

        public String getLog() throws IOException {
            return Files.readString(log.toPath(), StandardCharsets.UTF_8);
        }

        /** Runs the static method "Class#method" with the argument in the child JVM and returns its result. */
        public synchronized String call(String method, String argument) throws IOException, InterruptedException {
            final int from = getLog().length();
            commands.write(method + " " + argument.replace('\n', ' '));
            commands.newLine();
            commands.flush();
            return awaitLine(RESULT, from);
        }

        private String awaitLine(String prefix, int from) throws IOException, InterruptedException {
            for (long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(TIMEOUT_MINUTES); System.currentTimeMillis() < end; ) {
                final String output = getLog().substring(from);
                final int start = output.indexOf(prefix);
                final int stop = start < 0 ? -1 : output.indexOf('\n', start);
                if (stop > 0) {
                    return output.substring(start + prefix.length(), stop).trim();
                }
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(200);
            }
            throw new IllegalStateException("No " + prefix + "line from the server JVM, see " + log);
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            if (!process.waitFor(1, TimeUnit.MINUTES)) {
                process.destroyForcibly().waitFor();
            }
            dropDatabase(dbName);
        }
    }

    static void execute(String dbName, String sql) throws SQLException {
        try (Connection connection = connect(dbName); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    static int update(String dbName, String sql, Object... args) throws SQLException {
        try (Connection connection = connect(dbName); PreparedStatement statement = prepare(connection, sql, args)) {
            return statement.executeUpdate();
        }
    }

    /** The first column of the first row of the query, e.g. a count. */
    static int count(String dbName, String sql, Object... args) throws SQLException {
        try (Connection connection = connect(dbName); PreparedStatement statement = prepare(connection, sql, args);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : -1;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... args) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    static Connection connect(String dbName) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/" + dbName,
                ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
    }

    public static void dropDatabase(String dbName) throws SQLException {
        execute("postgres", "DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
    }

    /**
     * The child JVM. Steps: "rpc" calls an RPC operation; "call=CLASS" runs the Callable of that class (made by its
     * public no-argument constructor) on the started server and prints its result; "unsaved=ID" adds a trigger that
     * makes the database fail the flush of an entity with that id, saves a conception with that id and, once its
     * failed flush has been dumped to the unsaved data file, ends the JVM at once, as a crash would; "serve" prints the server's URL and
     * then runs the calls read from the standard input, one a line ("Class#method argument"), until it ends.
     */
    public static void main(String[] args) {
        try {
            runSteps(args);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.flush();
        System.exit(0);
    }

    private static void runSteps(String[] args) throws Exception {
        final ServerFixture fixture = ServerFixture.start();
        final RestoRuntimeManager runtimeManager = fixture.getRuntimeManager();
        System.out.println(STATE + runtimeManager.getState());
        for (String step : args) {
            if (step.equals("rpc")) {
                final HttpResponse<String> response = fixture.rpc("licensing", "getLicensingState", "");
                System.out.println(RPC + response.statusCode() + " " + response.body());
            } else if (step.startsWith("call=")) {
                final Callable<?> call = (Callable<?>) Class.forName(step.substring("call=".length()))
                        .getDeclaredConstructor().newInstance();
                System.out.println(CALL + call.call());
            } else if (step.startsWith("unsaved=")) {
                final Guid id = Guid.fromString(step.substring("unsaved=".length()));
                execute(fixture.getDbName(), "CREATE FUNCTION " + UNSAVED_TRIGGER + "() RETURNS trigger AS $$ BEGIN IF NEW.id = '"
                        + id + "' THEN RAISE EXCEPTION 'refused'; END IF; RETURN NEW; END $$ LANGUAGE plpgsql");
                execute(fixture.getDbName(), "CREATE TRIGGER " + UNSAVED_TRIGGER + " BEFORE INSERT ON entity FOR EACH ROW EXECUTE FUNCTION "
                        + UNSAVED_TRIGGER + "()");
                RestoServiceLocator.get(RestoExecutor.class).execNow(() -> RestoServiceLocator.get(EntityManager.class)
                        .runTransacted(() -> new Conception(id, "p2-" + id, "P2 unsaved " + id)));
                final File dump = new File(fixture.getHome(), EntitiesFlushTimer.FILENAME_UNSAVED_DATA);
                for (int i = 0; i < 600 && !dump.exists(); i++) {
                    Thread.sleep(100);
                }
                Thread.sleep(1000); // the dump is complete
                System.out.println(UNSAVED_DATA + dump.exists());
                System.out.flush();
                Runtime.getRuntime().halt(0);
            } else if (step.equals("serve")) {
                System.out.println(URL + fixture.uri(""));
                System.out.flush();
                serve();
            }
        }
    }

    private static void serve() throws Exception {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            final int space = line.indexOf(' ');
            final String[] method = line.substring(0, space).split("#");
            String result;
            try {
                result = String.valueOf(Class.forName(method[0]).getMethod(method[1], String.class)
                        .invoke(null, line.substring(space + 1)));
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR " + e;
            }
            System.out.println(RESULT + result.replace('\n', ' '));
            System.out.flush();
        }
    }
}
