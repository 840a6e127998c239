/*
 * Receives every RPC call over HTTP, resolves the target service from the URL path and the method
 * from the methodName parameter, and writes the outcome back as an XML document whose root element
 * is result. process sets the call locale, optionally builds an authorized terminal session, and
 * turns authentication and version failures into a non-200 status with an AUTH_RESULT header.
 * processRequestInSession binds the request and session to the current thread and refuses licensed
 * calls while the SystemWatchDog reports a fatal problem. processCall reads the whole (possibly
 * gzipped) body, parses the arguments, tracks the call in ActivityManager, runs it and writes
 * either the wrapped result or the wrapped error. Service-level errors travel inside the XML body,
 * so the HTTP layer still treats such a call as a success.
 */
package resto.rpc;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.WithMessageOnly;
import resto.back.security.ConnectionResult;
import resto.caller.RestoSessionAccessor;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.maintenance.DatabaseErrorCode;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.permissions.AuthException;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.permissions.TerminalNotRegisteredException;
import resto.permissions.TerminalTokenInvalidException;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDog;
import resto.web.RestoServlet;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Сервлет, принимающий вызовы всех методов всех сервисов.
 *
 */
public class ServicesServlet extends RestoServlet {

    /**
     * General servlet log; the RECOVERABLE_WARNING branch of logServiceResult tells readers to
     * look in full.log for the details.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Separate logger whose name ends in ".response", so tracing of the full response XML can be
     * switched on without turning on TRACE for the whole servlet.
     */
    private static final RestoLogger RESPONSE_LOG = RestoLogger.getLogger(ServicesServlet.class.getName() + ".response");

    /**
     * Client types accepted in the CLIENT_TYPE special argument: every entry of
     * ClientTypes.ALL_CLIENT_TYPES except the two literals filtered out below. The set is built
     * once and cannot be modified; processCall rejects any other non-null value.
     */
    private static final Set<String> SUPPORTED_CLIENT_TYPES = Collections.unmodifiableSet(
            Arrays.stream(ClientTypes.ALL_CLIENT_TYPES)
                    .filter(type -> !"FRONT_FF".equals(type))
                    .filter(type -> !"FRONT_TS".equals(type))
                    .collect(Collectors.toSet())
    );

    /**
     * Holds the request being served so code running deeper in the call can reach it through
     * getHttpRequest. It is set and removed around the service call in processRequestInSession.
     */
    private static final ThreadLocal<HttpServletRequest> TL_HTTP_REQUEST = new ThreadLocal<>();

    /**
     * Resolved once when the servlet instance is created and shared by every request; the current
     * locale is set on it per call and restored in process.
     */
    private final RestoMessageSourceAccessor messageSourceAccessor =  RestoServiceLocator.get(RestoMessageSourceAccessor.class);

    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Starts as 403 for every failure; only an invalid terminal token lowers it to 401. Any
        // other exception, internal errors included, is reported with 403.
        int httpStatus = HttpServletResponse.SC_FORBIDDEN;
        ConnectionResult result;
        String resultMessage = null;
        TerminalSession session = null;

        // Statistics for the current call are initialised before any locale, authorization or
        // parsing work, so that work is also counted.
        ActivityManager.initCurrentCallInfoStatistics();

        Locale defaultLocale = messageSourceAccessor.getDefaultLocaleAccessor().getLocale();
        Locale locale = request.getLocale();
        // The servlet API's getLocale returns the server default when the client sends no
        // Accept-Language header, so the header itself is checked to tell an explicit locale from
        // a fallback.
        boolean hasLocaleHeader = request.getHeader("Accept-Language") != null;

