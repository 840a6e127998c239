/*
 * Test helper of the reports, employees and incentives tests: RPC calls to the shared test server with
 * arguments written by the server's own XMLConverter (the form ServiceParamsReader reads), the return value
 * read back the same way, calls as a user of a new role holding only given permissions, and reads and changes
 * of the server's state through its RestoExecutor.
 */
package resto.back.reports;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.google.common.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RpcXml;
import resto.ServerFixture;
import resto.back.employees.payroll.RoleScheduleType;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.front.Role;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.security.passwords.RestoPasswordEncoder;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class ServerCalls {

    private ServerCalls() {
    }

    @NotNull
    public static ServerFixture server() {
        try {
            return ServerFixture.start();
        } catch (Exception e) {
            throw new IllegalStateException("Server did not start", e);
        }
    }

    /** One argument element: the value in the XML form a client sends. */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        try {
            final StringWriter writer = new StringWriter();
            final XMLStreamWriter sw = XmlOutputStreamFactory.createWriter(writer);
            sw.writeStartElement(name);
            XMLConverter.INSTANCE.writeInternalXml(type, sw, value, new InternalEntitiesCache<>(),
                    EntitiesCutoffStrategies.getPersistedEntityStrategy());
            sw.writeEndElement();
            sw.close();
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the operation and returns the answer body, failing unless the call succeeded. */
    @NotNull
    public static String call(@NotNull String service, @NotNull String method, @NotNull String... args) {
        final HttpResponse<String> response = server().rpc(service, method, String.join("", args));
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<success>true</success>"), response.body());
        return response.body();
    }

    /** Calls the operation and returns the answer body, failing unless the call failed. */
    @NotNull
    public static String callFailing(@NotNull String service, @NotNull String method, @NotNull String... args) {
        final HttpResponse<String> response = server().rpc(service, method, String.join("", args));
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

    /** The return value of a successful call, read as the given class. */
    @Nullable
    public static <T> T call(@NotNull Class<T> resultClass, @NotNull String service, @NotNull String method,
                             @NotNull String... args) {
        return call((Type) resultClass, service, method, args);
    }

    /** Runs a read of the server's state in its executor. */
    public static <T> T read(@NotNull Callable<T> reading) {
        return RestoServiceLocator.get(RestoExecutor.class).execNow(reading, true);
    }

    /** Runs a change of the server's state in its executor. */
    public static <T> T write(@NotNull Callable<T> writing) {
        return RestoServiceLocator.get(RestoExecutor.class).execNow(writing, false);
    }

    /** The first stored entity of the class that matches, read in the executor. */
    @NotNull
    public static <T extends CachedEntity> T first(@NotNull Class<T> cls, @NotNull Predicate<T> filter) {
        return read(() -> {
            final Collection<T> all = RestoServiceLocator.get(EntityManager.class).getAll(cls);
            return all.stream().filter(filter).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No " + cls.getSimpleName()));
        });
    }

    /** The administrator the calls log in as. */
    @NotNull
    public static User admin() {
        return first(User.class, u -> ServerFixture.ADMIN_LOGIN.equals(u.getLoginName()));
    }

    /**
     * Calls the operation as a new user of a new role (no administrator) who holds only the given
     * permissions, and returns the answer body; the administrator holds every permission.
     */
    @NotNull
    public static String callAs(@NotNull Permission[] allowed, @NotNull String service, @NotNull String method,
                                @NotNull String... args) {
        return callAs(allowed, user -> { }, service, method, args);
    }

    /** As callAs, for a user that the setting up changes further. */
    @NotNull
    public static String callAs(@NotNull Permission[] allowed, @NotNull Consumer<User> setUp, @NotNull String service,
                                @NotNull String method, @NotNull String... args) {
        final Role role = newRole(RoleScheduleType.BYTIME);
        final String login = "user-" + UUID.randomUUID();
        write(() -> {
            final User user = new User(Guid.next(), login, role, null, null, false, false, true, false);
            user.setLoginName(login);
            user.setPasswordHash(RestoPasswordEncoder.encodeSha1(DefaultPasswords.ADMIN.getSha1Hash()));
            for (Permission permission : allowed) {
                user.setPermission(permission, PermissionState.ALLOW);
            }
            setUp.accept(user);
            return null;
        });
        return server().send(RpcXml.request(server(), service, method).setHeader(RPCHeaders.LOGIN.getName(), login)
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + String.join("", args) + "</args>", StandardCharsets.UTF_8))
                .build()).body();
    }

    /** A new role through the "employees" service. */
    @NotNull
    public static Role newRole(@NotNull RoleScheduleType scheduleType) {
        final String code = "T" + UUID.randomUUID().toString().substring(0, 6);
        return call(Role.class, "employees", "addRole", arg("role", new TypeToken<ByValue<Role>>() {}.getType(),
                ByValue.wrap(new Role(Guid.next(), code, "role " + code, scheduleType))));
    }

    /** A new employee of the role, stored directly (the user saves itself). */
    @NotNull
    public static User newEmployee(@NotNull Role role) {
        return write(() -> new User(Guid.next(), "employee " + UUID.randomUUID(), role, null, null, false, false, true, false));
    }

    /**
     * Repeats the reading until its value satisfies the condition, for up to 30 s (changes made in memory
     * reach the database within a second or so), and returns the last value read.
     */
    public static <T> T eventually(@NotNull Supplier<T> reading, @NotNull Predicate<T> condition) {
        T value = reading.get();
        for (int i = 0; i < 150 && !condition.test(value); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            value = reading.get();
        }
        return value;
    }
}
