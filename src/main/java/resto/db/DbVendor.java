/*
 * Describes each supported database vendor as an enum constant that knows its JDBC driver class,
 * URL prefix and names, and how to read values back out of a connection URL. Host and database
 * names are not parsed by hand but asked of the registered driver through findDriverValue, so a
 * driver accepting the URL must already be registered with DriverManager. MSSQL upper-cases
 * property names when the default locale does not upper-case like English, while POSTGRES passes
 * them through unchanged. getQueryString wraps the vendor-specific unwrapQueryString so callers
 * get either query text or an exception in a pair instead of a thrown error.
 */
package resto.db;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sourceforge.jtds.jdbc.JtdsPreparedStatement;

import org.jetbrains.annotations.NotNull;
import org.postgresql.jdbc.PgStatement;

import resto.RestoException;
import resto.localization.RestoLocale;
import resto.utils.Pair;

/**
 * Nice list of various jdbc drivers with their specifics.
 *
 */
@SuppressWarnings({"unused", "ForLoopReplaceableByForEach"})
public enum DbVendor {
    // Served by the jTDS driver; its URL property names are read back through findDriverValue.
    MSSQL {
        @Override
        public Class<? extends Driver> getDriverClass() {
            return net.sourceforge.jtds.jdbc.Driver.class;
        }

        @Override
        public String getDbName(String url) {
            // DATABASENAME and SERVERNAME are matched case-insensitively against the names the
            // jTDS driver reports for the URL.
            return DbVendor.findDriverValue(url, "DATABASENAME");
        }

        @Override
        public String getMasterDbName() {
            return "master";
        }

        @Override
        public String getHost(String url) {
            return DbVendor.findDriverValue(url, "SERVERNAME");
        }

        @Override
        public String getName() {
            return MSSQL_VENDOR_NAME;
        }

        @Override
        public String getJdbcUrlPrefix() {
            return MSSQL_JDBC_URL_PREFIX;
        }

        @Override
        public String getLocaleSafeUrl(@NotNull String url) {
            if (RestoLocale.isCaseConversionEnglishCompatible(Locale.getDefault())) {
                return url;
            }

            // property names are upper-cased with the root locale so that the driver's own case conversion does not depend on the default locale
            StringBuffer sb = new StringBuffer();
            Matcher matcher = CONNECTION_STRING_PROPERTY_NAME_PATTERN.matcher(url);
            // Each match is a name including its trailing '=', e.g. ';user=sa' gives 'user=' and
            // becomes ';USER=sa'; appendReplacement copies the text between matches unchanged, and
            // names hold no '$' or '\', so the replacement needs no quoting.
            while (matcher.find()) {
                String name = matcher.group(1);
                matcher.appendReplacement(sb, name.toUpperCase(Locale.ROOT));
            }
            matcher.appendTail(sb);
            return sb.toString();
        }

        @Override
        public Properties getLocaleSafeProperties(@NotNull Properties properties) {
            if (RestoLocale.isCaseConversionEnglishCompatible(Locale.getDefault())) {
                return properties;
            }

            // A new Properties is built only in the converting case; otherwise the caller's own
            // instance is returned, so callers should not assume a copy.
            Properties upperCasedRoot = new Properties();

            for (Enumeration<?> names = properties.propertyNames(); names.hasMoreElements(); ) {
                String key = (String) names.nextElement();
                String value = properties.getProperty(key);

                // getProperty yields null for entries whose value is not a String, so such entries
                // are dropped rather than copied.
                if (value != null) {
                    upperCasedRoot.setProperty(key.toUpperCase(Locale.ROOT), value);
                }
            }
            return upperCasedRoot;
        }

        @NotNull
        @Override
        protected String unwrapQueryString(@NotNull Statement statement) throws SQLException {
            // The result is whatever the unwrapped jTDS statement's toString produces; unwrap
            // throws SQLException if the statement does not wrap that class, which getQueryString
            // turns into the error half of its pair.
            JtdsPreparedStatement jtdsStatement = statement.unwrap(JtdsPreparedStatement.class);
            String queryString = String.valueOf(jtdsStatement);
            return queryString;
        }

    },
    POSTGRES {
        @Override
        public Class<? extends Driver> getDriverClass() {
            return org.postgresql.Driver.class;
        }

        @Override
        public String getDbName(String url) {
            // PGDBNAME and PGHOST are the names looked up among the properties the PostgreSQL
            // driver reports for the URL.
            return DbVendor.findDriverValue(url, "PGDBNAME");
        }

        @Override
        public String getMasterDbName() {
            // The constant's value is also the name of the database returned here, so the vendor
            // name doubles as the master database name.
            return POSTGRES_VENDOR_NAME;
        }

        @Override
        public String getHost(String url) {
            return DbVendor.findDriverValue(url, "PGHOST");
        }

        @Override
        public String getName() {
            return POSTGRES_VENDOR_NAME;
        }

        @Override
        public String getJdbcUrlPrefix() {
            return POSTGRES_JDBC_URL_PREFIX;
        }

        @Override
        public String getLocaleSafeUrl(@NotNull String url) {
            return url;
        }

        @Override
        public Properties getLocaleSafeProperties(@NotNull Properties properties) {
            return properties;
        }

        @NotNull
        @Override
        protected String unwrapQueryString(@NotNull Statement statement) throws SQLException {
            PgStatement pgStatement = statement.unwrap(PgStatement.class);
            String queryString = String.valueOf(pgStatement);
            return queryString;
        }

    };