        try {
            String localeMessage;
            if (hasLocaleHeader && locale != null) {
                // Установка локали, переданной в http заголовке AcceptLanguage.
                this.messageSourceAccessor.setCurrentLocale(locale);
                localeMessage = String.format("using locale '%s'", locale.toLanguageTag());
            } else {
                // Локаль не указана, установка локали по умолчанию.
                this.messageSourceAccessor.setCurrentLocale(defaultLocale);
                localeMessage = String.format("using default locale '%s'", defaultLocale.toLanguageTag());
            }

            // Without an authorized request, session stays null and the call runs anonymously;
            // processRequestInSession and logUserInfo both accept a null session.
            if (isAuthorizedRequest(request)) {
                session = getAuthorizedSessionFromRequest(request);
            }
            processRequestInSession(request, session, response, localeMessage);

            // SUCCESS here only means no exception reached this method. Unknown services,
            // unsupported client types and failures inside the service method are written as XML
            // error bodies and still end up here.
            result = ConnectionResult.SUCCESS;
        } catch (IncorrectClientVersionException e) {
            // The catch blocks are tried in order and the first match wins. Each one records the
            // ConnectionResult that becomes the AUTH_RESULT header value, and the expected
            // failures are logged at INFO without a stack trace.
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_BACK_VERSION);
        } catch (IncorrectServerVersionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.INCORRECT_SERVER_VERSION);
        } catch (TerminalNotRegisteredException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.TERMINAL_NOT_REGISTERED);
        } catch (IncorrectEditionException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.WRONG_EDITION);
        } catch (TerminalTokenInvalidException e) {
            httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
            // The message from the token exception is kept as the response body instead of the
            // bare enum name.
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
            resultMessage = e.getMessage();
        } catch (AuthException e) {
            result = logException(Level.INFO, false, request, e, httpStatus, ConnectionResult.AUTH_FAILED);
        } catch (Exception e) {
            // Any other failure, such as a missing service name or methodName, is logged at ERROR
            // with its stack and reported as INTERNAL_ERROR with status 403 and the exception
            // message as the body.
            result = logException(Level.ERROR, true, request, e, httpStatus, ConnectionResult.INTERNAL_ERROR);
            resultMessage = e.getMessage();
        } finally {
            // When there was no header the accessor already holds the default locale, so it only
            // has to be restored after an explicit one.
            if (hasLocaleHeader) {
                this.messageSourceAccessor.setCurrentLocale(defaultLocale);
            }
        }

        // Falls back to the enum name. For example, a plain AuthException gives status 403, header
        // AUTH_RESULT: AUTH_FAILED and the body text "AUTH_FAILED".
        if (resultMessage == null) {
            resultMessage = result.name();
        }
        // On success the XML body has already been written by processCall, so the status, header
        // and text body are only written for failures.
        if (result != ConnectionResult.SUCCESS) {
            response.setStatus(httpStatus);
            response.setHeader(RPCHeaders.AUTH_RESULT.getName(), result.name());
            response.getWriter().print(resultMessage);
        }
    }

    /**
     * Получение авторизованной сессии из переданного http запроса.
     * Если включена настройка authorizeInRestoExecutor, авторизация выполняется в транзакции.
     *
     * @param request http запроса
     * @return {@link TerminalSessionImpl} с авторизацией
     */
    @NotNull
    private static TerminalSession getAuthorizedSessionFromRequest(HttpServletRequest request) {
        // With authorizeInRestoExecutor on, the session copy and its authorization run inside an
        // EntityManager transaction; otherwise they run directly on the servlet thread.
        boolean authorizeInResto = RestoServiceLocator.get(RestoProperties.class).authorizeInRestoExecutor();
        return authorizeInResto ?
                RestoServiceLocator.get(EntityManager.class).callTransacted(() -> getSessionCopy(request)) :
                getSessionCopy(request);
    }

    /**
     * Получение объекта сессии из переданного http запроса
     * с возможностью дальнейшей авторизации от лица переданного терминала.
     *
     * @param request http запроса
     * @return {@link TerminalSessionImpl} с возможностью авторизации от лица переданного терминала.
     */
    @NotNull
    private static TerminalSession getSessionCopy(HttpServletRequest request) {
        boolean allowAnonymous = RestoServiceLocator.get(RestoProperties.class).isAllowAnonymousTerminals();
        // Builds the caller's session from the request; the allowAnonymousTerminals property is
        // passed through and decides whether a terminal without registration is accepted.
        TerminalSession sourceSession = RestoSessionAccessor.buildFromRequest(request, allowAnonymous);

        // Делаем копию переданной сессии ...
        TerminalSessionImpl session = new TerminalSessionImpl(sourceSession.getTerminal());
        session.setLocale(sourceSession.getLocale());
        // ... с которой авторизация будет делаться всегда от лица переданного терминала
        ServiceAuthorizer terminalTokenAuthorizer = new ServiceAuthorizer(request);
        // The copy's back-side authorization always goes through a ServiceAuthorizer built from
        // this request, so checks use the calling terminal's credentials rather than whatever the
        // source session held.
        session.back().authorize(terminalTokenAuthorizer);
        session.setClientType(sourceSession.getClientType());
        session.setClientVersion(sourceSession.getClientVersion());
        return session;
    }

    private static void processRequestInSession(@NotNull HttpServletRequest request,
                                                @Nullable TerminalSession session,
                                                @NotNull HttpServletResponse response,
                                                @NotNull String localeMessage)
            throws ServletException, IOException {

        // Only set when the RPC client sent the header. processCall later puts the tracked call id
        // as the request token once the call is registered.
        String correlationId = request.getHeader(RPCHeaders.CORRELATION_ID.getName());
        // Если в http запросе пришел заголовок из rpc клиента,
        // сетапим correlationId полученным из запроса
        if (correlationId != null) {
            MdcUtils.putRequestToken(correlationId, false);
        }

        String pathInfo = request.getPathInfo();
        // Path info is null when the URL stops at the servlet mapping. The ServletException is
        // caught in process as a generic exception and reported as INTERNAL_ERROR.
        if (pathInfo == null) {
            throw new ServletException(String.format(
                    "Service name should be appended to URL. Available services: %d",
                    ServicesRegistry.INSTANCE.getServices().size()
            ));
        }
        // Drops the leading slash of the path info: "/Foo" gives "Foo", and "/Foo/Bar" gives
        // "Foo/Bar", which then fails the registry lookup.
        String serviceName = pathInfo.substring(1);
        String methodName = request.getParameter("methodName");
        if (methodName == null) {
            // A missing methodName is reported through process's exception handling, not as an XML
            // error body.
            throw RestoException.format("Parameter 'methodName' not specified");
        }

        // Logged before the thread-local binding, while the session is available only as the
        // argument.
        logUserInfo(session, localeMessage, serviceName, methodName, request);

        // The request and session are bound to the thread only for the duration of the call. The
        // finally block clears both, even when session was null, so a reused pooled thread never
        // sees a previous caller's request or session.
        TL_HTTP_REQUEST.set(request);
        if (session != null) {
            session.rememberLocally();
        }
        try {
            // При фатальной проблеме в SystemWatchDog любой вызов сервиса возвращает эту ошибку,
            // кроме запросов, не требующих лицензии.
            if (isNotLicensedRequest(request)) {
                processCall(serviceName, methodName, request, response);
            } else {
                SystemWatchDog watchDog = RestoServiceLocator.get(SystemWatchDog.class);
                if (watchDog.getMaxSeverity() == ProblemSeverity.FATAL) {
                    // Collects all watchdog errors separated by newlines; when there are none, the
                    // localized name of FATAL is used as the message.
                    String errors = watchDog.getAllErrorMessages("\n");
                    if (errors == null) {
                        errors = LocalizationUtil.getEnumName(ProblemSeverity.FATAL);
                    }
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                    // Only the first frame of the current thread's stack is reported, formatted as
                    // "\tat <frame>", or an empty string if the JVM returns no frames.
                    String stackTrace = stack.length > 0 ? "\tat " + stack[0] : "";
                    ServiceResult serviceResult = new ServiceResult(
                            errors, stackTrace, ServiceResultStatus.DISPLAYABLE_ERROR
                    );
                    // The fatal problem is answered as a displayable error in the normal XML
                    // format, with no call statistics because the call was never tracked.
                    writeResult(response, serviceResult, null);
                } else {
                    processCall(serviceName, methodName, request, response);
                }
            }
        } finally {
            TL_HTTP_REQUEST.remove();
            TerminalSessionImpl.forgetLocally();
        }
    }

    private static void logUserInfo(@Nullable TerminalSession session,
                                    @NotNull String localeMessage,
                                    @NotNull String serviceName,
                                    @NotNull String methodName,
                                    @NotNull HttpServletRequest request) {
        // Everything here, including the user id and login put into the MDC, happens only when
        // DEBUG is enabled for this logger.
        if (LOG.isDebugEnabled()) {
            String clientType = session == null ? null : session.getClientType();
            // getUserSafe is used for the user, and every derived value stays null for an
            // anonymous call, so the log line shows "anonymous".
            User user = session == null ? null : session.back().getUserSafe();
            Guid userId = user == null ? null : user.getId();
            String userLoginOrCode = user == null ? null : user.getLoginNameOrCode();
            Terminal terminal = session == null ? null : session.getTerminal();

            MdcUtils.putUserId(userId);
            MdcUtils.putUserLogin(userLoginOrCode);

            // Unknown service names leave the MDC method name unset. processCall reports the
            // unknown service itself.
            ServiceCaller<?> serviceClass = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
            if (serviceClass != null) {
                MdcUtils.putServiceMethodName(
                        String.format("%s.%s", serviceClass.getServiceClass().getSimpleName(), methodName)
                );
            }

            String requestUrl = request.getRequestURI() + "?" + request.getQueryString();
            LOG.debug.format(
                    "Processing service call '%s.%s' from '%s' %s authorized as %s [%s] (%s), request url '%s'",
                    serviceName, methodName, clientType, localeMessage,
                    userLoginOrCode == null ? "anonymous" : String.format("'%s'", userLoginOrCode),
                    userId, terminal, requestUrl);
        }
    }

    private static InputStream prepareInputStream(@NotNull HttpServletRequest request) throws IOException {
        // Only a missing header or the exact value "gzip" is accepted. Any other value, including
        // "GZIP", raises an illegal-argument exception, which process reports as INTERNAL_ERROR.
        String contentEncoding = request.getHeader("Content-Encoding");
        boolean isCompressed;
        if (contentEncoding == null) {
            isCompressed = false;
        } else if ("gzip".equals(contentEncoding)) {
            isCompressed = true;
        } else {
            throw Exceptions.illegalArgument("Unknown content encoding: %s", contentEncoding);
        }

        InputStream inputStream = request.getInputStream();
        // The raw, still compressed bytes are buffered first and only then decompressed, so the
        // size logged by forceReadStream is the compressed size.
        inputStream = forceReadStream(inputStream, isCompressed);
        if (isCompressed) {
            inputStream = new GZIPInputStream(inputStream);
        }
        if (LOG.isTraceEnabled()) {
            int LOG_LIMIT = 10 * 1024;
            // The pushback buffer of 10 * 1024 = 10240 bytes limits how much of the decompressed
            // request is read for the trace line and can be returned to the stream, so the XML
            // parser still sees the body from its start.
            PushbackInputStream pushback = new PushbackInputStream(inputStream, LOG_LIMIT);
            inputStream = pushback;
            LOG.trace("REQUEST: " + LoggingUtils.limitedInputStreamRead(pushback, LOG_LIMIT));
        }
        return inputStream;
    }

    /**
     * Run a RPC method and write result into the response.
     *
     * @param serviceName service name as recognized by {@link ServicesRegistry}
     * @param methodName  method name
     * @param response    HTTP response
     */
    private static void processCall(String serviceName, String methodName, HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        // A missing service or method is not an exception: it is answered as an XML error body
        // with no tracking, and process still records SUCCESS.
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
        if (serviceCaller == null) {
            processError("Undefined service name: " + serviceName, serviceName, methodName, response);
        } else {
            ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
            if (methodCaller == null) {
                String error = "Invalid method name, or method does not have @Op annotation: " + methodName;
                processError(error, serviceName, methodName, response);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Will use %s for method %s", methodCaller, methodName));
                }
                InputStream inputStream = prepareInputStream(request);
                // The body has to be parsed before the client type can be checked, because
                // CLIENT_TYPE arrives as a special argument inside the request XML.
                ServiceParamsReader paramsReader = readParameters(methodCaller, inputStream);

                String clientType = paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
                // A call without a client type is allowed; only a value outside
                // SUPPORTED_CLIENT_TYPES is rejected, before tracking starts.
                if (clientType != null && !SUPPORTED_CLIENT_TYPES.contains(clientType)) {
                    String error = String.format("Unsupported client type: '%s'. Expected one of: %s",
                            clientType, SUPPORTED_CLIENT_TYPES);
                    processError(error, serviceName, methodName, response);
                    return;
                }
                // Создаем объект для сбора статистики по вызову
                String className = methodCaller.getMethod().getDeclaringClass().getSimpleName();
                String methodCallerName = methodCaller.getMethod().getName();
                RequestInfo requestInfo = RequestInfoFactory.createServiceCallRequest(className,
                        methodCallerName,
                        paramsReader.getArgumentMap(),
                        paramsReader.getSpecialArgs(),
                        request);
                ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
                // From here on every path goes through the finally block below, which finishes
                // tracking and releases the resource.
                activityManager.startTracking(requestInfo);

                // Puts the tracked call's id into the MDC as the request token, after any
                // correlation id from the header was put there.
                MdcUtils.putRequestToken(requestInfo.getCallId().format(), false);

                // The timer starts before acquireResource, so the logged duration includes any
                // time spent waiting for restricted resources.
                long startTime = System.nanoTime();
                Throwable exception = null;
                try {
                    // при необходимости ожидаем разблокировки ресурсов
                    RestrictionsHandler.acquireResource(requestInfo);

                    ServiceMethodCallResult result = callServiceMethod(methodCaller, paramsReader, requestInfo);
                    Type resultType = methodCaller.getMethod().getGenericReturnType();
                    ServiceResult serviceResult = ServiceResult.wrapResult(
                            resultType, result.getResult(), result.getSideEffects()
                    );

                    logServiceResult(serviceResult, serviceName, methodName, null, null);
                    writeResult(response, serviceResult, requestInfo.getCallStatistic());
                } catch (Throwable e) {
                    exception = e;
                    // The raw failure is first mapped to a displayable form, database error codes
                    // and out-of-memory causes included, before being wrapped for the client.
                    Throwable error = prepareError(e);
                    ServiceResult result = ServiceResult.wrapError(methodCaller.getMethod(), error);

                    logServiceResult(result, serviceName, methodName, error, null);
                    writeResult(response, result, requestInfo.getCallStatistic());
                } finally {
                    // Closes any Hibernate session the service method left open on this thread,
                    // before timing and tracking are finished.
                    if (HibernateSession.isOpened()) {
                        HibernateSession.close();
                    }
                    // The duration in milliseconds covers resource waiting, the method call and
                    // writing the response, but not parameter parsing.
                    double durationMs = DateUtils.convertNanosToMillis(System.nanoTime() - startTime);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Service method %s completed. Ttotal = %.2fms; %s.",
                                requestInfo.getRequestName(), durationMs, requestInfo.getCallStatistic()));
                    }
                    AccessLogger.SERVICE_METHOD_CALLER.logCompletion(null, exception, null,
                            requestInfo.getRequestName(), requestInfo::formatArguments, requestInfo.getBeginDate(),
                            durationMs, requestInfo.getCallStatistic());
                    // finishTracking and releaseResource run on both success and failure, and also
                    // when acquireResource itself threw.
                    activityManager.finishTracking(requestInfo.getCallId(), durationMs);
                    // если использовали ресурс, то надо пометить его как свободный
                    RestrictionsHandler.releaseResource(requestInfo);
                }
            }
        }
    }

    private static ServiceMethodCallResult callServiceMethod(@NotNull ServiceMethodCaller methodCaller,
                                                             @NotNull ServiceParamsReader paramsReader,
                                                             @NotNull RequestInfo requestInfo) throws Exception {

        // Puts a wrapper named after the request into the MDC before the method runs, so it is
        // available to logging during the call.
        MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance(requestInfo.getRequestName()));
        // The arguments are formatted once and reused for both the debug line and the access log
        // start entry.
        String argumentsToString = requestInfo.formatArguments();
        LOG.debug.format("Invoking service method %s %s", requestInfo.getRequestName(), argumentsToString);
        AccessLogger.SERVICE_METHOD_CALLER.logStart(null, requestInfo.getRequestName(), argumentsToString,
                requestInfo.getBeginDate()
        );

        // Read before the call so updateLicenseConnections can refresh the client's license
        // connections ahead of the method invocation.
        String obtainedConnectionIdArgValue = paramsReader.getSpecialArg(SpecialArg.OBTAINED_LICENSE_CONNECTIONS_IDS);
        // записывем в статистику затраченное время на десериализацию этого вызова
        ServiceMethodCallStatistic.logDeserializationTime(paramsReader.getDeserializationTime());
        // обновляем лицензионные соединения, полученные клиентом, и вызываем метод
        ServiceMethodCallerUtilityImpl.updateLicenseConnections(obtainedConnectionIdArgValue, requestInfo);
        // Runs the method with the parsed arguments, the tracking info and the special arguments;
        // exceptions propagate to processCall's catch.
        return methodCaller.call(paramsReader.getMethodArgs(), requestInfo, paramsReader.getSpecialArgs());
    }

    private static ServiceParamsReader readParameters(ServiceMethodCaller methodCaller, InputStream is) {
        // The reader parses the buffered body stream prepared by prepareInputStream.
        XMLStreamReader reader = XmlInputStreamFactory.createReader(is);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The reader receives the method, its argument names and the EntityManager. read() has to
        // run before the reader is returned, because processCall queries its arguments and special
        // arguments next.
        final ServiceParamsReader paramsReader = new ServiceParamsReader(methodCaller.getMethod(), methodCaller.getArgumentNames(), reader, em);
        // In DB mode the parameters are read inside a DbEntityManager transaction; otherwise
        // read() runs without one.
        if (RestoServiceLocator.DB_MODE) {
            RestoServiceLocator.get(DbEntityManager.class).runTransacted(paramsReader::read);
        } else {
            paramsReader.read();
        }
        return paramsReader;
    }

    /**
     * Пишет сообщение об ошибке в лог и в {@link HttpServletResponse}.
     */
    private static void processError(String error, String serviceName, String methodName, HttpServletResponse response) {
        // No throwable is attached: the text is passed as the message, so the log line reads
        // "failed: <error>".
        ServiceResult result = ServiceResult.errorMessage(error);
        logServiceResult(result, serviceName, methodName, null, error);
        writeResult(response, result, null);
    }

    private static Throwable prepareError(Throwable e) {
        // The database error code is decoded from the original throwable, before any out-of-memory
        // replacement below.
        DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);
        // An OutOfMemoryError anywhere in the cause chain replaces the error with a displayable
        // FATAL_MEMORY error carrying the localized out-of-memory message.
        if (RestoException.hasCauseOfType(e, OutOfMemoryError.class)) {
            e = DisplayableException.build(e, Err.FATAL_MEMORY, null,
                    RestoServerErrors.Service_call_failed_with_out_of_memory
            );
        }

        Throwable resultException;
        // With INTERNAL_ERROR the error is returned through wrapDisplayableCauseIfPresent. Any
        // other code builds a displayable error for that code whose body starts with "Caused by: "
        // followed by every cause message, one per line.
        if (errorCode == DatabaseErrorCode.INTERNAL_ERROR) {
            resultException = DisplayableException.wrapDisplayableCauseIfPresent(e);
        } else {
            String messageBody = "Caused by: " + RestoException.getAllCausesMessage("\n", e);
            resultException = DisplayableException.build(e, errorCode,
                    messageBody, errorCode
            );
        }
        return resultException;
    }

    /**
     * Пишет сообщение об ошибке в лог с заданным уровнем.
     *
     * @param level      уровень логирования
     * @param stacktrace писать стек в лог на заданном уровне
     * @param request    запрос, обрабатываемый сервлетом
     * @param cause      причина ошибки
     * @param httpStatus http статус
     * @param result     результат соединения
     * @return результат соединения
     */
    private static ConnectionResult logException(@NotNull Level level,
                                                 boolean stacktrace,
                                                 @NotNull HttpServletRequest request,
                                                 @NotNull Exception cause,
                                                 int httpStatus,
                                                 @NotNull ConnectionResult result) {

        // Nothing is formatted when the level is disabled. The ConnectionResult is returned
        // unchanged either way, so the catch blocks in process can assign it in one expression.
        if (LOG.isEnabledFor(level)) {
            String message = String.format("Error processing service request [%s]. " +
                            "Returning [%s] with extra header [%s: %s] due to %s",
                    request.getRequestURI(),
                    httpStatus,
                    RPCHeaders.AUTH_RESULT.getName(), result,
                    cause);
            if (stacktrace) {
                LOG.log(level, message, cause);
            } else {
                // Expected failures get a one-line entry at the requested level, and their stack
                // trace only appears when TRACE is enabled.
                LOG.log(level, message + " (see TRACE log for stacktrace)");
                if (LOG.isTraceEnabled()) {
                    LOG.trace(message, cause);
                }
            }
        }
        return result;
    }

    /**
     * Пишет в лог результат успешного завершения или ошибки вызова сервиса.
     *
     * @param result      результат выполнения
     * @param serviceName имя вызываемого сервиса
     * @param methodName  наименование вызываемого метода
     * @param error       ошибка
     * @param message     сообщение об ошибке
     */
    private static void logServiceResult(ServiceResult result,
                                         String serviceName,
                                         String methodName,
                                         @Nullable Throwable error,
                                         @Nullable String message) {

        // Keeps only the first line of the error's message and trims it, with empty results
        // becoming null. For example "Timeout\n at x" becomes "Timeout", and a null error adds
        // nothing to the log line.
        String errorMessage = StringUtils.trimToNull(
                StringUtils.substringBefore(WithMessageOnly.getFrom(error), "\n")
        );

        // A null entity-update list is passed to %d as null and appears as "null"; a list of three
        // updates gives "entitiesUpdates: 3".
        String serviceCallResult = String.format("Service call '%s.%s' %s%s%s, entitiesUpdates: %d",
                serviceName, methodName,
                result.isSuccess() ? "succeeded" : "failed",
                message == null ? "" : String.format(": %s", message),
                errorMessage == null ? "" : String.format(
                        ": %s: %s", error == null ? null : error.getClass().getSimpleName(), errorMessage
                ),
                result.getEntitiesUpdate() == null ? null : result.getEntitiesUpdate().size());

        // The log level follows the result status: success is INFO, displayable errors are WARN,
        // system errors are ERROR, and any status not listed is FATAL.
        switch (result.getResultStatus()) {
            case SUCCESS:
                LOG.info(serviceCallResult, error);
                break;
            case DISPLAYABLE_ERROR:
                LOG.warn(serviceCallResult, error);
                break;
            case SYSTEM_ERROR:
                LOG.error(serviceCallResult, error);
                break;
            case RECOVERABLE_WARNING:
                // Recoverable warnings get a short WARN line without the stack, while the full
                // entry with the throwable goes to INFO.
                LOG.warn(serviceCallResult + " (see full.log)");
                LOG.info(serviceCallResult, error);
                break;
            default:
                LOG.fatal(serviceCallResult, error);
                break;
        }
    }

    /**
     * Пишет конечный xml ответа в выходной поток ответа.
     *
     * @param response      callback с http ответом.
     * @param serviceResult описание результатов вызова сервиса.
     */
    private static void writeResult(@NotNull HttpServletResponse response,
                                    @NotNull ServiceResult serviceResult,
                                    @Nullable ServiceMethodCallStatistic statistic) {
        long timeStart = System.nanoTime();
        // The response is also copied into a StringWriter only when response tracing is on, so
        // there is no buffering cost otherwise.
        Writer logWriter = RESPONSE_LOG.isTraceEnabled() ? new StringWriter() : null;
        try {
            // Encoding and content type must be set before getWriter is called; the servlet API
            // ignores setCharacterEncoding once the writer has been obtained.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/xml");

            final PrintWriter responseWriter = response.getWriter();

            // The anonymous Writer copies everything to the response writer, counts the characters
            // written, and mirrors them into logWriter when tracing.
            final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(new Writer(responseWriter) {
                int count = 0;

                /**
                 * Записывает один символ,
                 * при логировании сохраняя его во внутреннем буфере
                 */
                @Override
                public void write(int c) {
                    responseWriter.write(c);
                    incCount(1);
                    if (logWriter != null) {
                        try {
                            // Failures of the trace copy are swallowed so they can never interrupt
                            // writing the real response.
                            logWriter.write(c);
                        } catch (Throwable ignore) {
                            // ignore
                        }
                    }
                }

                /**
                 * Записывает переданный массив символов,
                 * копируя из него переданное количество символов, начиная с заданного отступа,
                 * при логировании сохраняя их во внутреннем буфере
                 */
                @Override
                public void write(@NotNull char[] cbuf, int off, int len) {
                    responseWriter.write(cbuf, off, len);
                    incCount(len);
                    if (logWriter != null) {
                        try {
                            logWriter.write(cbuf, off, len);
                        } catch (Throwable ignore) {
                            // ignore
                        }
                    }
                }

                /**
                 * Увеличивает счетчик записанных символов
                 */
                private void incCount(int len) {
                    // The count is in characters, not encoded bytes, so multi-byte UTF-8 text
                    // makes the logged figure smaller than the actual payload.
                    count += len;
                }

                @Override
                public void flush() {
                    // Logs the running count on each flush; close logs the final "total" count and
                    // then closes the response writer.
                    logCount("so far");
                    responseWriter.flush();
                }

                /**
                 * Закрывает поток вывода и пишет в лог количество записанных символов
                 */
                @Override
                public void close() {
                    logCount("total");
                    responseWriter.close();
                }

                /**
                 * Логирует количество записанных символов
                 */
                private void logCount(String reason) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Service call result: %d bytes (%.2f MiB) written %s (uncompressed)",
                                count, 1.0 * count / (1024 * 1024), reason));
                    }
                }

            });
            // The body is one UTF-8 XML document with a single result element whose content is
            // written by ServiceResult.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("result");
            serviceResult.writeTo(writer);
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (Exception e) {
            // Any exception while writing is rethrown through RestoException.rethrow, after the
            // finally block has run.
            throw RestoException.rethrow(e);
        } finally {
            // если передана статистика, то пишем фактическое время {@code writeResult}
            long timeFinish = System.nanoTime();
            // Write time is added to the call statistics even when writing failed. The watchdog
            // path and processError pass null statistics and are not timed.
            if(statistic != null){
                statistic.addWriteTime(timeFinish-timeStart);
            }
            try {
                // The trace level is checked again because it can change while the response is
                // being written.
                if (logWriter != null && RESPONSE_LOG.isTraceEnabled()) {
                    RESPONSE_LOG.trace(String.format("Result XML:%n%s", logWriter));
                }
            } catch (Throwable e) {
                LOG.warn.format(e, "Trace failed");
            }
        }
    }

    /**
     * Возвращает HttpServletRequest, если данный метод вызван в рамках обработки вызова сервиса.
     *
     * @return HttpServletRequest или null.
     */
    @Nullable
    public static HttpServletRequest getHttpRequest() {
        // Returns null outside a service call, because processRequestInSession removes the value
        // when the call ends.
        return TL_HTTP_REQUEST.get();
    }

    /**
     * Полностью считывает входящий stream и закрывает его.
     *
     * @param inputStream     источник данных
     * @param isCompressed    сжаты ли данные запроса
     * @return поток байтовых данных, прочитанных из переданного inputStream
     */
    private static InputStream forceReadStream(InputStream inputStream, boolean isCompressed) throws IOException
    {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Performing force read of request...");
            }
            // Reads the whole body into memory, with no size limit, so the servlet's input stream
            // is fully consumed before parsing starts.
            byte[] bytes = ByteStreams.toByteArray(inputStream);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Request size is %d bytes (%s)",
                        bytes.length, isCompressed ? "compressed" : "uncompressed"));
            }
            // The in-memory copy is returned. The original stream is closed in the finally block
            // even when reading fails.
            return new ByteArrayInputStream(bytes);
        } finally {
            inputStream.close();
        }
    }
}
