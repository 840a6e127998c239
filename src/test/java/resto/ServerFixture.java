/*
 * Test fixture that runs the web application (src/main/webapp/WEB-INF/web.xml: the RPC, launcher and agent
 * servlets, Jersey, the JSP filter) in an embedded Tomcat, with the same Spring contexts, against a fresh
 * PostgreSQL database (localhost:5432, role resto/resto with CREATEDB, as .ci/run sets up) that the server's
 * UpgradeManager creates and DbSetup fills, in a temporary server home (config/, logs/, data/).
 * The server starts behind the licence gate: before the servlets load, a context listener sets the Tomcat
 * runtime context, loads the licensing state as the real start does before its licence wait, and calls
 * RestoRuntimeManager.startupNow(false); the servlets' own startupLater(true) then
 * finds the server started. The runtime context and the Spring contexts are process-wide, so one started
 * server serves every test of the JVM; it is stopped and its database dropped when the JVM exits.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.licensing.LicenseService;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.server.RuntimeContext;
import resto.server.TomcatContext;
import resto.web.ServerEditions;

public final class ServerFixture {

    public static final String DB_HOST = System.getProperty("resto.test.db.host", "localhost:5432");
    public static final String DB_USER = System.getProperty("resto.test.db.user", "resto");
    public static final String DB_PASSWORD = System.getProperty("resto.test.db.password", "resto");

    /**
     * Set in a server started in another JVM (e.g. in another mode): "resto.test.db.name" names the database
     * (created by the server if missing, kept at exit), "resto.test.home" the server home, and every
     * "resto.test.context.NAME" system property becomes the context parameter NAME.
     */
    public static final String DB_NAME_PROPERTY = "resto.test.db.name";
    public static final String HOME_PROPERTY = "resto.test.home";
    public static final String CONTEXT_PROPERTY_PREFIX = "resto.test.context.";

    /** Login of the administrator that DbSetup creates on a fresh database. */
    public static final String ADMIN_LOGIN = "admin";

    private static ServerFixture instance;

    private final File home;
    private final String dbName;
    private final Tomcat tomcat;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    private ServerFixture(@NotNull File home, @NotNull String dbName) {
        this.home = home;
        this.dbName = dbName;
        this.tomcat = new Tomcat();
    }

    /**
     * Starts the server once per JVM and returns the fixture of the running server.
     */
    @NotNull
    public static synchronized ServerFixture start() throws IOException, LifecycleException {
        if (instance == null) {
            final String homePath = System.getProperty(HOME_PROPERTY);
            final File home = homePath != null ? new File(homePath) : Files.createTempDirectory("resto-home").toFile();
            for (String dir : new String[]{"config", "logs", "data"}) {
                Files.createDirectories(new File(home, dir).toPath());
            }
            final ServerFixture fixture = new ServerFixture(home,
                    System.getProperty(DB_NAME_PROPERTY, "resto_test_" + System.currentTimeMillis()));
            Runtime.getRuntime().addShutdownHook(new Thread(fixture::stop, "ServerFixture-stop"));
            instance = fixture;
            fixture.startTomcat();
        }
        return instance;
    }

    private void startTomcat() throws LifecycleException {
        // a failed start fails the test instead of ending the JVM (the system property wins over web.xml)
        System.setProperty("resto.startup.failed", "CONTINUE");
        tomcat.setBaseDir(new File(home, "tomcat").getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
        final Context context = tomcat.addWebapp("/resto", new File("src/main/webapp").getAbsolutePath());
        final String credentials = "?user=" + DB_USER + "&password=" + DB_PASSWORD;
        context.addParameter("redefine.resto.home", home.getAbsolutePath());
        context.addParameter("db-vendor", "postgres");
        context.addParameter("db-user-connection-url", "jdbc:postgresql://" + DB_HOST + "/" + dbName + credentials);
        context.addParameter("db-master-connection-url", "jdbc:postgresql://" + DB_HOST + "/postgres" + credentials);
        context.addParameter("disable-multicaster", "true");
        // the thread-dump job (run every 10 s) dumps the activity on each run instead of every 5 minutes
        context.addParameter("thread-dump-scheduled-delay-seconds", "1");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(CONTEXT_PROPERTY_PREFIX)) {
                context.addParameter(name.substring(CONTEXT_PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
        context.addApplicationListener(StartBehindLicenseGate.class.getName());
        tomcat.start();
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
     * The URL of a path of the web application, e.g. "/services/licensing?methodName=getLicensingState".
     */
    @NotNull
    public URI uri(@NotNull String path) {
        return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/resto" + path);
    }

    /**
     * Calls an RPC operation as the administrator from a back-office client: POST /services/{service}?methodName={method} with the
     * arguments as XML elements named after the operation's @Arg names, e.g. "<id>...</id>".
     */
    @NotNull
    public HttpResponse<String> rpc(@NotNull String service, @NotNull String method, @NotNull String argsXml) {
        return send(HttpRequest.newBuilder(uri("/services/" + service + "?methodName=" + method))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .header(RPCHeaders.AUTH_TYPE.getName(), ClientTypes.BACK)
                .header(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription())
                .header(RPCHeaders.EDITION.getName(), (EditionManager.INSTANCE.current().isChain()
                        ? ServerEditions.CHAIN : ServerEditions.RMS).name())
                .header(RPCHeaders.LOGIN.getName(), ADMIN_LOGIN)
                .header(RPCHeaders.PASSWORD_HASH.getName(), DefaultPasswords.ADMIN.getSha1Hash())
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + argsXml + "</args>", StandardCharsets.UTF_8))
                .build());
    }

    /**
     * Sends a request to the running server and returns its answer as text.
     */
    @NotNull
    public HttpResponse<String> send(@NotNull HttpRequest request) {
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Request failed: " + request.uri(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Request interrupted: " + request.uri(), e);
        }
    }

    /**
     * GET of a path of the web application with the given query parameters (URL-encoded here).
     */
    @NotNull
    public HttpResponse<String> get(@NotNull String path, @NotNull Map<String, String> query) {
        final StringBuilder url = new StringBuilder(path);
        char separator = path.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(separator).append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return send(HttpRequest.newBuilder(uri(url.toString())).GET().build());
    }

    private void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException | RuntimeException ignored) {
            // the JVM is exiting; the database is dropped anyway
        }
        if (System.getProperty(DB_NAME_PROPERTY) != null) {
            return;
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
     * Runs before the servlets load: sets the runtime context that RestoServlet.init would set and starts the
     * server behind the licence gate, as the db-shrink start does.
     */
    public static final class StartBehindLicenseGate implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent event) {
            final ServletContext servletContext = event.getServletContext();
            RuntimeContext.setRuntimeContext(new TomcatContext(new ServletConfig() {
                @Override
                public String getServletName() {
                    return "ServerFixture";
                }

                @Override
                public ServletContext getServletContext() {
                    return servletContext;
                }

                @Override
                public String getInitParameter(String name) {
                    return null;
                }

                @Override
                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            }));
            // as the real start (loadLicenseWithWait) does before it waits for a licence
            LicenseService.initLicenseDataPath();
            LicenseService.loadLicensingState();
            RestoServiceLocator.get(RestoRuntimeManager.class).startupNow(false);
        }
    }
}
