/*
 * Holds one process-wide RuntimeContext that describes the environment the server runs in. It
 * exposes defaults for host names, home directory, deployment path, context properties and
 * database flags, and subclasses override them. The context can be set once, either strictly or
 * lazily from a supplier, and getRuntimeContext fails until it is set. The console variant forces
 * overrides that turn off background tasks and can move the database period start.
 */
package resto.server;

import java.io.File;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public abstract class RuntimeContext {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Volatile, so a thread reading it outside the lock sees a fully built instance. Once set it
     * is never cleared.
     */
    private static volatile RuntimeContext runtimeContext = null;
    private static final Object RUNTIME_CONTEXT_LOCK = new Object();

    protected boolean usesDatabase = true;
    protected boolean needsLoadDatabase = true;
    protected boolean loadClasses = true;
    protected Properties overrideProperties = new Properties();

    /**
     * The unlocked check fails fast. The check under the lock catches two threads racing past the
     * first one. A second call always throws IllegalStateException naming the context already
     * held.
     */
    public static void setRuntimeContext(@NotNull RuntimeContext runtimeContext) {
        assertContextNotSet();
        synchronized (RUNTIME_CONTEXT_LOCK) {
            assertContextNotSet();
            RuntimeContext.runtimeContext = runtimeContext;
        }
    }

    private static void assertContextNotSet() {
        RuntimeContext context = runtimeContext;
        if (context != null) {
            throw Exceptions.illegalState("Context was already set to %s", new Object[]{context});
        }
    }

    /**
     * The supplier runs at most once and only while holding the lock with no context set. If a
     * context already exists it is returned and the supplier is never called.
     */
    @NotNull
    public static RuntimeContext setRuntimeContextIfNotSet(@NotNull Supplier<RuntimeContext> runtimeContextSupplier) {
        if (runtimeContext == null) {
            synchronized (RUNTIME_CONTEXT_LOCK) {
                if (runtimeContext == null) {
                    runtimeContext = runtimeContextSupplier.get();
                }
            }
        }
        return runtimeContext;
    }

    @NotNull
    public static RuntimeContext getRuntimeContext() {
        RuntimeContext result = runtimeContext;
        if (result == null) {
            throw Exceptions.illegalState("Runtime context is not set");
        }
        return result;
    }

    public String getVirtualServerName() {
        return "Catalina/localhost";
    }

    /**
     * Возвращает имя хоста сервера.
     */
    public String getVirtualHostname() {
        return "localhost";
    }

    /**
     * Возвращает домашнюю директорию сервера.
     */
    public String getRestoServerHome() {
        return ".";
    }

    /**
     * Возвращает путь к развёрнутому приложению.
     */
    @Nullable
    public File getExplodedPath() {
        return null;
    }

    /**
     * Контекстные свойства.
     */
    @NotNull
    public Map<String, String> getContextProperties() {
        return Collections.emptyMap();
    }

    /**
     * Copies the override entries into the given properties, so an override replaces any value
     * already there under the same key; the argument is modified in place.
     */
    public void overrideProperties(Properties properties) {
        if (overrideProperties!=null) {
            properties.putAll(overrideProperties);
        }
    }

    public void onStartupFailed() {
    }

    public boolean usesDatabase() {
        return usesDatabase;
    }

    public boolean needsLoadDatabase() {
        return needsLoadDatabase;
    }

    public boolean isLoadClasses() {
        return loadClasses;
    }

    public Properties getOverrideProperties() {
        return overrideProperties;
    }

    public static RuntimeContext createConsoleContext(boolean loadDatabase) {
        return new ConsoleRuntimeContext(loadDatabase);
    }

    public static class ConsoleRuntimeContext extends RuntimeContext {
        public ConsoleRuntimeContext(boolean loadDatabase) {
            super();
            needsLoadDatabase = loadDatabase;
            getOverrideProperties().setProperty("disable-background-tasks", "true");
            getOverrideProperties().setProperty("startup-log-max-archive-count", "0");
        }

        /**
         * Sets db-period-length-days to the day count that DateUtils.getDaysBetween gives from
         * dbPeriodStart to today, and sets db-period-start to the formatted date. Both are added
         * on top of the overrides from the one-argument constructor.
         */
        public ConsoleRuntimeContext(boolean loadDatabase, @NotNull LocalDate dbPeriodStart) {
            this(loadDatabase);
            LOG.info("Override period start: " + dbPeriodStart);
            int days = DateUtils.getDaysBetween(dbPeriodStart, LocalDate.now());
            getOverrideProperties().setProperty("db-period-length-days", String.valueOf(days));
            getOverrideProperties().setProperty("db-period-start", DateUtils.DATE_FORMATTER.format(dbPeriodStart));
        }
    }
}
