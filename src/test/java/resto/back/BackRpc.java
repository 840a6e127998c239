/*
 * Test client of the RPC servlet for the back-office services: writes the Java arguments of an @Op
 * method as the XMLConverter does for a remote call (each named by its @Arg), posts them through
 * ServerFixture.rpc as the administrator and reads the answer back as a ServiceResult of the
 * method's return type; a failed call is rethrown as ServiceResult.getResult does. Also counts rows of the
 * server's database for checks of what a call stored, and waits for the flush of the entity cache.
 */
package resto.back;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ServerFixture;
import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.revisions.RevisionManager;
import resto.rpc.RemoteService;
import resto.rpc.ServiceResult;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class BackRpc {

    private BackRpc() {
    }

    /**
     * Calls the operation of the service class with the arguments in parameter order and returns its result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(@NotNull Class<?> service, @NotNull String methodName, Object... args) {
        final Method method = findMethod(service, methodName, args.length);
        final HttpResponse<String> response = fixture().rpc(service.getAnnotation(RemoteService.class).name(),
                methodName, writeArguments(method, args));
        assertEquals(200, response.statusCode(), response.body());
        return (T) readResult(method, response.body()).getResult(response.uri().toString());
    }

    @NotNull
    public static ServerFixture fixture() {
        try {
            return ServerFixture.start();
        } catch (Exception e) {
            throw new IllegalStateException("Server did not start", e);
        }
    }

    /**
     * Runs a counting query (values as parameters) on the server's database until it counts a row or 15 s pass,
     * as changes of the entity cache reach the database with its next flush; returns the last count.
     */
    public static long awaitCount(@NotNull String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            long count = 0;
            for (long end = System.currentTimeMillis() + 15_000; count == 0 && System.currentTimeMillis() < end; ) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    resultSet.next();
                    count = resultSet.getLong(1);
                }
                if (count == 0) {
                    Thread.sleep(200);
                }
            }
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * Generates sales of every day from dateFrom to dateTo through replicationAttack.jsp (closed sessions of
     * salesPerDay orders of dishesPerCheque dishes, for the department of the code or, when null, for every
     * department) and waits until they are in the database; returns the page's lines, "code;departmentId;storeId"
     * of every department first.
     */
    @NotNull
    public static List<String> generateSales(@NotNull LocalDate dateFrom, @NotNull LocalDate dateTo, int salesPerDay,
                                             int dishesPerCheque, @Nullable String department) {
        final Map<String, String> parameters = new HashMap<>(Map.of("dateFrom", dateFrom.toString(),
                "dateTo", dateTo.toString(), "salesPerDay", String.valueOf(salesPerDay),
                "dishesPerCheque", String.valueOf(dishesPerCheque)));
        if (department != null) {
            parameters.put("department", department);
        }
        final HttpResponse<String> generated = fixture().get("/replicationAttack.jsp", parameters);
        assertTrue(generated.body().contains("sessions generated"), generated.body());
        // the orders of a generated session are dated at its close, the start of the next day
        assertTrue(awaitCount("select count(*) from ItemSaleEvent where date >= ? and date < ?", dateFrom,
                dateTo.plusDays(2)) > 0);
        awaitFlush();
        return List.of(generated.body().split("\\R"));
    }

    /** Rows of a query (values as parameters) on the server's database. */
    @NotNull
    public static List<Object[]> rows(@NotNull String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            final List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                final Object[] row = new Object[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Runs a change (values as parameters) on the server's database; returns the count of rows changed. */
    public static int update(@NotNull String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    @NotNull
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + ServerFixture.DB_HOST + "/" + fixture().getDbName(),
                ServerFixture.DB_USER, ServerFixture.DB_PASSWORD);
    }

    @NotNull
    private static PreparedStatement prepare(@NotNull Connection connection, @NotNull String sql, Object... params)
            throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Waits until the changes committed so far in the entity cache are flushed to the database, as a
     * {@code @UsesDB} call of a client that passes its revision waits for them.
     */
    public static void awaitFlush() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final int revision = em.callTransactedReadonly(
                () -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        try {
            assertTrue(RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).waitUntilRevisionFlushed(revision));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @NotNull
    private static Method findMethod(@NotNull Class<?> service, @NotNull String methodName, int argsCount) {
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argsCount) {
                return method;
            }
        }
        throw new IllegalArgumentException(service.getSimpleName() + "." + methodName + "/" + argsCount);
    }

    @NotNull
    private static String writeArguments(@NotNull Method method, @NotNull Object[] args) {
        final Type[] types = method.getGenericParameterTypes();
        final Annotation[][] annotations = method.getParameterAnnotations();
        final StringBuilder out = new StringBuilder();
        try {
            final InternalEntitiesCache<?> childEntities = new InternalEntitiesCache<>();
            for (int i = 0; i < args.length; i++) {
                // one writer per argument: each writes a document with the argument as its root
                final StringWriter argument = new StringWriter();
                final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(argument);
                String name = null;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Arg) {
                        name = ((Arg) annotation).value();
                    }
                }
                writer.writeStartElement(name);
                XMLConverter.INSTANCE.writeInternalXml(types[i], writer, args[i], childEntities,
                        EntitiesCutoffStrategies.getPersistedEntityStrategy());
                writer.writeEndElement();
                writer.close();
                out.append(argument);
            }
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    @NotNull
    private static ServiceResult readResult(@NotNull Method method, @NotNull String body) {
        try {
            final XMLStreamReader reader = XmlInputStreamFactory.createReader(new StringReader(body));
            while (reader.hasNext() && reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                reader.next();
            }
            final Type resultType = method.getGenericReturnType() == void.class ? null : method.getGenericReturnType();
            return (ServiceResult) ServiceResult.getConverter(resultType).read(reader, new HashMap<>(),
                    UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)),
                    EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3());
        } catch (XMLStreamException e) {
            throw new IllegalStateException(body, e);
        }
    }
}
