/*
 * Static entry point that hands out the process-wide ServiceLocator, unless the current thread has
 * installed its own through runWithLocator or callWithLocator. The default locator is built lazily
 * in DefaultInstanceHolder from Spring XML configurations, which are chosen by the db-mode and
 * db-shrink-exclusive-mode system properties. It is then wrapped in a caching or context-aware
 * locator. shutdown closes the underlying Spring context. Startup failures are logged with a
 * condensed message and the most relevant cause before being rethrown.
 */
package resto.core;

import com.google.common.base.MoreObjects;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.factory.BeanCreationException;

import resto.RestoException;
import resto.WithMessageOnly;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class RestoServiceLocator {

    /**
     * Read once when the class loads; later changes to the property have no effect.
     */
    public static final boolean DB_MODE = "true".equals(System.getProperty("db-mode"));

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Per-thread override; when it is empty, getInstance falls back to the shared default.
     */
    private static final ThreadLocal<ServiceLocator> OVERRIDEN_LOCATOR = new ThreadLocal<>();
    private static AtomicBoolean dbShrinkExclusiveMode = new AtomicBoolean("true".equals(System.getProperty("db-shrink-exclusive-mode")));

    /**
     * Affects startup only if called before DefaultInstanceHolder is first initialized, because
     * the holder reads the flag once in its static block.
     */
    public static void setDbShrinkExclusiveMode(boolean dbShrinkMode) {
        dbShrinkExclusiveMode.set(dbShrinkMode);
    }

    private RestoServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        ServiceLocator serviceLocator = OVERRIDEN_LOCATOR.get();
        return serviceLocator != null ? serviceLocator : DefaultInstanceHolder.INSTANCE;
    }

    public static @NotNull <T> T get(Class<T> serviceClass) {
        return getInstance().getService(serviceClass);
    }

    public static void runWithLocator(ServiceLocator locator, Runnable runnable) {
        // The previous value is restored instead of cleared, so nested calls each see their own
        // locator and the outer one returns afterwards, even when the runnable throws.
        ServiceLocator oldLocator = OVERRIDEN_LOCATOR.get();
        OVERRIDEN_LOCATOR.set(locator);
        try {
            runnable.run();
        }
        finally {
            OVERRIDEN_LOCATOR.set(oldLocator);
        }
    }

    public static @Nullable <T> T callWithLocator(@NotNull ServiceLocator locator, @NotNull Callable<T> callable) throws Exception {
        ServiceLocator oldLocator = OVERRIDEN_LOCATOR.get();
        OVERRIDEN_LOCATOR.set(locator);
        try {
            return callable.call();
        }
        finally {
            OVERRIDEN_LOCATOR.set(oldLocator);
        }
    }

    public static void shutdown() {
        // Touching the holder builds the Spring context if nothing has yet, so a shutdown before
        // any lookup still creates the context before closing it.
        DefaultInstanceHolder.SPRING_INSTANCE.close();
    }

    /**
     * The JVM initializes this class on first access, so the context is built lazily and only
     * once; if the static block throws, later accesses fail with NoClassDefFoundError.
     */
    private static class DefaultInstanceHolder {
        private static ServiceLocator INSTANCE;
        private static final SpringServiceLocator SPRING_INSTANCE;
        private static final Pattern NESTED_PATTERN = Pattern.compile(" nested exception is");

        static {
            try {
                SpringServiceLocator locator;
                // DB mode combined with shrink mode is rejected, while shrink mode alone uses the
                // dbshrink configuration files.
                if (DB_MODE) {
                    if (dbShrinkExclusiveMode.get()) {
                        throw RestoException.format(
                            "There is no valid DB_MODE configuration to run server in db shrink mode, " +
                            "persistence-db.xml is not provided"
                        );
                    }
                    locator = new SpringServiceLocator(
                        "/spring/resto-services.xml",
                        "/spring/persistence-db.xml"
                    );
                }
                else if (dbShrinkExclusiveMode.get()) {
                    locator = new SpringServiceLocator(
                        "/spring/dbshrink/resto-services.xml",
                        "/spring/dbshrink/persistence-aem.xml"
                    );
                }
                else {
                    locator = new SpringServiceLocator(
                        "/spring/resto-services.xml",
                        "/spring/persistence-aem.xml"
                    );
                }

                // In DB mode, lookups go through CachingServiceLocator; otherwise
                // ContextAwareServiceLocator routes them using the contextSelector bean taken from
                // the new context.
                if (DB_MODE) {
                    INSTANCE = new CachingServiceLocator(locator);
                } else {
                    // default configuration: ContextAwareServiceLocator
                    ServiceContextSelector contextSelector = locator.<ServiceContextSelector>getService(ServiceContextSelector.class, "contextSelector");
                    INSTANCE = new ContextAwareServiceLocator(locator, contextSelector);
                }

                SPRING_INSTANCE = locator;

            } catch (Throwable e) {
                List<Throwable> allCauses = RestoException.getAllCauses(e);
                Throwable lastCause = CollectionsUtil.lastOrNull(allCauses);
                // Picks the first cause that is not a plain wrapper. For example, a
                // BeanCreationException caused by an InvocationTargetException caused by an
                // SQLException picks the SQLException; if every cause is a wrapper, the last cause
                // is used.
                Throwable firstCause = allCauses.stream().filter(c -> {
                    if (c instanceof ExecutionException) {
                        return false;
                    }
                    if (c instanceof InvocationTargetException) {
                        return false;
                    }
                    if (c instanceof BeanCreationException) {
                        return false;
                    }
                    if (c instanceof BeanInstantiationException) {
                        return false;
                    }

                    return true;
                }).findFirst().orElse(null);

                if (firstCause == null && lastCause == null) {
                    LOG.fatal.format(e, "Failed to initialize Spring context (full stacktrace)");
                }
                else {
                    Throwable cause = MoreObjects.firstNonNull(firstCause, lastCause);
                    String springMessage = e.getMessage();
                    {
                        String causeMessage = cause.getMessage();
                        if (causeMessage != null && springMessage != null) {
                            // Example: the message "Error creating bean 'a'; nested exception is
                            // X: boom" with cause message "boom" is cut to "Error creating bean
                            // 'a'; nested exception is X: ".
                            int causeIndex = springMessage.indexOf(causeMessage);
                            if (causeIndex >= 0) {
                                // cut the irrelevant part from the message
                                springMessage = springMessage.substring(0, causeIndex);
                            }
                        }
                    }
                    // Continuing the example, the cut message becomes "Error creating bean 'a';"
                    // followed by a new line starting with "Caused by: X: ".
                    if (springMessage != null) {
                        // The "nested exception is" strings are replaced, keeping the messages separated
                        springMessage = NESTED_PATTERN.matcher(springMessage).replaceAll(System.lineSeparator() + "Caused by:");
                    }
                    LOG.fatal.format(cause,
                            "Failed to initialize Spring context. Normalized Spring message (its useless stacktrace is in trace log):%n%s%s%n",
                            springMessage,
                            WithMessageOnly.getFrom(cause)
                    );

                    // The full Spring stack trace goes only to the trace level, since the fatal
                    // entry already carries the chosen cause.
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Failed to initialize Spring context (full stacktrace)", e);
                    }
                }

                // Whatever was logged, the failure is rethrown, so class initialization fails.
                throw RestoException.rethrow(e);
            }
        }
    }
}
