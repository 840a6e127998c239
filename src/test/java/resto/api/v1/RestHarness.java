/*
 * Test harness of the REST API behind its licence checks. It serves, in a Tomcat of its own in the test JVM and
 * over the server that ServerFixture started, the Jersey application of web.xml (the init parameters of its
 * RestApi servlet: the resources and providers of resto.api and the named provider classes, with web.xml's
 * request listener) under the same paths, /resto/api/*. Only ApiAccessFilter.Configurer is left out: in its place
 * HarnessConfigurer gives ApiAuth and ApiLicence the real filter disabled, as the Configurer does, and every other
 * resource AdminAccessFilter, which does ApiAccessFilter's work that follows its licence checks (the licence
 * connection of the token and the resource's licence module): the administrator's session, as a token of the
 * administrator gets it, checked against the class's @RestoPermissions, then the real filter's own code
 * (activity tracking, the started-runtime check, RestrictionsHandler and the access log). The real ApiAccessFilter
 * is unchanged and keeps refusing every v1/v2 resource without a licence (RestResourcesTest).
 */
package resto.api.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import resto.ServerFixture;
import resto.api.RestoPermissions;
import resto.caller.TerminalSessionImpl;
import resto.front.User;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.Permission;
import resto.permissions.UserAuthorizer;
import resto.security.passwords.DefaultPasswords;
import resto.web.RestoServletRequestListener;

public final class RestHarness {

    /** XML where a resource gives XML and JSON, else what it gives. */
    private static final String ACCEPT = "application/xml, application/json;q=0.9, */*;q=0.8";

    private static RestHarness instance;

    /** The type of the v2 resources' bodies. */
    public static final String JSON = "application/json; charset=UTF-8";

    private final Tomcat tomcat = new Tomcat();
    private final ServerFixture fixture;

    private RestHarness(@NotNull ServerFixture fixture) {
        this.fixture = fixture;
    }

    /**
     * Starts the server (once per JVM) and the harness's Tomcat (once per JVM).
     */
    @NotNull
    public static synchronized RestHarness start() throws Exception {
        final ServerFixture fixture = ServerFixture.start();
        if (instance == null) {
            final RestHarness harness = new RestHarness(fixture);
            harness.tomcat.setBaseDir(Files.createDirectories(fixture.getHome().toPath().resolve("rest-harness")).toString());
            harness.tomcat.setPort(0);
            harness.tomcat.getConnector();
            final Context context = harness.tomcat.addContext("/resto", new File("src/main/webapp").getAbsolutePath());
            context.addApplicationListener(RestoServletRequestListener.class.getName());
            Tomcat.addServlet(context, "RestApi", new ServletContainer(application()));
            context.addServletMappingDecoded("/api/*", "RestApi");
            harness.tomcat.start();
            instance = harness;
        }
        return instance;
    }

