/*
 * Client side of the RPC protocol, used by a chain node to call services of the chain server. A
 * call is an HTTP POST to <server url>/services/<service name>?methodName=<method>; the body is an
 * XML element whose children are the arguments, each named by the @Arg of its parameter and
 * written by the XMLConverter, and the answer is a result element read back as a ServiceResult
 * (see ServicesServlet and ServiceParamsReader for the server side). The caller logs in as a
 * SERVER client with the login and the SHA-1 hash of the password from the connection settings.
 * A call that fails on the network is repeated up to the given number of attempts with the given
 * pause; errors reported by the remote service are not repeated. A set process controller can
 * interrupt the call between attempts.
 */
package resto.replication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoRemoteException;
import resto.Version;
import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.rpc.RPCHeaders;
import resto.rpc.RemoteService;
import resto.rpc.ServiceResult;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Вызов сервисов удалённого сервера (центрального сервера сети).
 */
public class RemoteServiceCaller {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Sent in the auth-type header on every request, so the remote side handles this client as a
     * server.
     */
    private static final String CLIENT_TYPE = "SERVER";
    /**
     * The connect timeout is 60,000 ms, one minute. The read timeout below is 60 × 60,000 =
     * 3,600,000 ms, one hour.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 60_000;
    /**
     * Репликация большого объёма данных может идти долго.
     */
    private static final int READ_TIMEOUT_MILLIS = 60 * 60_000;

    /**
     * Read again on every call for the URL, the login and the password.
     */
    @NotNull
    private final RemoteServerSettings serverSettings;
    private final int maxAttempts;
    private final long retryIntervalMillis;
    /**
     * locale and processController are plain mutable fields that are set after construction and
     * read on each call. A null locale means no Accept-Language header is sent, and a null
     * controller means no interrupt check.
     */
    @Nullable
    private Locale locale;
    @Nullable
    private OperationProcessController processController;

    /**
     * Clamps the inputs: fewer than 1 attempt becomes 1, so the call always runs once, and a
     * negative pause becomes 0. For example, newInstanceWithRetry(s, 0, -5) behaves like
     * newInstance(s).
     */
    private RemoteServiceCaller(@NotNull RemoteServerSettings serverSettings, int maxAttempts, long retryIntervalMillis) {
        this.serverSettings = serverSettings;
        this.maxAttempts = Math.max(1, maxAttempts);
        this.retryIntervalMillis = Math.max(0, retryIntervalMillis);
    }

    /**
     * Вызывающий без повторов.
     */
    @NotNull
    public static RemoteServiceCaller newInstance(@NotNull RemoteServerSettings serverSettings) {
        return new RemoteServiceCaller(serverSettings, 1, 0);
    }

    /**
     * Вызывающий, повторяющий вызов при сетевой ошибке: всего не более maxRetryAttempts попыток с
     * паузой retryInterval миллисекунд.
     */
    @NotNull
    public static RemoteServiceCaller newInstanceWithRetry(@NotNull RemoteServerSettings serverSettings,
                                                           int maxRetryAttempts, long retryInterval) {
        return new RemoteServiceCaller(serverSettings, maxRetryAttempts, retryInterval);
    }

    /**
     * Можно ли повторить вызов, завершившийся ошибкой error: да, если это сетевая ошибка, а не
     * ошибка, которую вернул удалённый сервис.
     */
    public static boolean isRetryAllowed(@Nullable Throwable error) {
        // A null error is never retried. If a RestoRemoteException appears anywhere in the cause
        // chain, the remote side answered, so there is no retry even when an IOException is also
        // in the chain. Otherwise only an IOException cause allows a retry. doCall wraps I/O
        // failures and throws a RestoRemoteException for every non-200 status, so network failures
        // are retried and service errors are not.
        if (error == null || RestoException.hasCauseOfType(error, RestoRemoteException.class)) {
            return false;
        }
        return RestoException.hasCauseOfType(error, IOException.class);
    }

    /**
     * Передавать удалённому серверу локаль этого сервера, чтобы сообщения об ошибках приходили на
     * его языке.
     */
    public void useServerLocale() {
        // Takes the JVM default locale at the moment this method runs. Later changes to the
        // default do not reach this caller.
        this.locale = Locale.getDefault();
    }

    public void setLocale(@Nullable Locale locale) {
        this.locale = locale;
    }

    public void setProcessController(@Nullable OperationProcessController processController) {
        this.processController = processController;
    }

