/*
 * Test helper of the chain and settings tests: RPC calls to the shared test server with arguments written
 * by the server's own XMLConverter (the form ServiceParamsReader reads), return values read back the same
 * way, and reads and changes of the server's state through its RestoExecutor.
 */
package resto.config;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.ServerFixture;
import resto.Version;
import resto.back.reports.ServerCalls;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.customization.EditionManager;
import resto.rpc.RPCHeaders;
import resto.rpc.RemoteService;
import resto.security.passwords.DefaultPasswords;
import resto.web.ServerEditions;
import resto.xml.XmlInputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class ConfigRpc {

    private ConfigRpc() {
    }

    @NotNull
    public static ServerFixture server() {
        return ServerCalls.server();
    }

    @NotNull
    public static EntityManager em() {
        server();
        return RestoServiceLocator.get(EntityManager.class);
    }

    /** One argument element: the value in the XML form a client sends. */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        return ServerCalls.arg(name, type, value);
    }

    /** The @Op method of a service class by its name. */
    @NotNull
    public static Method op(@NotNull Class<?> service, @NotNull String name) {
        for (Method method : service.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(Op.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No operation " + name + " in " + service);
    }

    /** One argument element of the operation, written with the generic type of its parameter. */
    @NotNull
    public static String arg(@NotNull Method op, @NotNull String name, @Nullable Object value) {
        final Parameter[] parameters = op.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            final Arg annotation = parameters[i].getAnnotation(Arg.class);
            if (annotation != null && annotation.value().equals(name)) {
                return arg(name, op.getGenericParameterTypes()[i], value);
            }
        }
        throw new IllegalArgumentException("No argument " + name + " of " + op);
    }

    /** Calls the operation and returns its value read as the operation's generic return type. */
    @Nullable
    public static <T> T call(@NotNull Method op, @NotNull String... args) {
        return call(op.getGenericReturnType(), op.getDeclaringClass().getAnnotation(RemoteService.class).name(),
                op.getName(), args);
    }

    /** POST of an RPC call as the administrator from a back-office client of this server's version and edition. */
    @NotNull
    public static HttpResponse<String> rpc(@NotNull String service, @NotNull String method, @NotNull String argsXml) {
        final ServerFixture server = server();
        return server.send(HttpRequest.newBuilder(server.uri("/services/" + service + "?methodName=" + method))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .header(RPCHeaders.AUTH_TYPE.getName(), ClientTypes.BACK)
                .header(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription())
                .header(RPCHeaders.EDITION.getName(),
                        (EditionManager.INSTANCE.current().isChain() ? ServerEditions.CHAIN : ServerEditions.RMS).name())
                .header(RPCHeaders.LOGIN.getName(), ServerFixture.ADMIN_LOGIN)
                .header(RPCHeaders.PASSWORD_HASH.getName(), DefaultPasswords.ADMIN.getSha1Hash())
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + argsXml + "</args>", StandardCharsets.UTF_8))
                .build());
    }

    /** Calls the operation and returns the answer body, failing unless the call succeeded. */
    @NotNull
    public static String call(@NotNull String service, @NotNull String method, @NotNull String... args) {
        final HttpResponse<String> response = rpc(service, method, String.join("", args));
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<success>true</success>"), response.body());
        return response.body();
    }

    /** Calls the operation and returns the answer body, failing unless the call failed. */
    @NotNull
    public static String callFailing(@NotNull String service, @NotNull String method, @NotNull String... args) {
        final HttpResponse<String> response = rpc(service, method, String.join("", args));
        assertFalse(response.body().contains("<success>true</success>"), response.body());
        return response.body();
    }

    /** The return value of a successful call, read as the given type. */
    @Nullable
    public static <T> T call(@NotNull Type resultType, @NotNull String service, @NotNull String method,
                             @NotNull String... args) {
        final String body = call(service, method, args);
        return read(() -> {
            final XMLStreamReader reader = XmlInputStreamFactory.createReader(new StringReader(body));
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT && "returnValue".equals(reader.getLocalName())) {
                    return XMLConverter.INSTANCE.deserialize(resultType, reader, new HashMap<>(),
                            UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)),
                            EntitiesCutoffStrategies.getPersistedEntityStrategy());
                }
            }
            throw new IllegalStateException("No return value: " + body);
        });
    }

    /**
     * Calls the operation until its value passes the check (up to 20 s): operations that read the database
     * may run before the in-memory changes of an earlier call are flushed.
     */
    @Nullable
    public static <T> T awaitCall(@NotNull java.util.function.Predicate<T> check, @NotNull Method op, @NotNull String... args) {
        final long end = System.currentTimeMillis() + 20_000;
        T value = call(op, args);
        while (!check.test(value) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            value = call(op, args);
        }
        return value;
    }

    /** Runs a read of the server's state in its executor. */
    public static <T> T read(@NotNull Callable<T> reading) {
        server();
        return RestoServiceLocator.get(RestoExecutor.class).execNow(() -> em().callTransactedReadonly(reading));
    }

    /** Runs a change of the server's state in its executor, in one transaction. */
    public static <T> T write(@NotNull Callable<T> writing) {
        server();
        return RestoServiceLocator.get(RestoExecutor.class).execNow(() -> em().callTransacted(writing));
    }
}
