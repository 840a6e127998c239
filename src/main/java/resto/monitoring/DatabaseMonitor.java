/*
 * Exposes the user database over JMX as read-only attributes and maintenance operations. Every
 * member looks up SQLServerConnectionProperties from the service locator on each call, so no
 * connection or name is cached. Members that query the server open a master connection in
 * try-with-resources and close it before returning. Restart and backup are handed to
 * DBMaintenanceService, and several operations always throw RestoException instead of acting.
 */
package resto.monitoring;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.DbVendorVersion;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;

@ManagedResource(description = "Параметры БД")
public class DatabaseMonitor {

    /**
     * Reads the database name afresh from the connection properties on every call, so the
     * attributes follow the current configuration.
     */
    private String getDBName() {
        SQLServerConnectionProperties properties = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        return properties.getUserDbName();
    }

    @ManagedAttribute
    public String getDatabaseName() throws SQLException {
        return getDBName();
    }

    @ManagedAttribute
    public String getDatabaseState() throws SQLException {
        // The state lookup is refused for the POSTGRES vendor before any connection is opened.
        if (RestoServiceLocator.get(SQLServerConnectionProperties.class).getDbVendor() == DbVendor.POSTGRES)
            throw RestoException.format("Not supported for PostgreSQL");
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            DatabaseInfo db = new DatabaseInfo(getDBName(), c);
            return db.getState();
        }
    }

    @ManagedAttribute
    public long getDatabaseFileSize() throws SQLException {
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            // Locates the data file of the named database through the master connection; when no
            // file is found, the size is reported as 0 rather than failing.
            File file = SqlServerHelper.getDatabaseDataFile(c, getDBName());
            return file == null ? 0 : file.length();
        }
    }

    @ManagedOperation
    public void restartDatabase() {
        DBMaintenanceService.restartDB();
    }

    @ManagedOperation
    public boolean restoreDatabaseWithAllowDataLoss() {
        throw RestoException.format("Not supported since 4.2");
    }

    @ManagedOperation
    public void makeBackupNow() {
        DBMaintenanceService.manualBackupNow();
    }

    @ManagedAttribute
    public String getSqlServerVersion() {
        String version = DbVendorVersion.getSafe();
        // An unavailable version is reported as an empty string, so this attribute never returns
        // null.
        return version == null ? "" : version;
    }

    @ManagedOperation
    public boolean isMultiUserMode() throws SQLException {
        throw RestoException.format("Not supported since 4.0");
    }

    @ManagedOperation
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "rollbackImmediate", description = "Откатывать ли транзакции других пользователей")
    })
    public void setSingleUserMode(boolean rollbackImmediate) throws SQLException {
        // Both mode switches act on the database named by getDBName through a short-lived master
        // connection; rollbackImmediate is passed through unchanged.
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            SqlServerHelper.setSingleUserMode(c, getDBName(), rollbackImmediate);
        }
    }

    @ManagedOperation
    public void setMultiUserMode() throws SQLException {
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            SqlServerHelper.setMultiUserMode(c, getDBName());
        }
    }
}
