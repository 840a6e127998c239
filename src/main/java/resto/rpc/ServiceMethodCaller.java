/*
 * Wraps one reflected service operation so it can be run with profiling, a per-thread validation
 * context, request tracking and kill-reason reporting. A subclass supplies callInSpecificMode.
 * Both call and restApiCall time the whole call and install a fresh ValidationContext while it
 * runs. They then run the subclass logic and pair its result with side-effect info from the
 * utility. Subclasses reach the service implementation through invokeWithCallInfo, which registers
 * the RequestInfo for the current thread. The static context helpers save and restore the previous
 * thread value, so nested calls see their own context and the outer one returns afterwards.
 */
package resto.rpc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.InterruptedServiceCallException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.utils.Exceptions;
import resto.utils.log4j.LastLogEventAppender;
import resto.utils.log4j.RestoLogger;
import resto.utils.profiling.Profiler;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.ValidationContext;

public abstract class ServiceMethodCaller {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reflective handle to call(Object[], RequestInfo, Map), resolved once in the static block
     * below.
     */
    public static final Method CALL_METHOD;

    /** Thread local validation context. */
    private static final ThreadLocal<ValidationContext> TL_VALIDATION_CONTEXT = new ThreadLocal<ValidationContext>();

    public static final EntitiesCutoffStrategy ENTITY_SERIALIZATION_STRATEGY = EntitiesCutoffStrategies.getPersistedEntityStrategy();

    static {
        // Added to the root logger once per class load, with a supplier so each logged event can
        // be tied to the request running on its thread.
        final Appender lastLogEventAppender =
                new LastLogEventAppender("ServiceMethodCaller", ActivityManager::getCurrentRequestInfo);
        Logger.getRootLogger().addAppender(lastLogEventAppender);

        try {
            // The parameter types must match call exactly; if that signature changes, the lookup
            // fails and the rethrow makes class initialisation fail.
            CALL_METHOD = ServiceMethodCaller.class.getDeclaredMethod("call", Object[].class, RequestInfo.class, Map.class);
        } catch (NoSuchMethodException e) {
            throw RestoException.rethrow(e);
        }
    }

    @NotNull
    private ServiceMethodCallerUtility utility;

    protected final ServiceCaller<?> serviceCaller;
    protected final Method method;
    private final String[] argumentNames;
    protected final boolean dontSendEntityUpdates;
    private final Profiler methodProfiler;

    /**
     * Constructor.
     *
     * @param serviceCaller is service caller.
     */
    protected ServiceMethodCaller(@NotNull ServiceCaller<?> serviceCaller, @NotNull Method method, @NotNull ServiceMethodCallerUtility utility) {
        if (!method.isAnnotationPresent(resto.caller.Op.class)) {
            throw RestoException.format("Method should have @Op annotation: %s", method);
        }

        this.serviceCaller = serviceCaller;
        this.method = method;
        this.utility = utility;
        // Declaring class simple name plus method name, e.g. "Foo.bar"; getMethodReference builds
        // the same string.
        final String methodName = method.getDeclaringClass().getSimpleName() + "." + method.getName();
        this.methodProfiler = new Profiler("Service method " + methodName);
        argumentNames = getArgumentNames(method);
        dontSendEntityUpdates = method.getAnnotation(Op.class).dontSendEntityUpdates();
    }

