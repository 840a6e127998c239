/*
 * Singleton that runs background database work on one lazily created daemon Timer. It covers
 * automatic backups, a weekly precalculation of account balances and a daily purge of old courier
 * locations. start() either plans a backup right away or plans the next scheduled one. The event
 * and image cleaners run after a successful backup, or at once when no backup is planned. Every
 * task reschedules itself in a finally block, so each chain keeps going after failures. stop()
 * cancels the timer and all pending tasks.
 */
package resto.db;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsBalanceInitializer;
import resto.core.RestoServiceLocator;
import resto.core.TrackedTimerTask;
import resto.db.cleaning.events.EventsCleaner;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.settings.IncrementalBackupSchedule;
import resto.db.mssql.SqlBackupHelper;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class DatabaseTasksTimer {
  /**
   * Периодичность дополнительного вычисления итоговых балансов по счетам.
   */
  public static final int SUMMARIZE_TRANSACTIONS_INTERVAL = 7 /* days */;
  /**
   * The courier location purge runs once a day.
   */
  public static final int PURGE_COURIER_TRACKS_INTERVAL = 1;
  /**
   * Passed to tryRunDbMaintenanceTask as the wait limit. If another maintenance task still holds
   * the database after one hour, the backup ends with TimeoutException.
   */
  public static final long DB_MAINTENANCE_WAIT_TIMEOUT = DateUtils.MILLIS_PER_HOUR;

  public static final DatabaseTasksTimer INSTANCE = new DatabaseTasksTimer();
  /** Планировщик задач. Инициализируется при необходимости */
  @Nullable
  private Timer timer;

  /**
   * Keeps at most one pending backup, because scheduling a new one cancels the previous one.
   */
  private final BackupTaskSchedule backupSchedule = new BackupTaskSchedule();
  /**
   * Set only by scheduleBackupAtStart and read only by start(). Nothing in this class resets it.
   */
  private boolean isScheduledBackupAtStart = false;
  /**
   * Set by stop() and cleared by start(). While set, running tasks do not reschedule themselves.
   */
  private volatile boolean stopped = false;

  /**
   * Выполнить резервное копирование при следующем старте сервера
   */
  public void scheduleBackupAtStart() {
    isScheduledBackupAtStart = true;
  }


  /**
   * Запустить все внутренние задачи работы с БД
   */
  public void start() {
    stopped = false;
    if (isAutobackupEnabled()) {
      LOG.info("Starting database backup task");

      String backupType = RestoServiceLocator.get(RestoProperties.class).getBackupAfterIndexRebuild();
      // A backup-after-index-rebuild value of "NONE" skips the immediate backup. Any other value
      // must match a DatabaseBackupType constant, or valueOf throws IllegalArgumentException.
      if (isScheduledBackupAtStart && !Objects.equals("NONE", backupType)) {
        backupSchedule.scheduleTask(new BackupTask(DatabaseBackupType.valueOf(backupType), true), new Date(System.currentTimeMillis() + IncrementalBackupSchedule.NOW_BACKUP_TIMEOUT));
      } else {
        // If a backup was scheduled, its task runs the cleaners after it succeeds. If none was,
        // the cleaners run here straight away, so they run on every start either way.
        if (!scheduleNextBackup(true)) {
          EventsCleaner.getSingleton().executeOnServerStart();
          SavedImageCleaner.getSingleton().executeOnServerStart();
        }
      }
    } else {
      EventsCleaner.getSingleton().executeOnServerStart();
      SavedImageCleaner.getSingleton().executeOnServerStart();
    }
    // In read-only mode the tasks that write are never started, although backups may already have
    // been planned above.
    if (RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled()) {
      LOG.info("Starting other database task threads");
      scheduleNextAccSummsPrecalculation();
      runAndScheduleLocationShrink();
    } else {
      LOG.info("Not starting other database task threads: read only mode");
    }
  }

  /**
   * Отменить все заданные задания
   */
  public synchronized void stop() {
    LOG.info("Stopping database backup timer");
    stopped = true;

    // The timer is also set to null, so a later schedule call creates a fresh Timer instead of
    // using a cancelled one.
    clearTimer();
  }

  /**
   * Запланировать бэкап.
   */
  public boolean scheduleNextBackup(boolean cleanEventsAfterBackup) {
    if (!isAutobackupEnabled()) {
      return false;
    }

    final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
    if (backupSettings == null) {
      return false;
    }

    IncrementalBackupSchedule incrementalBackupSchedule = backupSettings.getBackupSchedule();
    if (incrementalBackupSchedule == null) {
      return false;
    }

    Pair<DatabaseBackupType, Date> nextBackupSchedule = incrementalBackupSchedule.getNextBackupSchedule(backupSettings.getBackupState());
    if (nextBackupSchedule == null) {
      return false;
    }

    backupSchedule.scheduleTask(new BackupTask(nextBackupSchedule.getValue0(), cleanEventsAfterBackup), nextBackupSchedule.getValue1());
    return true;
  }


  public void scheduleNextBackupNow(DatabaseBackupType backupType,
                                    boolean cleanEventsAfterBackup) {
    if (!isAutobackupEnabled()) {
      return;
    }

    // The backup is delayed by NOW_BACKUP_TIMEOUT rather than started at once. It still replaces
    // any backup already pending.
    backupSchedule.scheduleTask(new BackupTask(backupType, cleanEventsAfterBackup), new Date(System.currentTimeMillis() + IncrementalBackupSchedule.NOW_BACKUP_TIMEOUT));
  }


  private static final RestoLogger LOG = RestoLogger.getLogger();

  public static boolean isAutobackupEnabled() {
    return SqlBackupHelper.isEnableAutobackups();
  }

  private class BackupTask extends TrackedTimerTask {

    private final DatabaseBackupType backupType;
    private final boolean runCleaningTasksAfterBackup;

    public BackupTask(DatabaseBackupType backupType, boolean runCleaningTasksAfterBackup) {
      this.backupType = backupType;
      this.runCleaningTasksAfterBackup = runCleaningTasksAfterBackup;
    }

    /**
     * These early returns come before the try block, so they skip the rescheduling in finally. The
     * backup chain stops until something schedules a backup again.
     */
    public void execute() {
      if (!DatabaseTasksTimer.isAutobackupEnabled()) {
        return;
      }

      LOG.info(String.format("Run backup task %s", this));
      final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
      if (backupSettings == null) {
        return;
      }

      boolean backupSucceeded = false;
      try {
        final Runnable task = createDbBackupTask(backupSettings, backupType);
        if (task == null) {
          LOG.warn.format("Unsupported backup type: %s", backupType);
          // This return is inside the try block, so finally still runs. The cleaners are skipped
          // because the backup did not succeed, and the next backup is still scheduled.
          return;
        }
        DbMaintenanceTasks.tryRunDbMaintenanceTask(DB_MAINTENANCE_WAIT_TIMEOUT, task);
        // Reached only when tryRunDbMaintenanceTask returns without throwing. Interruption, a
        // timeout or any other exception leaves the flag false.
        backupSucceeded = true;
      } catch (InterruptedException e) {
        LOG.warn.format(e, "Backup task was interrupted: %s", this);
      } catch (TimeoutException e) {
        LOG.warn.format(e, "Unable to start backup task: another maintenance task is running (%s): %s", DbMaintenanceTasks.getTaskType(), this);
      } catch (Exception e) {
        LOG.error.format(e, "Failed to execute backup task: %s", this);
      } finally {
        if (runCleaningTasksAfterBackup) {
          if (backupSucceeded) {
            EventsCleaner.getSingleton().executeOnServerStart();
            SavedImageCleaner.getSingleton().executeOnServerStart();
          } else {
            LOG.warn.format("Skipping cleaning tasks on server start because the automatic backup has not succeeded.");
          }
        }
        // Always reschedules with false. Only the backup planned at start runs the cleaners, and
        // later backups in the chain do not.
        rescheduleUnlessStopped(() -> scheduleNextBackup(false));
      }
    }

    @Nullable
    private Runnable createDbBackupTask(@NotNull BackupSettings backupSettings,
                                        DatabaseBackupType type) {
      // Any other backup type yields null, which execute logs as unsupported.
      switch (type) {
        case DATABASE_DIFFERENTIAL:
          return DbMaintenanceTasks.createPartiallyDatabaseBackupTask();
        case DATABASE:
          return DbMaintenanceTasks.createFullDatabaseBackupTask(backupSettings.isRebuildIndexes());
        case LOG:
          return DbMaintenanceTasks.createLogBackupTask();
        default:
          return null;
      }
    }

    @Override
    public String toString() {
      return "BackupTask{" +
          "backupType=" + backupType +
          ", runCleaningTasksAfterBackup=" + runCleaningTasksAfterBackup +
          '}';
    }
  }

  private class BackupTaskSchedule {
    private BackupTask currentScheduledTask = null;

    /**
     * Synchronized because backups are scheduled both from callers and from the timer thread when
     * a task reschedules itself. The pending task is cancelled first, and calling cancel on a task
     * that has already run does no harm.
     */
    public synchronized void scheduleTask(BackupTask task, Date date) {
      if (currentScheduledTask != null) {
        currentScheduledTask.cancel();
      }
      currentScheduledTask = task;
      // java.util.Timer refuses a task that was already scheduled, so callers always pass a new
      // BackupTask. A date in the past makes the task run at once.
      getTimer().schedule(task, date);

      LOG.info(String.format("Scheduled %s at %s", task, date));
    }
  }

  private class CalcAccTransTask extends TimerTask {

    @Override
    public void run() {
      // The next run is scheduled in finally, so a failed calculation still leads to another
      // attempt seven days later.
      try {
        TransactionsBalanceInitializer.calculateSummarizedTransactions();
      } catch (RuntimeException e) {
        LOG.error.format(e, "Failed to precalculate account balances");
      } finally {
        rescheduleUnlessStopped(() -> scheduleNextAccSummsPrecalculation());
      }
    }
  }

  private class CourierLocationShrinkTask extends TrackedTimerTask {

    public void execute() {
      try {
        CourierShrinkHelper.shrinkCourierLocations();
      } catch (RuntimeException e) {
        LOG.error.format(e, "Failed to purge old courier locations");
      } finally {
        rescheduleUnlessStopped(() -> scheduleNextCourierLocationShrink());
      }
    }
  }

  public void scheduleNextAccSummsPrecalculation() {
    final CalcAccTransTask calcAccTransTask = new CalcAccTransTask();
    // Computed from today's date plus seven days, not from the time of the last run.
    Date nextTime =
        DateUtils.toDate(LocalDate.now().plusDays(SUMMARIZE_TRANSACTIONS_INTERVAL));
    getTimer().schedule(calcAccTransTask, nextTime);
  }

  private void runAndScheduleLocationShrink() {
    final CourierLocationShrinkTask calcAccTransTask = new CourierLocationShrinkTask();
    // run() is called directly on the thread that called start(), not through the timer. The first
    // purge is finished before start() returns, and that run then schedules the daily chain.
    calcAccTransTask.run();
  }

  public void scheduleNextCourierLocationShrink() {
    final CourierLocationShrinkTask calcAccTransTask = new CourierLocationShrinkTask();
    Date nextTime =
        DateUtils.toDate(LocalDate.now().plusDays(PURGE_COURIER_TRACKS_INTERVAL));
    getTimer().schedule(calcAccTransTask, nextTime);
  }

  private Timer getTimer() {
    if (timer == null) {
      // Daemon thread, so it never keeps the JVM alive. Backups, balance precalculation and the
      // courier purge all share this single timer thread, so a long backup delays the other tasks.
      timer = new Timer("DbBackup", true);
    }
    return timer;
  }

  private synchronized void rescheduleUnlessStopped(Runnable schedule) {
    if (!stopped) {
      schedule.run();
    }
  }

  private void clearTimer() {
    if (timer != null) {
      // Cancelling the Timer discards every task still scheduled on it, including the
      // self-rescheduling chains.
      timer.cancel();
      timer = null;
    }
  }
}
