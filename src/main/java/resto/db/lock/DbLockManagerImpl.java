/*
 * Maintains a single-row database lock per lock id so that only one server instance works against
 * a database at a time, and records server events in a SystemEvent table. initialize must run
 * first: it creates or checks the DBLock and SystemEvent tables and then loads the owner
 * fingerprints that later UPDATE and INSERT statements write. acquireLock, renewLock and
 * releaseLock all start from fetchExistingLock, which also stores the database clock in
 * timestampNow. Wait times are computed against that stored clock, so reads must come before the
 * arithmetic that uses them. A rival marks a held lock with timestampBreak. A live holder clears
 * the mark in renewLock. A mark that outlives the break timeout lets the rival take the lock.
 */
package resto.db.lock;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.StatementProcessor;
import resto.db.datasource.RestoDataSource;
import resto.db.upgrade.FillFactorGroup;
import resto.net.NetSettingsRetriever;
import resto.server.SystemEventType;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class DbLockManagerImpl implements DbLockManager {
  private static final RestoLogger LOG = RestoLogger.getLogger();

  // fields
  private final RestoProperties restoProperties;
  /**
   * Database CURRENT_TIMESTAMP read by the last fetchExistingLock that found a row, so elapsed
   * times use the database clock rather than this JVM's clock; a fetch that finds no row leaves
   * the previous value in place.
   */
  private @Nullable Date timestampNow = null;
  /**
   * Identity this instance writes into instanceId when it takes the lock; renew and release match
   * rows against it, so a row carrying a different value is treated as held by someone else.
   */
  private @Nullable Guid instanceId;
  /**
   * Holder instance for which the breaking diagnostics were last emitted; repeated failed acquires
   * against the same holder skip the event log and DB_LOCK_BREAKING event.
   */
  private @Nullable Guid instanceIdToBreak;
  /**
   * Host, port, version and start time written into lock and event rows; the client address stays
   * null here because the SQL fills it from the connection.
   */
  private @NotNull ServerVolatileInfo info;
  /**
   * Starts as an empty fingerprint and is replaced in initialize; until then the owner_* values
   * written are whatever the no-argument constructor holds.
   */
  private @NotNull ServerFingerPrintsInfo owner = new ServerFingerPrintsInfo();

  /**
   * Builds the fixed server details once; a hostname lookup failure is not fatal and only yields
   * the placeholder "unknown".
   */
  public DbLockManagerImpl(
      final @NotNull RestoProperties restoProperties,
      final @NotNull RestoEnvironment restoEnvironment,
      final @NotNull NetSettingsRetriever netSettingsRetriever
  ) {
    this.restoProperties = restoProperties;

    this.instanceId = restoEnvironment.getInstanceId();

    String hostname;
    try {
      // The canonical name can involve a DNS lookup, so any exception is caught and only traced.
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (Exception e) {
      if (LOG.isTraceEnabled())
        LOG.trace("Cannot get own hostname", e);
      hostname = "unknown";
    }

    // Takes the port from the first entry of the net settings; an empty collection would make
    // next() throw and abort construction.
    final int httpPort = netSettingsRetriever.getNetSettings().iterator().next().getSecondStrict();

    this.info = new ServerVolatileInfo(
        null,
        hostname,
        httpPort,
        Version.getCurrentVersion().getLongDescription(),
        restoEnvironment.getStartTimeMillis()
    );
  }

  /**
   * Table checks must precede the fingerprint load, and callers must run this before acquiring,
   * since the lock and event statements reference every column created here.
   */
  @Override
  public void initialize(final @NotNull Connection connection) {
    ensureLockTableValidImpl(connection);
    ensureSystemEventTableValid(connection);

    owner = ServerFingerPrintsInfo.newInfoWithoutDb();
  }

  /**
   * An existing DBLock is only validated, never altered; only a missing table is created, with id
   * as primary key so each lock id maps to one row.
   */
  private void ensureLockTableValidImpl(final @NotNull Connection connection) {
    final String stringType = DBUtil.getCharTypeName(connection);
    final String guidType = DBUtil.getGuidTypeName(connection);
    final String dateTimeType = DBUtil.getDateTimeTypeName(connection);
    final String tsType = DBUtil.getTimestampTypeName(connection);

    // Must list every column the lock statements read or write; a table lacking any of them is
    // rejected below rather than upgraded.
    final String[] columns = {
      "id"
        , "instanceId"
        , "timestampRefresh"
        , "timestampBreak"
        , "info_clientIpAddress"
        , "info_hostname"
        , "info_httpPort"
        , "info_serverVersion"
        , "info_startupDate"
        , "owner_crmId"
        , "owner_hwId"
        , "owner_dbId"
        , "owner_installationPath"
    };

    if (DBUtil.tableExists(connection, "DBLock")) {
      // A present table with missing columns aborts start-up with an error instead of being
      // repaired.
      if (!DBUtil.columnsExist(connection, "DBLock", columns)) {
        throw RestoException.code(Err.RMS_40864_1).format(
            "Table DBLock is missing or it missing required columns. Please do not try to downgrade database, it is NOT supported. Ensure you connecting only ONE instance of iikoServer to specified database.");
      }
    } else {
      LOG.warn.format("Recreating lock table: DBLock");
      DBUtil.createOrAlterTable(
          connection,
          "DBLock",
          Pair.create("id", guidType + " not null"),
          Pair.create("instanceId", guidType),
          Pair.create("timestampRefresh", tsType),
          Pair.create("timestampBreak", tsType),
          Pair.create("info_clientIpAddress", stringType),
          Pair.create("info_hostname", stringType),
          Pair.create("info_httpPort", "int"),
          Pair.create("info_serverVersion", stringType),
          Pair.create("info_startupDate", dateTimeType),
          Pair.create("owner_crmId", stringType),
          Pair.create("owner_hwId", stringType),
          Pair.create("owner_dbId", guidType),
          Pair.create("owner_installationPath", stringType)
      );

      // The primary key on id is what limits each lock id to one row; fetchExistingLock still logs
      // if it sees more than one.
      DBUtil.updateColumnsPK(
          connection,
          "DBLock",
          FillFactorGroup.DEFAULT.getValue(),
          Collections.singletonList(Pair.create("id", guidType + " not null"))
      );
    }
  }

  /**
   * Unlike DBLock, SystemEvent is always passed through createOrAlterTable, so missing columns are
   * added on every start, and columns no longer used are removed afterwards.
   */
  private void ensureSystemEventTableValid(final @NotNull Connection connection) {
    final String stringType = DBUtil.getCharTypeName(connection);
    // The eventType column is built with a separate character type from the other strings, using
    // the 20 argument, and holds SystemEventType names.
    final String stringTypeEventType = DBUtil.getCharTypeName(connection, 20);
    final String textType = DBUtil.getTextTypeName(connection);
    final String guidType = DBUtil.getGuidTypeName(connection);
    final String dateTimeType = DBUtil.getDateTimeTypeName(connection);
    final String tsType = DBUtil.getTimestampTypeName(connection);

    DBUtil.createOrAlterTable(
        connection,
        "SystemEvent",
        Pair.create("id", guidType + " not null")
        , Pair.create("instanceId", guidType + " not null")
        , Pair.create("timestampDb", tsType + " not null")
        , Pair.create("dateTimeServer", dateTimeType + " not null")
        , Pair.create("eventType", stringTypeEventType + " not null")
        , Pair.create("description", textType + " not null")
        , Pair.create("info_clientIpAddress", stringType)
        , Pair.create("info_hostname", stringType)
        , Pair.create("info_httpPort", "int")
        , Pair.create("info_serverVersion", stringType)
        , Pair.create("info_startupDate", dateTimeType)
        , Pair.create("owner_crmId", stringType)
        , Pair.create("owner_hwId", stringType)
        , Pair.create("owner_dbId", guidType)
        , Pair.create("owner_installationPath", stringType)

    );

    // Indices touching date and revision are dropped before those columns, since a column still
    // used by an index generally cannot be dropped.
    DBUtil.dropAffectedIndices(connection
        , "SystemEvent"
        , "date"
        , "revision"
    );

    // Each drop is conditional, so these steps do nothing on a table that already lacks the column
    // and can run on every start.
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "date");
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "department");
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "lastModifyNode");
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "revision");
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "severity");
    DBUtil.dropColumnIfExists(connection, "SystemEvent", "type");
  }

  /**
   * Returns null when no row matches; as a side effect refreshes timestampNow, which acquireLock
   * and renewLock rely on after calling this.
   */
  @Override
  public @Nullable DBLock fetchExistingLock(
      final @NotNull Connection connection,
      final @NotNull Guid lockId
  ) throws SQLException, RestoException {
    // Holder lets the result-set lambda pass the row out, since a lambda cannot assign an
    // enclosing local variable.
    final AtomicReference<DBLock> dbLock = new AtomicReference<>();

    // Timestamp columns are read through a dialect-specific expression that yields a date-time
    // value readable by getTimestamp.
    final String timestampRefreshClause = String.format(
        "     , %s timestampRefresh\n",
        DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampRefresh")
    );

    final String timestampBreakClause = String.format(
        "     , %s timestampBreak\n",
        DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampBreak")
    );

    // Selecting CURRENT_TIMESTAMP in the same query gives the database time at the read, so
    // staleness is measured on one clock with the stored timestamps.
    new QueryBuilder(""
        + "SELECT id                                                                  \n"
        + "     , instanceId                                                          \n"
        + timestampRefreshClause
        + timestampBreakClause
        + "     , info_clientIpAddress                                                \n"
        + "     , info_hostname                                                       \n"
        + "     , info_httpPort                                                       \n"
        + "     , info_serverVersion                                                  \n"
        + "     , info_startupDate                                                    \n"
        + "     , owner_crmId                                                         \n"
        + "     , owner_hwId                                                          \n"
        + "     , owner_dbId                                                          \n"
        + "     , owner_installationPath                                              \n"
        + "     , CURRENT_TIMESTAMP timestampNow                                      \n"
        + "  FROM DBLock                                                              \n"
        + " WHERE id = ?                                                              \n"
        + ";                                                                          \n"
        ,
        lockId
    )
        .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
        .executeQuery(connection, rs -> {

          // A missing row leaves the result null and timestampNow untouched.
          if (!rs.next()) {
            dbLock.set(null);
          } else {
            dbLock.set(new DBLock(
                Objects.requireNonNull(DBUtil.getGuid(rs, "id", connection)),
                DBUtil.getGuid(rs, "instanceId", connection),
                rs.getTimestamp("timestampRefresh"),
                rs.getTimestamp("timestampBreak"),
                new ServerVolatileInfo(
                    rs.getString("info_clientIpAddress"),
                    rs.getString("info_hostname"),
                    rs.getInt("info_httpPort"),
                    rs.getString("info_serverVersion"),
                    rs.getTimestamp("info_startupDate")
                ),
                ServerFingerPrintsInfo.loadedInfo(
                    rs.getString("owner_crmId"),
                    rs.getString("owner_hwId"),
                    DBUtil.getGuid(rs, "owner_dbId", connection),
                    rs.getString("owner_installationPath")
                )
            ));
            // Only set when a row exists; later waits use this together with the row's timestamps.
            this.timestampNow = rs.getTimestamp("timestampNow");

            // A second row with the same id is only logged; the first row read wins.
            if (rs.next()) {
              final RestoException re = RestoException.code(Err.RMS_40864_2)
                  .format("Too many lock entries with id: %s", lockId);
              LOG.error.stacktrace(re);
              // logged only, the first entry is used
            }
          }
        });

    return dbLock.get();
  }

  /**
   * Ensures the row exists, then tries one conditional UPDATE that claims it; one updated row
   * means success, zero means the error thrown below with an estimate of how long to wait.
   */
  @Override
  public @NotNull DBLock acquireLock(
      final @NotNull Connection connection,
      final @NotNull Guid lockId
  ) throws SQLException, RestoException {
    // First read also sets timestampNow used by the wait arithmetic in the failure branch.
    DBLock existingDbLock = fetchExistingLock(connection, lockId);
    if (existingDbLock == null) {
      // A missing row is created empty, with instanceId null, so the UPDATE below can claim it
      // through its instanceId IS NULL case.
      new QueryBuilder(""
          + "INSERT INTO DBLock (id) VALUES (?)",
          lockId)
          .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
          .executeUpdate(connection);

      // Re-read after the insert; no row even now is reported as an error rather than retried.
      existingDbLock = fetchExistingLock(connection, lockId);
      if (existingDbLock == null) {
        throw RestoException.code(Err.RMS_40864_3).format("Lock not found after insert: %s", lockId);
      }
    }

    LOG.info(String.format("Trying to acquire lock for db. Existing: %s", existingDbLock));

    // A value of zero or less disables the matching takeover rule in the SQL and its wait estimate
    // below.
    final int dbLockStaleTimeoutSec = restoProperties.getDbLockStaleTimeoutSec();
    final int dbLockBreakTimeoutSec = restoProperties.getDbLockBreakTimeoutSec();

    // AND binds tighter than OR, so the row is claimed when it is free or ours, or stale past the
    // stale timeout, or break-marked without a refresh for the break timeout, or when the no-wait
    // flag is set and every non-null owner fingerprint matches ours. Bind values follow
    // placeholder order exactly: nine SET values, lockId, instanceId, each timeout twice, the
    // flag, then four fingerprints. Both dialect strings use the same order.
    final int acquireResult = new QueryBuilder(
        (DBUtil.isPostgreSQL(connection)
            ? ""
            + "UPDATE DBLock                                                                                  \n"
            + "   SET instanceId = ?                                                                          \n"
            + "     , timestampRefresh = CURRENT_TIMESTAMP                                                    \n"
            + "     , timestampBreak = NULL                                                                   \n"
            + "     , info_clientIpAddress = host(inet_client_addr())::varchar(255)                           \n" // PostgreSQL only
            + "     , info_hostname = ?                                                                       \n"
            + "     , info_httpPort = ?                                                                       \n"
            + "     , info_serverVersion = ?                                                                  \n"
            + "     , info_startupDate = ?                                                                    \n"
            + "     , owner_crmId = ?                                                                         \n"
            + "     , owner_hwId = ?                                                                          \n"
            + "     , owner_dbId = ?                                                                          \n"
            + "     , owner_installationPath = ?                                                              \n"
            + " WHERE id = ?                                                                                  \n"
            + "   AND ((instanceId IS NULL OR instanceId = ?)                                                 \n"
            + "    -- stale lock (hours ago):                                                                 \n"
            + "    OR ? > 0                                                                                   \n"
            + "   AND timestampRefresh < CURRENT_TIMESTAMP - CAST(? || ' seconds' AS INTERVAL)                \n"
            + "    -- lock not renewed after we touch it:                                                     \n"
            + "    OR ? > 0                                                                                   \n"
            + "   AND timestampRefresh < timestampBreak                                                       \n"
            + "   AND timestampBreak < CURRENT_TIMESTAMP - CAST(? || ' seconds' AS INTERVAL)                  \n"
            + "    -- most likely our 'own' stale lock                                                        \n"
            + "    OR CAST(? AS int) > 0                                                                      \n"
            + "   AND (owner_crmId IS NULL OR owner_crmId = ?)                                                \n"
            + "   AND (owner_hwId IS NULL OR owner_hwId = ?)                                                  \n"
            + "   AND (owner_dbId IS NULL OR owner_dbId = ?)                                                  \n"
            + "   AND (owner_installationPath IS NULL OR owner_installationPath = ?)                          \n"
            + "       )                                                                                       \n"
            + ";                                                                                              \n"
            : ""
            + "UPDATE DBLock                                                                                  \n"
            + "   SET instanceId = ?                                                                          \n"
            + "     , timestampRefresh = SYSDATETIMEOFFSET()                                                  \n"
            + "     , timestampBreak = NULL                                                                   \n"
            + "     , info_clientIpAddress = CONVERT(varchar(255), CONNECTIONPROPERTY('client_net_address'))  \n"
            + "     , info_hostname = ?                                                                       \n"
            + "     , info_httpPort = ?                                                                       \n"
            + "     , info_serverVersion = ?                                                                  \n"
            + "     , info_startupDate = ?                                                                    \n"
            + "     , owner_crmId = ?                                                                         \n"
            + "     , owner_hwId = ?                                                                          \n"
            + "     , owner_dbId = ?                                                                          \n"
            + "     , owner_installationPath = ?                                                              \n"
            + " WHERE id = ?                                                                                  \n"
            + "   AND ((instanceId IS NULL OR instanceId = ?)                                                 \n"
            + "    -- stale lock (hours ago):                                                                 \n"
            + "    OR ? > 0                                                                                   \n"
            + "   AND timestampRefresh < DATEADD(second, -?, SYSDATETIMEOFFSET())                             \n"
            + "    -- lock not renewed after we touch it:                                                     \n"
            + "    OR ? > 0                                                                                   \n"
            + "   AND timestampRefresh < timestampBreak                                                       \n"
            + "   AND timestampBreak < DATEADD(second, -?, SYSDATETIMEOFFSET())                               \n"
            + "    -- most likely our 'own' stale lock                                                        \n"
            + "    OR CAST(? AS int) > 0                                                                      \n"
            + "   AND (owner_crmId IS NULL OR owner_crmId = ?)                                                \n"
            + "   AND (owner_hwId IS NULL OR owner_hwId = ?)                                                  \n"
            + "   AND (owner_dbId IS NULL OR owner_dbId = ?)                                                  \n"
            + "   AND (owner_installationPath IS NULL OR owner_installationPath = ?)                          \n"
            + "       )                                                                                       \n"
            + ";                                                                                              \n")
        ,
        instanceId
        , info.getHostname()
        , info.getHttpPort()
        , info.getServerVersion()
        , info.getStartupDate()
        , owner.getCrmId()
        , owner.getHwId()
        , owner.getDbId()
        , owner.getInstallationPath()

        , lockId
        , instanceId

        , dbLockStaleTimeoutSec
        , dbLockStaleTimeoutSec
        , dbLockBreakTimeoutSec
        , dbLockBreakTimeoutSec
        , restoProperties.isDbLockBreakOwnWithNoWait()
        , owner.getCrmId()
        , owner.getHwId()
        , owner.getDbId()
        , owner.getInstallationPath()
    )
        .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
        .executeUpdate(connection);

    // Zero rows means none of the takeover conditions held; the id is the key, so more than one
    // row cannot match.
    if (acquireResult == 1) {
      final DBLock acquiredLock = fetchExistingLock(connection, lockId);

      // Compares against the holder read before the UPDATE: if it was already this instance, the
      // update was a renewal and no acquisition event is fired.
      if (Objects.equals(existingDbLock.getInstanceId(), instanceId)) {
        LOG.info(String.format("Lock already acquired for db.   Renewed: %s", acquiredLock));
      } else {
        LOG.info(String.format("Successfully acquired lock for db.  New: %s", acquiredLock));

        // Only the global lock reports DB_LOCK_ACQUIRED; other lock ids are acquired silently.
        if (lockId.equals(PredefinedGuids.DB_LOCK_GLOBAL.getId())) {
          fireSystemEvent(SystemEventType.DB_LOCK_ACQUIRED);
        }
      }

      // The null check comes after logging, so a vanished row is still logged as null before the
      // error is raised.
      if (acquiredLock == null) {
        throw RestoException.code(Err.RMS_40864_4).format("Lock not found after update: %s", lockId);
      }
      return acquiredLock;
    } else {
      // Keyed by seconds left so firstEntry yields the shortest wait; equal keys overwrite, which
      // only happens when both are Long.MAX_VALUE with the same text.
      final NavigableMap<Long, String> waitMessages = new TreeMap<>();

      // Example: stale timeout 3600, database time 600000 ms after the last refresh, so 600000 /
      // 1000 = 600 s elapsed and 3600 - 600 = 3000 s left. Division truncates whole seconds, and a
      // lock already past the timeout gives a negative wait.
      if (dbLockStaleTimeoutSec > 0) {
        final Date timestampRefresh = existingDbLock.getTimestampRefresh();
        // Missing timestamps give Long.MAX_VALUE, meaning no estimate; it shows as waiting for an
        // explicit release.
        final long waitToStale = (timestampRefresh == null || this.timestampNow == null)
            ? Long.MAX_VALUE
            : dbLockStaleTimeoutSec - (this.timestampNow.getTime() - timestampRefresh.getTime()) / DateUtils.MILLIS_PER_SECOND;

        waitMessages.put(
            waitToStale,
            waitToStale == Long.MAX_VALUE
                ? "waiting until lock explicitly released"
                : String.format("waiting %ds until lock expired (db-lock-stale-timeout-sec=%d)", waitToStale, dbLockStaleTimeoutSec)
        );
      }

      // Places the break mark that the holder's renewLock must clear; if the holder never clears
      // it, a later acquire can take the lock through the break rule.
      if (dbLockBreakTimeoutSec > 0) {
        // Recent SERVER_STARTING events are logged and DB_LOCK_BREAKING is fired once per distinct
        // holder, not on every retry.
        if (!Objects.equals(this.instanceIdToBreak, existingDbLock.getInstanceId())) {
          this.instanceIdToBreak = existingDbLock.getInstanceId();

          logLastServerStartingEvents(connection);
          fireSystemEvent(SystemEventType.DB_LOCK_BREAKING);
        }

        final String nowFunction = DBUtil.getTimestampNowFunction(connection);
        // Sets the mark only when none exists or the holder refreshed after the last mark, so an
        // ignored mark keeps its original time and the break timeout keeps running.
        final int breakResult = new QueryBuilder(""
            + "UPDATE DBLock                                \n"
            + "   SET timestampBreak = " + nowFunction + "  \n"
            + " WHERE id = ?                                \n"
            + "   AND (timestampBreak IS NULL               \n"
            + "     OR timestampBreak < timestampRefresh    \n"
            + "       )                                     \n"
            + ";\n",
            lockId)
            .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
            .executeUpdate(connection);

        // With a fresh mark the database set it at about the time just read, so timestampNow
        // stands in for it; otherwise the earlier mark from the row is used.
        final Date timestampBreak = breakResult == 1
            ? this.timestampNow                      // break mark set now
            : existingDbLock.getTimestampBreak();  // break mark already set earlier

        // Example: break timeout 60 and a fresh mark give 60 - 0 = 60 s. With the stale example
        // above giving 3000, the map's first entry reports waiting 60s for lock refresh.
        final long waitToBreak = (timestampBreak == null || this.timestampNow == null)
            ? Long.MAX_VALUE
            : dbLockBreakTimeoutSec - (this.timestampNow.getTime() - timestampBreak.getTime()) / DateUtils.MILLIS_PER_SECOND;

        waitMessages.put(
            waitToBreak,
            waitToBreak == Long.MAX_VALUE
                ? "waiting until lock explicitly released"
                : String.format("waiting %ds for lock refresh (db-lock-break-timeout-sec=%d)", waitToBreak, dbLockBreakTimeoutSec)
        );
      }

      // Always thrown in this branch; the message carries the shortest wait, or null if both
      // timeouts are disabled, and the lock row as read.
      throw RestoException.code(Err.RMS_40864_5).format(
          "Cannot acquire lock: database is locked by another instance of iikoServer %s: %s"
          , waitMessages.firstEntry() == null
              ? null
              : waitMessages.firstEntry().getValue()
          , existingDbLock
      );
    }
  }

  /**
   * Renews owned db lock
   *
   * @return the lock as it was read before renewing
   * @throws DbLockStolenException if lock not exists or belongs to another instance
   */
  @Override
  public @NotNull DBLock renewLock(
      final @NotNull Connection connection,
      final @NotNull Guid lockId
  ) throws SQLException, DbLockStolenException {
    // Reading first also refreshes timestampNow used in the interval check below.
    DBLock existingDbLock = fetchExistingLock(connection, lockId);

    // if lock not found or belongs to another owner - throw exception
    if (existingDbLock == null) {
      // No row means the lock row is gone, and this is reported as stolen with no lock to show.
      throw new DbLockStolenException(null, null);
    } else if (!Objects.equals(existingDbLock.getInstanceId(), instanceId)) {
      // The row names another holder or none, so this instance no longer owns it.
      throw new DbLockStolenException(existingDbLock, null);
    } else {
      final Date timestampBreak = existingDbLock.getTimestampBreak();
      final Date timestampRefresh = existingDbLock.getTimestampRefresh();
      // Java && binds tighter than ||, so renewal happens whenever a break mark is present, or
      // when the interval is positive and exceeded. Example: interval 30 s and 45 s since the last
      // refresh give 30 < 45, so it renews; at exactly 30 s it does not.
      final int refreshInterval = restoProperties.getDbLockRefreshIntervalSec();

      // renew only if timestampBreak detect, or refresh interval defined and elapsed
      if (timestampBreak != null || timestampNow != null && timestampRefresh != null
          && refreshInterval > 0
          && refreshInterval < (timestampNow.getTime() - timestampRefresh.getTime()) / DateUtils.MILLIS_PER_SECOND
      ) {
        if (timestampBreak == null) {
          LOG.info(String.format("Renewing db lock (refresh interval elapsed): %s", lockId));
        } else {
          LOG.info(String.format("Renewing db lock (break attempt detected): %s", lockId));
        }

        final String nowFunction = DBUtil.getTimestampNowFunction(connection);
        // Clearing timestampBreak answers a rival's break mark; the instanceId condition makes a
        // takeover between the read and this update show up as zero rows.
        final int updated = new QueryBuilder(""
            + "UPDATE DBLock                                  \n"
            + "   SET timestampRefresh = " + nowFunction + "  \n"
            + "     , timestampBreak = NULL                   \n"
            + " WHERE id = ?                                  \n"
            + "   AND instanceId = ?                          \n"
            + ";\n",
            lockId, instanceId
        )
            .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
            .executeUpdate(connection);
        // Zero rows means another instance claimed the row after the read above.
        if (updated != 1) {
          throw new DbLockStolenException(
              null,
              RestoException.code(Err.RMS_40864_8).format("Failed to renew lock: %d rows affected", updated)
          );
        }
      }
    }

    return existingDbLock;
  }

  /**
   * Frees the row only if this instance still holds it; clearing instanceId lets the next
   * acquireLock claim it through its free case.
   */
  @Override
  public void releaseLock(
      final @NotNull Connection connection,
      final @NotNull Guid lockId
  ) throws DbLockStolenException {
    final String nowFunction = DBUtil.getTimestampNowFunction(connection);
    // Refresh time is updated so the row records when the release happened; the break mark is
    // cleared as well.
    final int updated = new QueryBuilder(""
        + "UPDATE DBLock                                  \n"
        + "   SET instanceId = NULL                       \n"
        + "     , timestampRefresh = " + nowFunction + "  \n"
        + "     , timestampBreak = NULL                   \n"
        + " WHERE id = ?                                  \n"
        + "   AND instanceId = ?                          \n"
        + ";\n",
        lockId, instanceId
    )
        .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
        .executeUpdate(connection);
    // Zero rows means the row is gone or held by someone else; the release is reported as stolen
    // instead of being ignored.
    if (updated != 1) {
      throw new DbLockStolenException(
          null,
          RestoException.code(Err.RMS_40864_9).format("Failed to release lock: %d rows affected", updated)
      );
    }
  }

  /**
   * Fires system event
   */
  @Override
  public void fireSystemEvent(final @NotNull SystemEventType type, final @NotNull String description) {
    // Every failure, including a lost connection, is caught and logged as a warning, so firing an
    // event never fails the caller.
    try {
      // Uses its own monitoring connection in auto-commit mode, so the insert commits on its own
      // and does not depend on any caller transaction.
      DBUtil.runInAutoCommitMode(RestoDataSource.MONITORING_CONNECTION, connection -> {

        // A SERVER_STARTING event is written only when the newest event belongs to another
        // instance, which avoids repeats from this instance.
        if (type == SystemEventType.SERVER_STARTING) {
          // The newest row is chosen by timestampDb using LIMIT or TOP depending on the dialect;
          // the id is cast to text and parsed back into a Guid for comparison.
          final Guid savedInstanceId = Guid.parseUUID((String)
              new QueryBuilder(
                  DBUtil.isPostgreSQL(connection)
                      ? "SELECT CAST(instanceId AS varchar(255)) FROM SystemEvent ORDER BY timestampDb DESC LIMIT 1;"
                      : "SELECT TOP 1 CAST(instanceId AS varchar(255)) FROM SystemEvent ORDER BY timestampDb DESC"
              ).uniqueResult(connection, null));

          // Returning from the lambda skips the insert, but the saved message after it is still
          // logged.
          if (Objects.equals(savedInstanceId, instanceId)) {
            LOG.info(String.format("System event skipped: %s: %s (Instance %s started %tF %<tT)",
                SystemEventType.SERVER_STARTING, description, instanceId, info.getStartupDate()
            ));
            return; // latest event already belongs to this instance
          }
        }

        // actual insert
        new QueryBuilder(""
            + "INSERT INTO SystemEvent(                                                     \n"
            + "            id                                                               \n"
            + "          , instanceId                                                       \n"
            + "          , timestampDb                                                      \n"
            + "          , dateTimeServer                                                   \n"
            + "          , eventType                                                        \n"
            + "          , description                                                      \n"
            + "          , info_clientIpAddress                                             \n"
            + "          , info_hostname                                                    \n"
            + "          , info_httpPort                                                    \n"
            + "          , info_serverVersion                                               \n"
            + "          , info_startupDate                                                 \n"
            + "          , owner_crmId                                                      \n"
            + "          , owner_hwId                                                       \n"
            + "          , owner_dbId                                                       \n"
            + "          , owner_installationPath                                           \n"
            + "          )                                                                  \n"
            + "     VALUES (?, ?                                                            \n"
            + "          , " + DBUtil.getTimestampNowFunction(connection) + "               \n"
            + "          , ?, ?, ?                                                          \n"
            + "          , " + DBUtil.getClientIpAsStringFunction(connection) + "           \n"
            + "          , ?, ?, ?, ?                                                       \n"
            + "          , ?, ?, ?, ?                                                       \n"
            + "          );                                                                 \n"
            ,
            Guid.next(),
            instanceId,
            new Date(),
            type.name(),
            description,
            info.getHostname(),
            info.getHttpPort(),
            info.getServerVersion(),
            info.getStartupDate(),
            owner.getCrmId(),
            owner.getHwId(),
            owner.getDbId(),
            owner.getInstallationPath()
        )
            .with(StatementProcessor.setQueryTimeout(this.restoProperties.getDbMonitoringQueryTimeoutSec()))
            .executeUpdate(connection);
      });

      // Logged after the lambda completes without error, including when the starting event was
      // skipped above.
      LOG.info(String.format("System event saved: %s: %s (Instance %s started %tF %<tT)",
          type, description, instanceId, info.getStartupDate()
      ));
    } catch (Exception e) {
      // The database time is set by a SQL function while dateTimeServer is this JVM's time, so the
      // two columns may differ.
      LOG.warn.format(e, "System event not saved: %s: %s (Instance %s started %tF %<tT)",
          type,
          description,
          instanceId,
          info.getStartupDate()
      );
    }
  }

  /**
   * Diagnostic only: logs up to ten recent SERVER_STARTING rows so operators can see which servers
   * used this database before a break attempt.
   */
  private void logLastServerStartingEvents(final @NotNull Connection connection) {
    try {
      final StringBuilder sb = new StringBuilder();

      // Header columns line up with the format widths used for each row below.
      sb.append("                     timestampDb  info_clientIpAddress     info_hostname:info_httpPort         info_serverVersion     info_startupDate  owner_installationPath");
      sb.append(System.lineSeparator());

      // Only one of the TOP and LIMIT helpers yields text for a given dialect, so the row limit of
      // ten is applied once.
      final String timestampDbClause = DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampDb");
      new QueryBuilder(""
          + "     SELECT " + DBUtil.getTopClauseOrEmpty(connection, 10) + "               \n"
          + "            " + timestampDbClause + " timestampDb                            \n"
          + "          , info_clientIpAddress                                             \n"
          + "          , info_hostname                                                    \n"
          + "          , info_httpPort                                                    \n"
          + "          , info_serverVersion                                               \n"
          + "          , info_startupDate                                                 \n"
          + "          , owner_installationPath                                           \n"
          + "       FROM SystemEvent                                                      \n"
          + "      WHERE eventType = 'SERVER_STARTING'                                    \n"
          + "   ORDER BY timestampDb DESC                                                 \n"
          + DBUtil.getLimitClauseOrEmpty(connection, 10) + ";\n"
      )
          .executeQuery(connection, rs -> {
            // Empty result leaves only the header line in the logged text.
            while (rs.next()) {
              sb.append(String.format("SystemEvent: %tF %<tT  %20s  %30s  %25s  %tF %<tT  %s",
                  rs.getTimestamp("timestampDb"),
                  rs.getString("info_clientIpAddress"),
                  rs.getString("info_hostname") + ":" + rs.getInt("info_httpPort"),
                  rs.getString("info_serverVersion"),
                  rs.getTimestamp("info_startupDate"),
                  rs.getString("owner_installationPath")
              ));
              sb.append(System.lineSeparator());
            }
          });


      // Only runtime exceptions are caught here; a failed query is logged and the lock attempt
      // continues.
      LOG.warn.format("Last server starting system events:%n%s", sb);
    } catch (RuntimeException e) {
      LOG.warn.format(e, "Cannot load server starting events");
    }
  }

}