    public String getMethodReference() {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    private static String[] getArgumentNames(Method method) {
        Annotation ann[][] = method.getParameterAnnotations();
        String[] argumentNames = new String[ann.length];
        Collection<String> names = new HashSet<String>();
        for (int i = 0; i < ann.length; i++) {
            String name = null;
            for (Annotation a : ann[i]) {
                if (a instanceof Arg) {
                    name = ((Arg) a).value();
                    // Only the first @Arg on a parameter is used.
                    break;
                }
            }
            if (name == null)
                throw Exceptions.illegalState(
                        "Annotation @Arg not present for parameter #%d %s of method %s",
                        i+1, method.getParameterTypes()[i].getName(), method);
            // HashSet.add returns false on a repeat, e.g. @Arg("id") on parameters 1 and 3 fails
            // with "#3" and the name "id".
            if (!names.add(name))
                throw Exceptions.illegalState(
                        "Duplicate argument name for parameter #%d %s of method %s: %s",
                        i+1, method.getParameterTypes()[i].getName(), method, name);
            argumentNames[i] = name;
        }
        return argumentNames;
    }

    /**
     * Calls service method in specific mode.
     *
     * @param methodArgs is arguments
     * @return result of the call
     * @throws Exception if something goes wrong
     */
    @Nullable
    abstract Object callInSpecificMode(@NotNull Object[] methodArgs, @NotNull RequestInfo requestInfo, @Nullable Integer entitiesRevision) throws Exception;

    /**
     * Main method of calling services.
     *
     * @param methodArgs is arguments of service call
     * @return result of the call
     * @throws Exception if something goes wrong
     */
    public ServiceMethodCallResult call(
            @NotNull Object[] methodArgs, @NotNull final RequestInfo requestInfo, @NotNull final Map<SpecialArg, Object> specialArgs) throws Exception {
        // Started before the context is built, so the profile also covers side-effect collection.
        final long start = methodProfiler.begin();
        // Null when the special arg is absent; the subclass receives it as a nullable revision.
        final Integer entitiesRevision = (Integer) specialArgs.get(SpecialArg.ENTITIES_VERSION);

        final ValidationContext context = new ValidationContext(
                "ServiceMethodCaller",
                RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfXmlCharacters(),
                requestInfo.isEnableWarnings()
        );
        try {
            // Side-effect info is gathered only after the subclass returns, and only on success.
            // Unlike restApiCall, this path adds no kill-reason wrapping of its own and leaves the
            // Hibernate session as it is.
            return invokeWithContext(context, () -> {
                Object result = callInSpecificMode(methodArgs, requestInfo, entitiesRevision);
                ServiceResultSideEffectsInfo sideEffectsInfo = utility.getSideEffectsInfo(this, specialArgs);
                return new ServiceMethodCallResult(result, sideEffectsInfo);
            });
        } finally {
            methodProfiler.end(start);
        }
    }

    /**
     * Main method of calling services.
     *
     * @param methodArgs is arguments of service call
     * @return result of the call
     * @throws Exception if something goes wrong
     */
    public ServiceMethodCallResult restApiCall(
            @NotNull Object[] methodArgs,
            @NotNull final RequestInfo requestInfo,
            @NotNull HttpHeaders headers
    ) throws Exception {
        final long start = methodProfiler.begin();
        final ValidationContext context = new ValidationContext(
                "RestApiCaller",
                RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfXmlCharacters(),
                requestInfo.isEnableWarnings()
        );
        try {
            return invokeWithContext(context, () -> {
                // The REST path never passes an entities revision and takes its side-effect info
                // from the HTTP headers instead of the special-arg map.
                Object result = callInSpecificMode(methodArgs, requestInfo, null);
                ServiceResultSideEffectsInfo sideEffectsInfo = utility.getSideEffectsInfo(this, headers);
                return new ServiceMethodCallResult(result, sideEffectsInfo);
            });
        } catch (Exception e) {
            // Replaced only when the request has been killed; otherwise the original exception is
            // rethrown.
            throw wrapWithKillReasonIfInterrupted(requestInfo, e);
        } finally {
            // Closes any Hibernate session still open on this thread after success or failure,
            // before the profiler stops.
            if (HibernateSession.isOpened()) {
                HibernateSession.close();
            }
            methodProfiler.end(start);
        }
    }

    public boolean isSendEntityUpdate(@Nullable String clientType) {
        return !dontSendEntityUpdates;
    }

    @Contract(pure = true)
    @NotNull
    private static Exception wrapWithKillReasonIfInterrupted(@NotNull RequestInfo callInfo, @NotNull Exception e) {
        // For requests not killed, the same exception instance comes back unchanged.
        if (!callInfo.isKilled())
            return e;

        // Keeps the warning flag and interrupted thread and adds the killer and kill reason, with
        // the original as cause. trimToEmpty turns a null reason into "" and " timeout " into
        // "timeout".
        if (e instanceof InterruptedServiceCallException) {
            final InterruptedServiceCallException cause = (InterruptedServiceCallException) e;
            return new InterruptedServiceCallException(
                    cause.isWarning(),
                    callInfo.getKiller(),
                    cause.getInterruptedThread(),
                    cause, RestoServerErrors.Service_call_has_been_interrupted, StringUtils.trimToEmpty(callInfo.getKillReason()));
        } else {
            return DisplayableException
                    .message(RestoServerErrors.Service_call_has_been_interrupted)
                    .messageBody(StringUtils.trimToEmpty(callInfo.getKillReason()))
                    .code(Err.RMS_43751_1)
                    .cause(e);
        }
    }

    /**
     * Drops the thread's value instead of restoring an earlier one, so the next
     * getValidationContext creates a new implicit context.
     */
    public static void removeValidationContext() {
        TL_VALIDATION_CONTEXT.remove();
    }

    @NotNull
    public static ValidationContext getValidationContext() {
        // Lazily creates an implicit context named after the calling stack element, with warnings
        // off. It is stored for the thread, so later calls there reuse it until it is removed or
        // replaced.
        ValidationContext context = TL_VALIDATION_CONTEXT.get();

        if (context == null) {
            final boolean xmlChars = RestoServiceLocator.get(RestoCoreProperties.class).isDbStrictValidationOfXmlCharacters();
            final String ownerName = String.format("implicit for %s", ReflectionUtil.getCallerStackElement());
            context = new ValidationContext(ownerName, xmlChars, false);
            setValidationContext(context);
            LOG.debug.format("Creating implicit validation context for thread %s: %s", Thread.currentThread(), context);
            if (LOG.isTraceEnabled()) {
                // The exception is built only to log a stack trace at trace level and is never
                // thrown.
                LOG.trace.stacktrace(RestoException.format("Creating implicit validation context for thread %s: %s", Thread.currentThread(), context));
            }
        }

        return context;
    }

    /**
     * Returns the previous value, possibly null, so callers can put it back; passing null leaves
     * the thread with no context.
     */
    private static ValidationContext setValidationContext(@Nullable ValidationContext context) {
        final ValidationContext oldContext = TL_VALIDATION_CONTEXT.get();
        TL_VALIDATION_CONTEXT.set(context);
        return oldContext;
    }

    /**
     * The finally restores the outer context even when the runnable throws, so a failure cannot
     * leave this context installed.
     */
    public static void invokeWith(@NotNull ValidationContext context, @NotNull Runnable runnable) {
        final ValidationContext previous = setValidationContext(context);
        try {
            runnable.run();
        } finally {
            setValidationContext(previous);
        }
    }

    @NotNull
    private static <T> T invokeWithContext(@NotNull ValidationContext context, @NotNull Callable<T> callable) throws Exception {
        final ValidationContext previous = setValidationContext(context);
        try {
            return callable.call();
        } finally {
            setValidationContext(previous);
        }
    }

    public String[] getArgumentNames() {
        // Returns a copy so callers cannot change the stored names.
        return argumentNames.clone();
    }

    public String getName() {
        return method.getName();
    }

    public Method getMethod() {
        return method;
    }

    public Profiler getMethodProfiler() {
        return methodProfiler;
    }

    @NotNull
    public ServiceMethodCallerUtility getUtility() {
        return utility;
    }

    protected @Nullable Object invokeWithCallInfo(@NotNull Object[] methodArgs, @NotNull RequestInfo requestInfo) throws Exception {
        return invokeWithCallInfo(requestInfo, () -> {
            try {
                // Invokes the reflected method on the implementation the service caller returns,
                // with the arguments in @Arg order; any exception goes through
                // RestoException.rethrow.
                return method.invoke(serviceCaller.getServiceImpl(), methodArgs);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
    }

    private static <T> T invokeWithCallInfo(@NotNull RequestInfo requestInfo, @NotNull Callable<T> callable) throws Exception {
        // The request info stays registered for this thread while the callable runs.
        Thread previousThread = ActivityManager.setRequestInfoForCurrentThread(requestInfo);
        try {
            return callable.call();
        } catch (Exception e) {
            // Kill-reason wrapping happens here too, so subclass paths get it even through call.
            throw wrapWithKillReasonIfInterrupted(requestInfo, e);
        } finally {
            // Restores state only when the activity manager returned a previous thread. That
            // thread is written back into the request info, and the manager's thread locals are
            // cleared.
            if (previousThread != null) {
                requestInfo.setCurrentThread(previousThread);
                ActivityManager.clearAllThreadLocals();
            }
        }
    }

    /**
     * Callable for subclasses that invoke the service with the argument list passed through
     * XMLConverter.deepClone instead of the original array.
     */
    protected class CloningParamsMethodInvoker implements Callable<Object> {

        @NotNull
        private final RequestInfo callInfo;

        @NotNull
        private final Object[] methodArgs;

        public CloningParamsMethodInvoker(@NotNull Object[] methodArgs, @NotNull RequestInfo callInfo) {
            this.methodArgs = methodArgs;
            this.callInfo = callInfo;
        }

        @Override
        @Nullable
        public Object call() throws Exception {
            final List<Object> clonedArgs = XMLConverter.INSTANCE
                    .deepClone(Arrays.asList(methodArgs), false);
            return invokeWithCallInfo(clonedArgs.toArray(), callInfo);
        }
    }
}
