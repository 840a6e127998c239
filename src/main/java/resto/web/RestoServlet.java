/*
 * Provides an abstract HTTP servlet base that sends GET, PUT and POST through one pipeline: set
 * the logging context, check the server's startup state, adjust the thread's priority and name,
 * then call the subclass's process method. The startup check hands the runtime manager a
 * processing-info object. That object looks up annotations on the called remote service method,
 * which it finds from the path info and the methodName parameter. init installs a runtime context
 * and starts the server, optionally inside a shared static thread group that destroy later clears.
 */
package resto.web;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.MemoryLeakUtils;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.rpc.NotAuthorized;
import resto.rpc.NotLicensed;
import resto.rpc.RPCHeaders;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.ServiceCaller;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServicesRegistry;
import resto.server.RuntimeContext;
import resto.server.TomcatContext;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public abstract class RestoServlet extends HttpServlet {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by every instance: the first init that finds a thread-group name creates the group,
     * later inits reuse it, and destroy clears it after invalidating caches tied to it.
     */
    private static AtomicReference<ThreadGroup> mainThreadGroup = new AtomicReference<>(null);

    /**
     * Numbers startup threads so each gets a distinct name, e.g. startup-1, then startup-2.
     */
    private static AtomicInteger startupThreadCounter = new AtomicInteger(0);

    /**
     * Priority of the thread while it processes a request.
     */
    protected int threadPriority = Thread.NORM_PRIORITY;

    /** Кодировка сервлета. */
    public static final String ENCODING = "UTF-8";

    /**
     * All three verbs share one path; other HTTP verbs keep HttpServlet's default handling.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        doProcessWithLog(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        doProcessWithLog(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doProcessWithLog(request, response);
    }

    private void doProcessWithLog(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Sets the request flag and a wrapper exception tagged with this entry point in the
            // diagnostic context before any processing, so both are in place for everything logged
            // during the request.
            MdcUtils.putIsRequest(true);
            MdcUtils.putStacktraceWrapper(StacktraceWrapperException.getInstance("RestoServlet.doProcessWithLog"));

            doProcess(request, response);
        } catch (Throwable t) {
            LOG.warn.format(t, "Error processing request %s", request.getRequestURL());
            throw RestoException.rethrow(t);
        }
    }

    /**
     * Presence test over getAnnotationForRemoteCall, so it also throws when the named service
     * lacks the method.
     */
    private static boolean isAnnotationPresentForRemoteCall(HttpServletRequest request, Class<? extends Annotation> cls) {
        return getAnnotationForRemoteCall(request, cls) != null;
    }

    /**
     * The path info minus its leading slash is the service name (for example, /users gives users),
     * and the methodName parameter names the method. Returns null when there is no path info or no
     * such service, but throws when the service exists and the method does not. An annotation on
     * the method wins over one on the service class.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Annotation> T getAnnotationForRemoteCall(HttpServletRequest request, Class<? extends T> cls) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return null;
        }
        String serviceName = pathInfo.substring(1);
        ServiceCaller<?> serviceCaller = ServicesRegistry.INSTANCE.getServiceCaller(serviceName);
        if (serviceCaller == null) {
            return null;
        }
        String methodName = request.getParameter("methodName");
        ServiceMethodCaller methodCaller = serviceCaller.getMethodCaller(methodName);
        if (methodCaller == null) {
            throw Exceptions.illegalArgument("Service method %s.%s not found",
                                             serviceName, methodName);
        }
        T result = methodCaller.getMethod().getAnnotation(cls);
        if (result == null) {
            result = serviceCaller.getServiceClass().getAnnotation(cls);
        }
        return result;
    }

    /**
     * Returns true if the called service method or its service is annotated with {@link NotLicensed}.
     */
    protected static boolean isNotLicensedRequest(HttpServletRequest request) {
        return isAnnotationPresentForRemoteCall(request, NotLicensed.class);
    }

    /**
     * Returns true unless the called service method or its service is annotated with {@link NotAuthorized}.
     */
    protected static boolean isAuthorizedRequest(HttpServletRequest request) {
        return !isAnnotationPresentForRemoteCall(request, NotAuthorized.class);
    }

    /**
     * Returns true if the called service method or its service is annotated with
     * @{@link resto.rpc.RefuseWhileStarting}.
     *
     * @see ServiceUnavailableException
     * @see resto.rpc.RefuseWhileStarting
     */
    protected boolean shouldRefuseWhileStarting(HttpServletRequest request) {
        return isAnnotationPresentForRemoteCall(request, RefuseWhileStarting.class);
    }

    private void doProcessWithoutChecks(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Captured at entry; the finally block uses this copy to decide whether the priority needs
        // resetting.
        int priority = threadPriority;
        Thread currentThread = Thread.currentThread();
        // Kept so the container thread gets its own name back: a thread named exec-1 becomes
        // exec-1@host for the request and exec-1 again afterwards.
        String currentThreadOriginalName = currentThread.getName();
        // Both flags are read once per request, so the finally block undoes exactly the changes
        // made at the start.
        final boolean isDisableThreadPriorities = RestoServiceLocator.get(RestoProperties.class).isDisableThreadPriorities();
        final boolean isHttpProcessorsThreadRenameToRemoteHost = RestoServiceLocator.get(RestoProperties.class).isHttpProcessorsThreadRenameToRemoteHost();
        try {
            if (!isDisableThreadPriorities) {
                currentThread.setPriority(threadPriority);
            }
            if (isHttpProcessorsThreadRenameToRemoteHost) {
                currentThread.setName(currentThreadOriginalName + '@' + request.getRemoteHost());
            }

            process(request, response);
        } catch (Exception e) {
            LOG.warn.format(e, "Exception in %s", getClass().getName());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            // Resets only when priorities were changed and the configured value differs from
            // normal; a failed reset is logged rather than thrown, so it cannot replace the
            // request's outcome.
            if (!isDisableThreadPriorities && priority != Thread.NORM_PRIORITY) {
                try {
                    currentThread.setPriority(Thread.NORM_PRIORITY);
                } catch (Exception ignored) {
                    LOG.warn.format("Cannot restore thread priority to normal %s",
                            currentThread);
                }
            }
            if (isHttpProcessorsThreadRenameToRemoteHost) {
                currentThread.setName(currentThreadOriginalName);
            }
        }
    }

    private void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The processing info tells the runtime manager whether the call needs a license and how
        // to treat it before startup; a refusal arrives as ServiceUnavailableException.
        try {
            RestoServiceLocator.get(RuntimeManager.class).
                    assertStarted(new RestoServletRequestProcessingInfo(request));
        } catch (ServiceUnavailableException e) {
            LOG.warn.format(e, "Couldn't process request %s?%s",
                            request.getRequestURI(), request.getQueryString());
            // A refused request gets 403 and an auth-result header holding the connection result's
            // enum name, and process is never reached.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setHeader(RPCHeaders.AUTH_RESULT.getName(), e.getConnectionResult().name());
            return;
        }
        doProcessWithoutChecks(request, response);
    }

    /**
     * Describes how a request must be handled while the server is not yet started.
     */
    class RestoServletRequestProcessingInfo implements RequestProcessingInfo {
        /**
         * The remote call is inspected again each time the runtime manager asks, not once at
         * construction.
         */
        private final HttpServletRequest request;

        RestoServletRequestProcessingInfo(final HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public boolean isLicenseRequired() {
            return !isNotLicensedRequest(request);
        }

        @Override
        public RequestProcessingType getProcessingType() {
            // A RefuseWhileStarting annotation on the method or its service selects rejection;
            // every other call, including requests without path info, gets AWAIT_STARTED.
            if (shouldRefuseWhileStarting(request)) {
                return RequestProcessingType.REJECT_WHILE_STARTING;
            } else {
                return RequestProcessingType.AWAIT_STARTED;
            }
        }
    }

    /**
     * Runs only after the startup check passes; any Exception it throws turns into a 500 response.
     */
    protected abstract void process(HttpServletRequest request,
                                    HttpServletResponse response) throws Exception;

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // Only the first servlet to initialize creates the context; later ones receive the
            // existing one, cast here to read its preloaded properties.
            final TomcatContext assignedContext = (TomcatContext)RuntimeContext.
                    setRuntimeContextIfNotSet(() -> new TomcatContext(config));
            RestoServiceLocator.
                    setDbShrinkExclusiveMode(assignedContext.getPreloadedProperties().isDbShrinkExclusiveMode());
            // The system property takes precedence over the context property; when neither is set
            // the name is null and startup runs on the calling thread.
            final String threadGroupName = CollectionsUtil.firstNotNull(System.getProperty("resto.threadgroup.name"),
                    RuntimeContext.getRuntimeContext().getContextProperties().get("resto.threadgroup.name")
                , null);
            if (threadGroupName == null) {
                startupServer();
            } else {
                // updateAndGet makes group creation atomic, so concurrent inits share one group.
                ThreadGroup threadGroup = mainThreadGroup.updateAndGet(old -> (old == null) ?
                        new ThreadGroup(threadGroupName) : old);
                Thread startupThread = new Thread(threadGroup, () -> startupServer(),
                        "startup-"+startupThreadCounter.incrementAndGet());
                startupThread.start();
                // join keeps init synchronous while startup runs inside the named group; an
                // interruption lands in the catch below.
                startupThread.join();
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Servlet initialized: " + getServletConfig().getServletName());
            }
        } catch (Throwable e) {
            LOG.fatal.format(e, "Mandatory servlet startup failed: '%s'. Forcing system exit",
                             config.getServletName());
            RuntimeContext.getRuntimeContext().onStartupFailed();
            throw new ServletException(e);
        }
    }

    private static void startupServer() {
        // In DB-shrink exclusive mode startupNow is called; otherwise startupLater is called.
        if (RestoServiceLocator.get(RestoProperties.class).isDbShrinkExclusiveMode()) {
            RestoServiceLocator.get(RuntimeManager.class).startupNow(false);
        } else {
            RestoServiceLocator.get(RuntimeManager.class).startupLater(true);
        }
    }

    @Override
    public void destroy() {
        // Shuts the runtime down before invalidating the group's caches and clearing the
        // reference, so a later init creates a fresh group.
        RestoServiceLocator.get(RuntimeManager.class).shutdown();
        MemoryLeakUtils.invalidateCachesByThreadGroup(mainThreadGroup.get());
        mainThreadGroup.set(null);
    }

    protected void forward(HttpServletRequest request,
                           HttpServletResponse response,
                           String path) throws IOException, ServletException {
        // The path is resolved against the servlet context.
        RequestDispatcher rd = getServletContext().getRequestDispatcher(path);
        rd.forward(request, response);
    }

    @Nullable
    public static String readCookie(HttpServletRequest request, String name) {
        // Returns the value of the first cookie whose name matches exactly (case-sensitive), or
        // null when there are no cookies or no match.
        String value = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    value = cookie.getValue();
                    break;
                }
            }
        }
        return value;
    }
}
