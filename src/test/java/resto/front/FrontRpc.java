/*
 * Test helper of the front part: RPC calls to the shared test server with arguments written by the
 * server's own XMLConverter (the form ServiceParamsReader reads), the return value read back the same
 * way, and reads of the server's state in transactions of its entity manager.
 */
package resto.front;

import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ServerFixture;
import resto.back.reports.ServerCalls;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;

public final class FrontRpc {

    private FrontRpc() {
    }

    @NotNull
    public static ServerFixture server() {
        return ServerCalls.server();
    }

    /** One argument element: the value in the XML form a client sends. */
    @NotNull
    public static String arg(@NotNull String name, @NotNull Type type, @Nullable Object value) {
        return ServerCalls.arg(name, type, value);
    }

    /** Calls the operation and returns the answer body, failing unless the call succeeded. */
    @NotNull
    public static String call(@NotNull String service, @NotNull String method, @NotNull String... args) {
        return ServerCalls.call(service, method, args);
    }

    /** Calls the operation and returns the answer body, failing unless the call failed. */
    @NotNull
    public static String callFailing(@NotNull String service, @NotNull String method, @NotNull String... args) {
        return ServerCalls.callFailing(service, method, args);
    }

    /** The return value of a successful call, read as the given type. */
    @Nullable
    public static <T> T call(@NotNull Type resultType, @NotNull String service, @NotNull String method,
                             @NotNull String... args) {
        return ServerCalls.call(resultType, service, method, args);
    }

    /** Runs a read of the server's state in a read-only transaction of its entity manager. */
    public static <T> T read(@NotNull Callable<T> reading) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(true, reading);
    }

    /** Runs a read of the server's database (entities not kept in memory) in a read-only Hibernate session. */
    public static <T> T readDb(@NotNull Callable<T> reading) {
        return HibernateSession.execReadonly(reading);
    }

    /** Runs a change of the server's state in a transaction of its entity manager. */
    public static <T> T write(@NotNull Callable<T> writing) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(false, writing);
    }

    /** Sets a field the class offers no setter for (the way the client's converter fills it), returns the object. */
    @NotNull
    public static <T> T withField(@NotNull T object, @NotNull String name, @Nullable Object value) {
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                final java.lang.reflect.Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return object;
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass());
    }

    /**
     * An entity built the way the client's converter builds one (its constructor without arguments,
     * then its id), for classes whose other constructors save the new entity at once.
     */
    @NotNull
    public static <T extends Entity> T newEntity(@NotNull Class<T> cls, @NotNull Guid id) {
        try {
            final java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            final T entity = constructor.newInstance();
            entity.setId(id);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