    private static final Pattern CONNECTION_STRING_PROPERTY_NAME_PATTERN = Pattern.compile("(?<=;)([-_0-9a-zA-Z]+=)");
    // The greedy leading '.*' selects the last 'password=' and the lazy group runs to the next ';'
    // or the end, e.g. ';user=sa;password=pw1;x=1' gives group 1 'pw1'; matching ignores case, so
    // 'PASSWORD=' is found as well.
    private static final Pattern CONNECTION_STRING_PASSWORD_PATTERN = Pattern.compile(".*password=(.+?)($|;.*)", Pattern.CASE_INSENSITIVE);

    public static final String MSSQL_VENDOR_NAME = "mssql";
    public static final String POSTGRES_VENDOR_NAME = "postgres";
    public static final String MSSQL_JDBC_URL_PREFIX = "jdbc:jtds:sqlserver";
    public static final String POSTGRES_JDBC_URL_PREFIX = "jdbc:postgresql";

    public abstract Class<? extends Driver> getDriverClass();

    public abstract String getDbName(String url);

    public abstract String getMasterDbName();

    public abstract String getHost(String postgresUrl);

    public abstract String getName();

    public abstract String getJdbcUrlPrefix();

    public abstract String getLocaleSafeUrl(@NotNull String url);

    public abstract Properties getLocaleSafeProperties(@NotNull Properties properties);

    @NotNull
    protected abstract String unwrapQueryString(@NotNull Statement statement) throws SQLException;

    @NotNull
    public Pair<String, Exception> getQueryString(@NotNull ResultSet resultSet) {
        try {
            Statement statement = resultSet.getStatement();
            if (statement == null) {
                return Pair.create(null, null);
            } else {
                return getQueryString(statement);
            }
        }
        catch (SQLException se) {
            Pair<String, Exception> errorResult = Pair.create(null, se);
            return errorResult;
        }
    }

    @NotNull
    public Pair<String, Exception> getQueryString(@NotNull Statement statement) {
        // RuntimeException is caught as well, so a failure inside unwrap or the driver's toString
        // also comes back in the pair.
        try {
            return Pair.create(unwrapQueryString(statement), null);
        }
        catch (SQLException | RuntimeException e) {
            Pair<String, Exception> errorResult = Pair.create(null, e);
            return errorResult;
        }
    }

    @NotNull
    public static String getMaskedUrl(@NotNull String url) {
        // hides the password value of the connection string
        Matcher matcher = CONNECTION_STRING_PASSWORD_PATTERN.matcher(url);
        if (matcher.find()) {
            String pwd = matcher.group(1);
            url = url.replace(pwd, "***");
        }
        return url;
    }

    public static String findDriverValue(String url, String propertyName) {
        try {
            // getPropertyInfo is called with null info, so the reported values come from what the
            // driver parses out of the URL.
            final Driver driver = DriverManager.getDriver(url);
            DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(url, null);
            for (DriverPropertyInfo info : propertyInfo) {
                if (propertyName.equalsIgnoreCase(info.name)) {
                    return info.value;
                }
            }
        } catch (SQLException e) {
            // The password is masked before the URL goes into either exception message below.
            String maskedUrl = getMaskedUrl(url);
            // SQLState 08001 or the 'No suitable driver' message is reported as an unrecognised
            // URL, and the error lists every vendor's prefix, e.g. [jdbc:jtds:sqlserver,
            // jdbc:postgresql].
            if ((e.getSQLState() != null && e.getSQLState().startsWith("08001")) || "No suitable driver".equals(e.getMessage())) {
                Collection<String> expectedPrefixes = Arrays.stream(DbVendor.values()).map(dbVendor -> dbVendor.getJdbcUrlPrefix()).collect(Collectors.toList());
                throw RestoException
                        .wrap(e)
                        .format("No suitable driver found. One of prefixes expected: %s, but found: %s", expectedPrefixes, maskedUrl);
            }
            throw RestoException
                    .wrap(e)
                    .format("Driver error while extracting value of property '%s' from jdbc url: %s (SQLState: %s)", propertyName, maskedUrl, e.getSQLState());
        }
        // Reached only when the driver reports no property of that name; the method throws here
        // rather than returning null.
        throw RestoException.format("Unable to get value of jdbc connection property: %s", propertyName);
    }

}