    /**
     * Вызывает метод methodName сервиса serviceClass с аргументами args (в порядке параметров) и
     * возвращает его результат.
     */
    @SuppressWarnings("unchecked")
    public <T> T call(@NotNull Class<?> serviceClass, @NotNull String methodName, Object... args) {
        // A null varargs array, as in call(cls, "m", (Object[]) null), is treated as a call with
        // no arguments.
        final Object[] arguments = args == null ? new Object[0] : args;
        // The method lookup, the argument names, the body and the URL are all prepared once,
        // before the loop. A failure here, such as no such method, a missing @Arg or a missing
        // URL, is thrown at once and never retried. The same body bytes are sent again on every
        // attempt.
        final Method method = findMethod(serviceClass, methodName, arguments.length);
        final String serviceName = getServiceName(serviceClass);
        final byte[] body = writeArguments(method, arguments);
        final String url = buildUrl(serviceName, methodName);

        // Trace with maxAttempts 3 and two network failures: attempts 1 and 2 each log a warning
        // and sleep, and attempt 3 either returns or rethrows. The interrupt check runs before
        // every attempt, including the first.
        for (int attempt = 1; ; attempt++) {
            checkInterrupted(serviceName, methodName);
            try {
                // The cast to T is unchecked, so a result of another type fails with
                // ClassCastException where the caller assigns it.
                return (T) doCall(url, method, body);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error passes straight through without a
                // retry.
                if (attempt >= maxAttempts || !isRetryAllowed(e)) {
                    throw e;
                }
                LOG.warn.format("Call %s.%s failed (attempt %d of %d), retrying in %d ms: %s",
                        serviceName, methodName, attempt, maxAttempts, retryIntervalMillis, e.getMessage());
                sleepBeforeRetry();
            }
        }
    }

    private void checkInterrupted(@NotNull String serviceName, @NotNull String methodName) {
        // Checks only the controller's flag, not the thread's interrupt status. The thread
        // interrupt that OperationProcessController.interrupt also sends is met in
        // sleepBeforeRetry.
        if (processController != null && processController.isInterrupted()) {
            throw RestoException.format("Call %s.%s is interrupted", serviceName, methodName);
        }
    }

    private void sleepBeforeRetry() {
        // With a zero interval the next attempt starts immediately.
        if (retryIntervalMillis <= 0) {
            return;
        }
        try {
            Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before rethrowing, so code further up the stack
            // still sees the interrupt. The exception is thrown from inside the catch block of
            // call, so it leaves call directly and no further attempt is made.
            Thread.currentThread().interrupt();
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    private static Method findMethod(@NotNull Class<?> serviceClass, @NotNull String methodName, int argumentsCount) {
        // getMethods lists public methods, including inherited ones. Overloads are matched by name
        // and argument count only, and the first match found is taken.
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argumentsCount
                    && Modifier.isPublic(method.getModifiers())) {
                return method;
            }
        }
        throw RestoException.format("Method %s with %d arguments not found in %s", methodName, argumentsCount, serviceClass);
    }

    @NotNull
    private static String getServiceName(@NotNull Class<?> serviceClass) {
        // The service path segment is the @RemoteService name, or the class's simple name when the
        // annotation is absent.
        RemoteService remoteService = serviceClass.getAnnotation(RemoteService.class);
        return remoteService != null ? remoteService.name() : serviceClass.getSimpleName();
    }

