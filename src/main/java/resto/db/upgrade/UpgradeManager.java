/*
 * Creates or upgrades the database when the server starts. A missing database is created (on the
 * configured vendor, PostgreSQL or MSSQL) with the full schema, and every known upgrade script is
 * recorded as done. An existing database is upgraded: the scripts not yet recorded in UpgradeScripts
 * run their JDBC part, then the schema is brought to the mapping (DDL skipped by the index masks is
 * logged), then the subclass runs the old scripts' steps around entity loading. The DB lock tables,
 * the global lock, the DBVersion row and the rows of deleted entities info and shrink info are set
 * up on the way.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbShrinkInfo;
import resto.db.DbVendor;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.deleted.DeletedEntitiesInfoDao;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.jdbc.JdbcTableMetadata;
import resto.db.lock.DbLockManager;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.db.revisions.RevisionDao;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.utils.log4j.RestoLogger;

public abstract class UpgradeManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Table of the upgrade scripts run on the database. */
    private static final String SCRIPTS_TABLE = "UpgradeScripts";

    @NotNull
    private final UpgradeScriptsConfiguration upgradeScriptsConfiguration;
    @NotNull
    private final HibernateConfiguration hibernateConfiguration;
    @NotNull
    private final RevisionDao revisionDao;
    @NotNull
    private final DeletedEntitiesInfoDao deletedEntitiesInfoDao;
    @NotNull
    private final DbLockManager dbLockManager;

    private volatile boolean freshDBCreated;
    /** Scripts not recorded as done when the server started; cleared when the upgrade is over. */
    @NotNull
    private volatile List<UpgradeScript> notExecutedScripts = Collections.emptyList();
    private final List<DdlInfo> skippedDdls = Collections.synchronizedList(new ArrayList<>());

    protected UpgradeManager(@NotNull UpgradeScriptsConfiguration upgradeScriptsConfiguration,
                             @NotNull HibernateConfiguration hibernateConfiguration,
                             @NotNull RevisionDao revisionDao,
                             @NotNull DeletedEntitiesInfoDao deletedEntitiesInfoDao,
                             @NotNull DbLockManager dbLockManager) {
        this.upgradeScriptsConfiguration = upgradeScriptsConfiguration;
        this.hibernateConfiguration = hibernateConfiguration;
        this.revisionDao = revisionDao;
        this.deletedEntitiesInfoDao = deletedEntitiesInfoDao;
        this.dbLockManager = dbLockManager;
    }

    /**
     * Runs the old scripts' step that follows the schema initialization.
     */
    protected abstract void runUpgradeScriptsAfterSchemaInit();

    /**
     * Runs the old scripts' step that follows the loading of the entities.
     */
    public abstract void runUpgradeScriptsAfterServerInitialization();

    public boolean isFreshDBCreated() {
        return freshDBCreated;
    }

    /**
     * Upgrade scripts are waiting to run (or to finish their later steps).
     */
    public boolean isUpgradeNeeded() {
        return !notExecutedScripts.isEmpty();
    }

    public void createOrUpgradeDatabase() {
        RestoUpgradeProperties properties = RestoServiceLocator.get(RestoUpgradeProperties.class);
        freshDBCreated = createDatabaseIfNotExists();
        try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
            dbLockManager.initialize(connection);
            if (RestoServiceLocator.get(RestoProperties.class).isDbGlobalLockEnabled()) {
                dbLockManager.acquireLock(connection, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            }
            ensureScriptsTableExists(connection);
            if (DBUtil.isPostgreSQL(connection)) {
                // the GUIDs of generated SQL (DBUtil.getGuidNewIdFunction) come from this extension
                DBUtil.execute(connection, "CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\"");
            }
            DBUtil.commit(connection);

            if (freshDBCreated) {
                LOG.info("Creating database schema");
                updateSchema(connection, properties);
                for (UpgradeScript script : upgradeScriptsConfiguration.getScripts()) {
                    insertScriptInfo(connection, script);
                }
                DBUtil.commit(connection);
            } else {
                Set<String> executed = loadExecutedScripts(connection);
                notExecutedScripts = upgradeScriptsConfiguration.getScripts().stream()
                        .filter(script -> !executed.contains(script.getId()))
                        .collect(Collectors.toUnmodifiableList());
                if (isUpgradeNeeded()) {
                    if (!properties.isAutoupgradeDb()) {
                        throw RestoException.format("Database upgrade is required (%d upgrade scripts), but autoupgrade-db is off",
                                notExecutedScripts.size());
                    }
                    LOG.info.format("Upgrading database: %d upgrade scripts to run", notExecutedScripts.size());
                    backupBeforeUpgrade(connection, properties);
                    runScriptsJdbcStep();
                }
                updateSchema(connection, properties);
            }
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot create or upgrade database");
        }

        HibernateSession.exec(() -> {
            revisionDao.initDbVersion();
            deletedEntitiesInfoDao.initDeletedEntitiesInfo();
            if (TypedCriteria.forClass(DbShrinkInfo.class).uniqueResult() == null) {
                HibernateSession.get().save(new DbShrinkInfo());
            }
        });
        runUpgradeScriptsAfterSchemaInit();
    }

    /**
     * Creates the user database when the server has none.
     *
     * @return true when it was created
     */
    private boolean createDatabaseIfNotExists() {
        SQLServerConnectionProperties connectionProperties = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        String databaseName = connectionProperties.getUserDbName();
        try (Connection master = connectionProperties.createMasterConnection()) {
            boolean created = false;
            if (!SqlServerHelper.dbExists(master, databaseName)) {
                LOG.info.format("Database %s not found, creating it", databaseName);
                SqlServerHelper.createNewDatabase(master, databaseName, null, null);
                created = true;
            }
            if (connectionProperties.getDbVendor() == DbVendor.MSSQL) {
                SqlServerHelper.enableReadCommittedSnapshot(master, databaseName);
                SqlServerHelper.disableAutoShrink(master, databaseName);
                SqlServerHelper.disableAutoClose(master, databaseName);
            }
            return created;
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot create database %s", databaseName);
        }
    }

    private static void ensureScriptsTableExists(Connection connection) {
        if (!DBUtil.tableExists(connection, SCRIPTS_TABLE)) {
            DBUtil.execute(connection, String.format("CREATE TABLE %s (ExecutedScript %s NOT NULL, ExecutionDate %s NOT NULL, BuildNumber %s)",
                    SCRIPTS_TABLE, DBUtil.getCharTypeName(connection, 255), DBUtil.getDateTimeTypeName(connection),
                    DBUtil.getCharTypeName(connection, 64)));
        }
    }

    private static Set<String> loadExecutedScripts(Connection connection) {
        Set<String> result = new HashSet<>();
        new QueryBuilder("SELECT ExecutedScript FROM " + SCRIPTS_TABLE).executeQuery(connection, rs -> {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        });
        return result;
    }

    /**
     * Records the script as run on the database.
     */
    protected static void insertScriptInfo(@NotNull Connection connection, @NotNull UpgradeScript script) {
        new QueryBuilder("INSERT INTO " + SCRIPTS_TABLE + " (ExecutedScript, ExecutionDate, BuildNumber) VALUES (?, ?, ?)",
                script.getId(), new Timestamp(System.currentTimeMillis()), Version.getCurrentVersion().getFullVersion())
                .executeUpdate(connection);
    }

    private static void backupBeforeUpgrade(Connection connection, RestoUpgradeProperties properties) {
        if (properties.isDbBackupBeforeUpgrade() && SqlServerHelper.getDbVendor() == DbVendor.MSSQL) {
            try {
                LOG.info("Backing up database before upgrade");
                SqlBackupHelper.backup(connection, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Cannot back up database before upgrade");
            }
        }
    }

    /**
     * Runs the JDBC part of every script not run yet; the scripts other than old ones are recorded as
     * done right after it (old ones by the step of the subclass that completes them).
     */
    private void runScriptsJdbcStep() {
        new DefaultUpgradeScriptRunner("upgrade scripts") {
            @Override
            protected void afterScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) {
                super.afterScriptExecuted(upgradeScript, context);
                if (!(upgradeScript instanceof OldUpgradeScript)) {
                    insertScriptInfo(context.getConnection(), upgradeScript);
                    DBUtil.commit(context.getConnection());
                }
            }
        }.runScripts(notExecutedScripts);
    }

    /**
     * Brings the schema to the Hibernate mapping; the statements the index settings exclude are
     * kept for logSkippedDdls.
     */
    private void updateSchema(Connection connection, RestoUpgradeProperties properties) {
        List<DdlInfo> ddls = new ArrayList<>();
        if (!DBUtil.isPostgreSQL(connection)) {
            ddls.addAll(hibernateConfiguration.generateRestoreTableNamesCaseScripts(connection));
        }
        ddls.addAll(hibernateConfiguration.generateUpdateScript(connection, null));
        for (DdlInfo ddl : ddls) {
            String skipReason = ddl.matchesAny(properties.isDbCreateIndexes(),
                    properties.getDbSkipCreateIndexes(), properties.getDbSkipDeleteIndexes());
            if (skipReason != null) {
                LOG.debug.format("Skipping DDL (%s): %s", skipReason, ddl.getDdl());
                skippedDdls.add(ddl);
                continue;
            }
            LOG.info.format("Executing DDL: %s", ddl.getDdl());
            DBUtil.execute(connection, ddl.getDdl());
        }
        DBUtil.commit(connection);
    }

    /**
     * Runs the old scripts still waiting through the runner.
     */
    protected void upgradeData(@NotNull UpgradeScriptRunner runner) {
        List<OldUpgradeScript> oldScripts = notExecutedScripts.stream()
                .filter(OldUpgradeScript.class::isInstance)
                .map(OldUpgradeScript.class::cast)
                .collect(Collectors.toList());
        runner.runScripts(oldScripts);
    }

    /**
     * Ends the upgrade: no script waits any more.
     */
    protected void clearNotExecutedScripts() {
        notExecutedScripts = Collections.emptyList();
    }

    /**
     * Fails when an upgrade script is not recorded as run on the database.
     */
    public void assertDatabaseIsUpToDate() {
        Set<String> executed = HibernateSession.exec(() -> loadExecutedScripts(HibernateSession.getJDBCConnection()));
        List<String> missing = upgradeScriptsConfiguration.getScripts().stream()
                .map(UpgradeScript::getId)
                .filter(id -> !executed.contains(id))
                .collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw RestoException.format("Database is not up to date, upgrade scripts not run: %s", missing);
        }
    }

    /**
     * Logs the tables of the database that the mapping does not know.
     */
    public void logCustomTables() {
        Set<String> mapped = hibernateConfiguration.getTableMappings().keySet();
        Collection<String> custom = new LinkedHashSet<>();
        HibernateSession.execReadonly(() -> {
            for (JdbcTableMetadata table : DBUtil.getExistingUserTables(HibernateSession.getJDBCConnection())) {
                if ("TABLE".equalsIgnoreCase(table.getType()) && !mapped.contains(DBUtil.toSafeCase(table.getName()))) {
                    custom.add(table.toString());
                }
            }
        });
        if (!custom.isEmpty()) {
            LOG.info.format("Tables not in the database mapping (%d): %s", custom.size(), custom);
        }
    }

    /**
     * Logs the DDL statements the upgrade skipped because of the index settings.
     */
    public void logSkippedDdls() {
        synchronized (skippedDdls) {
            for (DdlInfo ddl : skippedDdls) {
                LOG.warn.format("Skipped DDL: %s", ddl);
            }
        }
    }
}
