/*
 * Looks up table and view metadata through a JDBC DatabaseMetaData and caches each table it finds
 * under its qualified name. getTableMetadata wraps getTableMetadataImpl so callers do not handle
 * SQLException. getTableMetadataImpl checks the cache first, then changes the case of catalog,
 * schema and name to match how the database stores identifiers, and calls getTables. It scans for
 * a row whose TABLE_NAME equals the requested name ignoring case. That row is handed to a new
 * RestoTableMetadata along with the same DatabaseMetaData and the extras flag; tables that are not
 * found are not cached, so each repeat lookup queries again.
 */
package resto.db.hibernate.metadata;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class RestoDatabaseMetadata {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Source of every lookup; the same object is also passed to each RestoTableMetadata built
     * here.
     */
    @NotNull
    private DatabaseMetaData jdbcMetadata;
    /**
     * Keyed by identifier(catalog, schema, name) in the caller's spelling, so "orders" and
     * "ORDERS" get separate entries even when they resolve to the same table.
     */
    @NotNull
    private final Map<String, RestoTableMetadata> tables = new HashMap<String, RestoTableMetadata>();
    /**
     * Table types passed to getTables, so rows of any other type are never returned.
     */
    @NotNull
    private final String[] types = new String[]{"TABLE", "VIEW"};
    /**
     * Not read by this class except to pass it to each RestoTableMetadata.
     */
    private boolean extras;

    /**
     * A null jdbcMetadata is rejected with IllegalArgumentException before any field is set.
     */
    public RestoDatabaseMetadata(@NotNull DatabaseMetaData jdbcMetadata, boolean extras) {
        if (jdbcMetadata == null) {
            reportNull(0);
        }

        this.jdbcMetadata = jdbcMetadata;
        this.extras = extras;
    }

    /**
     * Returns null when no table or view matches; an SQLException is rethrown through
     * RestoException.rethrow.
     */
    @Nullable
    public RestoTableMetadata getTableMetadata(@NotNull String name, @Nullable String schema, @Nullable String catalog, boolean isQuoted) {
        if (name == null) {
            reportNull(1);
        }

        try {
            return this.getTableMetadataImpl(name, schema, catalog, isQuoted);
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Nullable
    private RestoTableMetadata getTableMetadataImpl(@NotNull String name, @Nullable String schema, @Nullable String catalog, boolean isQuoted) throws SQLException {
        if (name == null) {
            reportNull(2);
        }

        // A cache hit returns before any database call is made.
        String identifier = identifier(catalog, schema, name);
        RestoTableMetadata table = this.tables.get(identifier);
        if (table != null) {
            return table;
        }

        ResultSet rs = null;
        try {
            // Match the case in which the database stores identifiers
            if (isQuoted && this.jdbcMetadata.storesMixedCaseQuotedIdentifiers()) {
                // Quoted names are kept exactly as given when the database preserves quoted mixed
                // case.
                rs = this.jdbcMetadata.getTables(catalog, schema, name, this.types);
            } else if ((isQuoted && this.jdbcMetadata.storesUpperCaseQuotedIdentifiers())
                    || (!isQuoted && this.jdbcMetadata.storesUpperCaseIdentifiers())) {
                // Upper-cases each non-null part with Locale.ROOT so the default locale's case
                // rules cannot change the name; for example, unquoted "orders" is searched as
                // "ORDERS".
                rs = this.jdbcMetadata.getTables(catalog != null ? catalog.toUpperCase(Locale.ROOT) : null,
                        schema != null ? schema.toUpperCase(Locale.ROOT) : null,
                        name.toUpperCase(Locale.ROOT), this.types);
            } else if ((isQuoted && this.jdbcMetadata.storesLowerCaseQuotedIdentifiers()) || (!isQuoted && this.jdbcMetadata.storesLowerCaseIdentifiers())) {
                rs = this.jdbcMetadata.getTables(catalog != null ? catalog.toLowerCase(Locale.ROOT) : null,
                        schema != null ? schema.toLowerCase(Locale.ROOT) : null,
                        name.toLowerCase(Locale.ROOT), this.types);
            } else {
                // Reached for unquoted names when the database stores them in mixed case, or when
                // none of the checked storage modes is reported; all parts are passed unchanged.
                rs = this.jdbcMetadata.getTables(catalog, schema, name, this.types);
            }

            String tableName;
            // getTables treats name as a pattern in which '_' and '%' are wildcards, so several
            // rows may come back; rows are skipped until TABLE_NAME equals name ignoring case, and
            // running out of rows means the table was not found.
            do {
                if (!rs.next()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace.format("Table not found: %s", new Object[]{name});
                    }

                    return null;
                }

                tableName = rs.getString("TABLE_NAME");
            } while (!name.equalsIgnoreCase(tableName));

            // Built while rs still sits on the matching row and before the finally block closes
            // it, so the constructor has to read what it needs from rs right away.
            table = new RestoTableMetadata(rs, jdbcMetadata, extras);
            this.tables.put(identifier, table);
            return table;

        } finally {
            // rs is still null only if a DatabaseMetaData call threw before getTables returned.
            if (rs != null) {
                rs.close();
            }
        }
    }

    @NotNull
    private static String identifier(@Nullable String catalog, @Nullable String schema, @NotNull String name) {
        if (name == null) {
            reportNull(3);
        }

        StringBuilder qualifiedName = new StringBuilder();
        if (catalog != null) {
            qualifiedName.append(catalog).append('.');
        }

        if (schema != null) {
            qualifiedName.append(schema).append('.');
        }

        String result = qualifiedName.append(name).toString();
        if (result == null) {
            reportNull(4);
        }

        return result;
    }

    /**
     * Builds a message and throws; codes 0 to 3 throw IllegalArgumentException for a null
     * jdbcMetadata in the constructor or a null name in getTableMetadata, getTableMetadataImpl or
     * identifier, and code 4 throws IllegalStateException for a null result from identifier.
     */
    private static void reportNull(int i) {
        String format;
        switch (i) {
            case 4:
                format = "@NotNull method %s.%s must not return null";
                break;
            default:
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        }

        String defaultArg;
        switch (i) {
            case 4:
                defaultArg = "resto/db/hibernate/metadata/RestoDatabaseMetadata";
                break;
            default:
                defaultArg = "jdbcMetadata";
        }

        Object[] args;
        switch (i) {
            case 4:
                args = new Object[2];
                break;
            default:
                args = new Object[3];
        }

        switch (i) {
            case 4:
                args[0] = "resto/db/hibernate/metadata/RestoDatabaseMetadata";
                break;
            default:
                args[0] = defaultArg;
                break;
            case 1:
            case 2:
            case 3:
                args[0] = "name";
        }

        switch (i) {
            case 4:
                args[1] = "identifier";
                break;
            default:
                args[1] = "resto/db/hibernate/metadata/RestoDatabaseMetadata";
        }

        switch (i) {
            case 4:
                break;
            default:
                args[2] = "<init>";
                break;
            case 1:
                args[2] = "getTableMetadata";
                break;
            case 2:
                args[2] = "getTableMetadataImpl";
                break;
            case 3:
                args[2] = "identifier";
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (i) {
            case 4:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