    @NotNull
    private String buildUrl(@NotNull String serviceName, @NotNull String methodName) {
        String serverUrl = serverSettings.getUrl();
        // The URL is checked when a call is made, so a caller can be built from settings that have
        // no URL. Such a call then fails before any network access.
        if (serverUrl == null || serverUrl.isEmpty()) {
            throw RestoException.format("Remote server url is not set: %s", serverSettings);
        }
        String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        try {
            // Only methodName is URL-encoded; serviceName is inserted as it is.
            return base + "/services/" + serviceName + "?methodName=" + URLEncoder.encode(methodName, "UTF-8");
        } catch (IOException e) {
            // The charset-name overload of URLEncoder.encode declares
            // UnsupportedEncodingException, which is an IOException; UTF-8 is always supported.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Тело запроса: элемент args, дочерние элементы которого - аргументы по именам из @Arg.
     */
    @NotNull
    private static byte[] writeArguments(@NotNull Method method, @NotNull Object[] args) {
        // names and types are indexed by parameter position, the same as args. findMethod has
        // already ensured that args.length equals the parameter count.
        final String[] names = getArgumentNames(method);
        final Type[] types = method.getGenericParameterTypes();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("args");
            // A single entity cache is shared by all arguments of this call and passed to each
            // writeInternalXml.
            final InternalEntitiesCache<?> childEntities = new InternalEntitiesCache<>();
            for (int i = 0; i < args.length; i++) {
                writer.writeStartElement(names[i]);
                XMLConverter.INSTANCE.writeInternalXml(types[i], writer, args[i], childEntities,
                        EntitiesCutoffStrategies.getPersistedEntityStrategy());
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot write arguments of %s", method);
        }
        return out.toByteArray();
    }

    @NotNull
    private static String[] getArgumentNames(@NotNull Method method) {
        // There is one annotation array per parameter. When a parameter has more than one @Arg,
        // the first one found gives its name.
        final java.lang.annotation.Annotation[][] annotations = method.getParameterAnnotations();
        final String[] names = new String[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            for (java.lang.annotation.Annotation annotation : annotations[i]) {
                if (annotation instanceof Arg) {
                    names[i] = ((Arg) annotation).value();
                    break;
                }
            }
            if (names[i] == null) {
                // The reported index is 1-based, so the first parameter is #1.
                throw RestoException.format("Annotation @Arg not present for parameter #%d of method %s", i + 1, method);
            }
        }
        return names;
    }

    @Nullable
    private Object doCall(@NotNull String url, @NotNull Method method, @NotNull byte[] body) {
        // Each attempt opens its own connection and disconnects it in the finally block, so no
        // connection is reused between retries.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty(RPCHeaders.AUTH_TYPE.getName(), CLIENT_TYPE);
            connection.setRequestProperty(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().toString());
            // The credential headers are sent only when a login is set. A null password is hashed
            // as the empty string, so a password-hash header always goes with the login.
            if (serverSettings.getLogin() != null) {
                connection.setRequestProperty(RPCHeaders.LOGIN.getName(), serverSettings.getLogin());
                String password = serverSettings.getPassword() == null ? "" : serverSettings.getPassword();
                connection.setRequestProperty(RPCHeaders.PASSWORD_HASH.getName(), HashUtils.sha1Hash(password));
            }
            if (locale != null) {
                // Sent as a language tag; for example, new Locale("ru", "RU") gives "ru-RU".
                connection.setRequestProperty("Accept-Language", locale.toLanguageTag());
            }
            // Declares the exact body length in advance, so the connection streams the body
            // instead of buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // An IOException from here on, such as a timeout or a refused connection, is wrapped
            // below and then retried by call.
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes a RestoRemoteException, which call never
                // retries. When the auth-result header is present it is passed in place of the
                // status number; for example, a 500 without that header gives "500".
                final String authResult = connection.getHeaderField(RPCHeaders.AUTH_RESULT.getName());
                final InputStream errorStream = connection.getErrorStream();
                // The error body is read as UTF-8 text and is empty when the connection has no
                // error stream.
                final String message = errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
                throw new RestoRemoteException(authResult != null ? authResult : String.valueOf(status), message, null, url);
            }

            try (InputStream in = openResponse(connection)) {
                return readResult(in, method, url);
            }
        } catch (IOException e) {
            // Wrapping keeps the IOException in the cause chain, which is how isRetryAllowed
            // recognises a network failure.
            throw RestoException.wrap(e).format("Cannot call %s", url);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NotNull
    private static InputStream openResponse(@NotNull HttpURLConnection connection) throws IOException {
        final InputStream in = connection.getInputStream();
        // Gzip is offered in Accept-Encoding, but the response is decompressed only when its
        // Content-Encoding says gzip.
        return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(in) : in;
    }

    /**
     * Читает элемент result ответа как ServiceResult с типом результата метода; ошибка удалённого
     * сервиса выбрасывается как исключение (см. ServiceResult.getResult).
     */
    @Nullable
    private static Object readResult(@NotNull InputStream in, @NotNull Method method, @NotNull String url) {
        final XMLStreamReader reader = XmlInputStreamFactory.createReader(in);
        try {
            // Skips the prolog events (document start, comments, whitespace) up to the first
            // element, which the converter then reads as the result.
            while (reader.hasNext() && reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                reader.next();
            }
            // A void method gives a null result type, and that null is what getConverter receives.
            final Type resultType = method.getGenericReturnType() == void.class ? null : method.getGenericReturnType();
            final UpdatableConversionContext conversionContext =
                    UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
            final ServiceResult result = (ServiceResult) ServiceResult.getConverter(resultType).read(reader,
                    new HashMap<>(), conversionContext, EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3());
            return result.getResult(url);
        } catch (XMLStreamException e) {
            throw RestoException.wrap(e).format("Cannot read result of %s", url);
        } finally {
            // A failure to close is only logged at debug level, so it cannot replace the returned
            // result or an exception already thrown. The input stream itself is closed by the
            // try-with-resources in doCall.
            try {
                reader.close();
            } catch (XMLStreamException e) {
                LOG.debug.format("Cannot close reader of %s: %s", url, e);
            }
        }
    }

    @Override
    public String toString() {
        // serverSettings is printed with its own toString, which includes the URL and the login
        // but not the password.
        return "RemoteServiceCaller{" + serverSettings + ", maxAttempts=" + maxAttempts
                + ", retryInterval=" + retryIntervalMillis + '}';
    }
}
