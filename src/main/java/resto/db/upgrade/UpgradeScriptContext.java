/*
 * Holds the shared state for one database upgrade run: an optional JDBC connection, the database
 * name, the edition, a locale accessor, the affected indexes and per-table processor options. Code
 * that needs the connection goes through getConnection, which fails when the context was built
 * without one. The XML entity DAO is created on first request and then reused. The options map is
 * handed out directly, so entries one caller adds are seen by every later caller.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.QueryBuilder;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.db.upgrade.updaters.AbstractTableProcessor;
import resto.localization.LocaleAccessor;
import resto.utils.Exceptions;

public class UpgradeScriptContext {
    @Nullable
    private final Connection connection;
    @NotNull
    private final String databaseName;
    private XMLEntityDao xmlEntityDao;
    @NotNull
    private String edition;
    private final LocaleAccessor localeAccessor;
    @NotNull
    private final AffectedIndexes affectedIndexes;
    @NotNull
    private final Map<String, Map<AbstractTableProcessor, UpgradeOptions>> options;

    public UpgradeScriptContext(@Nullable Connection connection,
                                @NotNull String databaseName,
                                @NotNull String edition,
                                @NotNull LocaleAccessor localeAccessor) {
        this.affectedIndexes = AffectedIndexes.empty();
        this.options = new HashMap<String, Map<AbstractTableProcessor, UpgradeOptions>>();
        this.connection = connection;
        this.databaseName = databaseName;
        this.edition = edition;
        this.localeAccessor = localeAccessor;
    }

    @NotNull
    public Connection getConnection() {
        // The constructor accepts a null connection, so this check is what stops database work
        // from running without one.
        if (connection == null) {
            throw Exceptions.illegalState("Database connection is not available");
        }
        return connection;
    }

    @NotNull
    public String getDatabaseName() {
        return databaseName;
    }

    @NotNull
    protected XMLEntityDao getXmlDao() {
        // The DAO is built only once, so DBVersion is read a single time per context and later
        // changes to it are not picked up.
        if (xmlEntityDao == null) {
            // entities are written with the revision following the current database revision
            int newRevision = new QueryBuilder("select revision from DBVersion").uniqueResult(getConnection(), 0) + 1;
            xmlEntityDao = new XMLEntityDao(getConnection(), newRevision);
        }

        return xmlEntityDao;
    }

    @NotNull
    public String getEdition() {
        return edition;
    }

    public LocaleAccessor getLocaleAccessor() {
        return localeAccessor;
    }

    @NotNull
    public AffectedIndexes getAffectedIndexes() {
        return affectedIndexes;
    }

    @NotNull
    public Map<String, Map<AbstractTableProcessor, UpgradeOptions>> getOptions() {
        return options;
    }
}