    /**
     * The classes web.xml's RestApi servlet deploys, ApiAccessFilter.Configurer replaced by HarnessConfigurer.
     */
    @NotNull
    private static ResourceConfig application() throws Exception {
        final Map<String, Object> initParams = new HashMap<>();
        final Element webApp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
        final NodeList servlets = webApp.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            final Element servlet = (Element) servlets.item(i);
            if ("RestApi".equals(text(servlet, "servlet-name"))) {
                final NodeList params = servlet.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    initParams.put(text((Element) params.item(j), "param-name"), text((Element) params.item(j), "param-value"));
                }
            }
        }
        final Set<Class<?>> classes = new ResourceConfig().addProperties(initParams).getClasses().stream()
                .filter(cls -> cls != ApiAccessFilter.Configurer.class).collect(Collectors.toSet());
        return new ResourceConfig(classes).register(HarnessConfigurer.class);
    }

    private static String text(@NotNull Element element, @NotNull String name) {
        return element.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    /**
     * The text the XPath expression selects in the XML answer, e.g. "count(//item)" or "//item[2]/price".
     */
    @NotNull
    public static String xpath(@NotNull HttpResponse<String> response, @NotNull String expression) throws Exception {
        if (response.statusCode() != 200 || !response.body().startsWith("<")) {
            throw new AssertionError(response.statusCode() + " " + response.uri() + ": " + response.body());
        }
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                new InputSource(new StringReader(response.body())));
    }

    /**
     * A JSON answer (of a v2 resource, or of a v1 one whose answer JAXB cannot write) read as a tree.
     */
    @NotNull
    public static JsonNode json(@NotNull HttpResponse<String> response) throws IOException {
        if (response.statusCode() != 200) {
            throw new AssertionError(response.statusCode() + " " + response.uri() + ": " + response.body());
        }
        return new ObjectMapper().readTree(response.body());
    }

    @NotNull
    public URI uri(@NotNull String path) {
        return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/resto/api" + path);
    }

    @NotNull
    public HttpResponse<String> get(@NotNull String path) {
        return send(HttpRequest.newBuilder(uri(path)).header("Accept", ACCEPT).GET().build());
    }

    /**
     * Sends the body of the content type by the method (POST, PUT or DELETE).
     */
    @NotNull
    public HttpResponse<String> send(@NotNull String method, @NotNull String path, @NotNull String contentType, @NotNull String body) {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType).header("Accept", ACCEPT)
                .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build());
    }

    @NotNull
    public HttpResponse<String> send(@NotNull HttpRequest request) {
        return fixture.send(request);
    }

    /**
     * Posts the JSON body to a v2 resource that answers a ResultDto and returns its response, failing unless the
     * result is SUCCESS.
     */
    @NotNull
    public JsonNode saved(@NotNull String path, @NotNull String body) throws IOException {
        final JsonNode result = json(send("POST", path, JSON, body));
        if (!"SUCCESS".equals(result.path("result").asText())) {
            throw new AssertionError(path + ": " + result);
        }
        return result.path("response");
    }

    /**
     * ApiAccessFilter.Configurer without the licence module: the excluded resources get the disabled real filter,
     * the others AdminAccessFilter with the permissions of their class's @RestoPermissions.
     */
    public static final class HarnessConfigurer implements DynamicFeature {
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            final Class<?> resourceClass = resourceInfo.getResourceClass();
            if (ApiAccessFilter.EXCLUDED_RESOURCES.contains(resourceClass)) {
                context.register(new ApiAccessFilter(false, null, null));
                return;
            }
            final RestoPermissions permissions = resourceClass.getAnnotation(RestoPermissions.class);
            context.register(new AdminAccessFilter(permissions == null ? null : EnumSet.copyOf(Arrays.asList(permissions.value()))));
        }
    }

    /**
     * ApiAccessFilter's work after its licence checks, for the administrator's token: the session authorized as
     * the administrator (refused when the user lacks the resource's permissions), then the real filter's own
     * tracking, start check and restrictions (its disabled form, which leaves the session in place).
     */
    static final class AdminAccessFilter implements ContainerRequestFilter {
        @Nullable
        private final Set<Permission> permissions;

        AdminAccessFilter(@Nullable Set<Permission> permissions) {
            this.permissions = permissions;
        }

        @Override
        public void filter(ContainerRequestContext request) throws IOException {
            final User admin = new LoginPasswordAuthorizer(ServerFixture.ADMIN_LOGIN, DefaultPasswords.ADMIN.getSha1Hash())
                    .authorize().getUser();
            if (!ApiAuth.hasPermissions(admin, permissions)) {
                throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("Permission denied").build());
            }
            final TerminalSessionImpl session = new TerminalSessionImpl();
            session.back().authorize(new UserAuthorizer(admin));
            session.setClientType("RESTAPI");
            TerminalSessionImpl.setSession(session);
            new ApiAccessFilter(false, null, null).filter(request);
        }
    }
}
