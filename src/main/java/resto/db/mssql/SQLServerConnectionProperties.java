/*
 * Keeps the user and master JDBC URLs for a SQL Server database, taken from core properties, and
 * opens master connections with them. When the default locale's case conversion is not
 * English-compatible, the constructor rewrites the URLs and default properties through the vendor.
 * It also loads the driver class so DriverManager can find it. Each new connection gets the
 * session language and statement timeout. A failure carries a masked URL and, where possible, a
 * suppressed note with the host's resolved IP.
 */
package resto.db.mssql;

import com.google.common.base.MoreObjects;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.localization.RestoLocale;

/**
 * Параметры подключений к БД microsoft sql server.
 */
public class SQLServerConnectionProperties {

    /**
     * Supplies the language and timeout settings applied in initConnection.
     */
    private final RestoCoreProperties restoProperties;
    private final DbVendor dbVendor;
    private final String userConnectionUrl;
    private final String masterConnectionUrl;
    /**
     * Starts empty and may be replaced by the vendor's locale-safe version; it is passed to every
     * connection.
     */
    private final Properties defaultProperties;

    private SQLServerConnectionProperties(RestoCoreProperties restoProperties,
                                          DbVendor dbVendor,
                                          String userionConnectionUrl,
                                          String masterConnectionUrl) {

        this.restoProperties = restoProperties;
        this.dbVendor = dbVendor;

        // Checked once here to choose the URLs; createConnection checks again only to word its
        // error message.
        boolean caseCompatible = RestoLocale.isCaseConversionEnglishCompatible(Locale.getDefault());

        if (caseCompatible) {
            this.userConnectionUrl = userionConnectionUrl;
            this.masterConnectionUrl = masterConnectionUrl;
        } else {
            this.userConnectionUrl = dbVendor.getLocaleSafeUrl(userionConnectionUrl);
            this.masterConnectionUrl = dbVendor.getLocaleSafeUrl(masterConnectionUrl);
        }

        Properties newDefaultProperties = new Properties();
        defaultProperties = caseCompatible ? newDefaultProperties : dbVendor.getLocaleSafeProperties(newDefaultProperties);

        try {
            // Loading the class lets the driver register with DriverManager; a missing driver
            // fails construction with an unchecked exception.
            Class.forName(dbVendor.getDriverClass().getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public SQLServerConnectionProperties(RestoCoreProperties restoProperties) {
        this(restoProperties, restoProperties.getDbVendor(),
             restoProperties.getDbUserConnectionUrl(),
             restoProperties.getDbMasterConnectionUrl());
    }

    @NotNull
    public Connection createMasterConnection() {
        // Declared outside the try so the catch can close a connection that opened before
        // setAutoCommit failed.
        Connection connMaster = null;
        try {
            connMaster = createConnection(masterConnectionUrl, defaultProperties);
            connMaster.setAutoCommit(true);
            return connMaster;
        } catch (Exception e) {
            DBUtil.close(connMaster);
            throw RestoException.rethrow(e);
        }
    }

    private Connection createConnection(String connectionURL, Properties properties) {
        boolean caseCompatible = RestoLocale.isCaseConversionEnglishCompatible(Locale.getDefault());
        try {
            Connection connection = DriverManager.getConnection(connectionURL, properties);
            try {
                initConnection(connection);
            } catch (RuntimeException e) {
                DBUtil.close(connection);
                throw e;
            }
            return connection;
        } catch (SQLException e) {
            // The message says whether the URL was case-converted, and the URL is masked before it
            // is included.
            RestoException exception = RestoException.wrap(e).format(
                    "Cannot create JDBC connection. Url (%s): %s",
                    caseCompatible ? "original" : String.format("case converted to work around locale '%s'", Locale.getDefault()),
                    DbVendor.getMaskedUrl(connectionURL));
            // The resolved address is attached before the exception is thrown.
            addResolvedIpSuppressedException(exception, connectionURL);
            throw exception;
        }
    }

    /**
     * Public so connections opened elsewhere can get the same language and statement timeout.
     */
    public void initConnection(Connection connection) {
        SqlServerHelper.changeLanguage(connection, restoProperties);
        SqlServerHelper.setStatementTimeout(connection, restoProperties);
    }

    public void addResolvedIpSuppressedException(@NotNull Throwable throwable, @NotNull String connectionURL) {
        // Skipped when the failure already stems from an unknown host, since the host is then
        // known not to resolve.
        if (!RestoException.hasCauseOfType(throwable, UnknownHostException.class)) {
            try {
                String host = dbVendor.getHost(connectionURL);
                // A host of "." is not resolved.
                if (!".".equals(host)) {
                    InetAddress ip = InetAddress.getByName(host);
                    throwable.addSuppressed(RestoException.format("Failed to connect to %s", ip));
                }
            } catch (UnknownHostException | RuntimeException e) {
                throwable.addSuppressed(RestoException.wrap(e)
                        .format("Failed to resolve address we failed to connect", new Object[0]));
            }
        }
    }

    public DbVendor getDbVendor() {
        return dbVendor;
    }

    public String getUserDbName() {
        // The name is read from the stored user URL, which may be the case-converted one.
        return dbVendor.getDbName(userConnectionUrl);
    }

    public String getUserConnectionUrl() {
        return userConnectionUrl;
    }

    public String getMasterConnectionUrl() {
        return masterConnectionUrl;
    }

    @Override
    public String toString() {
        // Only the vendor and the user URL are included; the master URL is left out.
        return MoreObjects.toStringHelper(this)
                .add("dbVendor", dbVendor)
                .add("userConnectionUrl", userConnectionUrl)
                .toString();
    }
}
