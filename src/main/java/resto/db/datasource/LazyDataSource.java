/*
 * Keeps one shared LazyDataSource whose Hikari settings are built when it is created but applied
 * only on the first connection request. getInstance and getConnection both use LOCK with a double
 * check on a volatile field, so creation and the one-time copy of config each happen once.
 */
package resto.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoCoreProperties;

/**
 * Инициализация пула соединений при первом запросе
 */
public class LazyDataSource extends RestoDataSource {

    @Nullable
    private static volatile LazyDataSource instance;
    private volatile boolean initialized;

    private static final Object LOCK = new Object();

    @NotNull
    public static LazyDataSource getInstance(@NotNull RestoCoreProperties restoCoreProperties) {
        // Only the properties passed on the first call are used; later arguments are ignored once
        // instance is set.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new LazyDataSource(restoCoreProperties);
                }
            }
        }
        return instance;
    }

    private LazyDataSource(@NotNull RestoCoreProperties restoCoreProperties) {
        super(restoCoreProperties, true);
        initialized = false;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (isClosed()) {
            throw new SQLException("HikariDataSource " + this + " has been closed.");
        }
        if (!initialized) {
            synchronized (LOCK) {
                if (!initialized) {
                    // The super constructor used here left this pool unconfigured, so copying the
                    // stored config is what gives it a URL, driver and pool settings before Hikari
                    // opens the pool.
                    config.copyStateTo(this);
                    initialized = true;
                }
            }
        }
        return super.getConnection();
    }
}
