/*
 * Writes log4j events to one file per logger base name, rotates the file on a new day, a new hour
 * (if hourly), an oversized file or a forced request, and zips rotated files on a background
 * thread. Checks run once per minute from subAppend, from tryRollover, or from the static
 * rotateAllNow task. The shared state consists of the mutable now date, lastLogWrite/lastRollover
 * (guarded by the instance monitor) and the armed flag. rollOver renames the file, queues
 * compression on the single ZIPPER thread and reopens a fresh file. deleteOldFiles prunes dated
 * files that match oldFilesPattern by age, while keeping a minimum count.
 */
package resto.utils.log4j;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.core.threadpool.ActivityExecutors;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Ротирующий лог-аппендер с архивированием старых файлов в ZIP.
 */
@SuppressWarnings("WeakerAccess")
public final class DailyZipRollingFileAppender extends FileAppender {

    /**
     * Время когда необходимо выполнить проверку
     */
    private long nextCheckMillis = 0;

    /**
     * Время последней записи в лог.
     */
    @GuardedBy("this")
    @Nullable
    private Date lastLogWrite = null;

    /**
     * Время последней ротации логов.
     */
    @GuardedBy("this")
    @Nullable
    private Date lastRollover = null;

    /**
     * Текущее время
     */
    private final Date now = new Date();

    /**
     * Старый формат времени
     */
    private static final String OLD_DATE_PATTERN = ".yyyy.MM.dd";
    /**
     * Формат, в который будет перекладываться старый файл
     */
    private static final String DATE_PATTERN = ".yyyy-MM-dd";
    /**
     * Актуальный паттерн файлов
     */
    private static final String DATE_HH_MM_PATTERN = DATE_PATTERN + ".HHmm";
    /**
     * All three formats begin with a dot, so they format or parse the whole suffix that follows
     * the base name, including its separator.
     */
    private static final FastDateFormat OLD_DATE_FORMAT = FastDateFormat.getInstance(OLD_DATE_PATTERN);
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(DATE_PATTERN);
    private static final FastDateFormat DATE_HH_MM_FORMAT = FastDateFormat.getInstance(DATE_HH_MM_PATTERN);

    /**
     * Можно пытаться распарсить имя лог-файла разными форматами, чтобы не исчезли логи после смены формата.
     */
    private static final FastDateFormat[] OLD_FILES_DATE_FORMATS = {
            DATE_HH_MM_FORMAT, DATE_FORMAT, OLD_DATE_FORMAT};

    /**
     * Format arguments are the quoted path without extension and the quoted extension. It matches
     * both base.ext<date> and base<date>.ext, each with an optional .zip. Group 2 is the date part
     * of at least eight digits, dots or dashes, including its leading dot, and is parsed with
     * OLD_FILES_DATE_FORMATS. Group 3 is the .zip suffix.
     */
    @RegExp
    public static final String OLD_FILES_SUFFIX_PATTERN = "(%1$s(?:\\.%2$s)?([-.0-9]{8,})(?:\\.%2$s)?)(\\.zip)?";
    /**
     * Built in activateOptions from the current path, so deleteOldFiles must not run before
     * activateOptions.
     */
    private Pattern oldFilesPattern;

    /**
     * Zero disables age-based deletion in deleteOldFiles; minFilesCount zero means no minimum is
     * kept.
     */
    private long maxFileAgeMsec;
    private long minFilesCount;
    /**
     * Byte limit from the properties in megabytes, computed in int arithmetic: 100 MB gives 100 *
     * 1024 * 1024 = 104857600 bytes. It is compared with the CountingQuietWriter count.
     */
    private final int maxFileSize;


    /**
     * Trace-лог не архивируется при ротации.
     */
    private final boolean traceLog;

    /**
     * Разрешено ли ограничение скорости записи в лог.
     */
    private final boolean throttlingAllowed;

    /**
     * When set, startup reads the first record with format detection, and a file judged to be old
     * format is renamed to the base.ext.yyyy-MM-dd form.
     */
    private final boolean fileMightBeOfOldFormat;
    private final boolean writeHeaderOnlyIfFileIsEmpty;
    private final boolean bomNecessary;

    // Настройки сжатия
    private boolean compressionEnabled;
    private int compressionLevel;

    /**
     * Включение асинхронного ZIP-архивирования
     */
    private boolean asyncZipMode = true;
    /**
     * Получение времени выполнения
     */
    private TimeGetter timeGetter = new SystemTimeGetter();

    /**
     * Stays false until activateOptions has finished the startup rotation, so the header written
     * by the superclass while opening the file is suppressed and written once afterwards.
     */
    private volatile boolean allowWriteHeader = false;


    /**
     * Флаг ежечасной ротации.
     */
    private final AtomicBoolean hourlyRotation = new AtomicBoolean(false);

    /**
     * Флаг готовности к ротации по требованию.
     */
    private final AtomicBoolean forcedRotationArmed = new AtomicBoolean(false);

    /**
     * Дата последнего запроса принудительной ротации.
     */
    private final AtomicReference<Date> forcedRotationLastRequestDate = new AtomicReference<>(null);

    /**
     * Вспомогательный объект для дедупликации трейсов
     */
    private final DeduplicationStacktraceHelper deduplicationHelper = new DeduplicationStacktraceHelper();

    /**
     * Applies only to appenders whose base name is full or error, see subAppend.
     */
    private boolean logStacktraceDeduplicationEnabled;

    /**
     * A single thread runs zip tasks one at a time in submission order, which lets
     * submitZipAwaitTask act as a barrier for all earlier archives.
     */
    @NotNull
    private static final ExecutorService ZIPPER = Executors.newSingleThreadExecutor(NamedThreadFactory.singleNiceDaemon(DailyZipRollingFileAppender.class.getSimpleName()));
    /**
     * A single thread, so forced rotation requests from rotateAllNow are processed one after
     * another.
     */
    @NotNull
    private static final ExecutorService LOGROTATE = Executors.newSingleThreadExecutor(NamedThreadFactory.multiDaemon(DailyZipRollingFileAppender.class.getSimpleName()));

    static {
        // прогрев лог-пулов
        final Runnable noop = () -> {
        };
        // Submitting a no-op starts each executor's thread now, instead of on the first rotation.
        ZIPPER.submit(noop);
        LOGROTATE.submit(noop);

        // регистрация пулов
        ActivityExecutors.register(ZIPPER);
        ActivityExecutors.register(LOGROTATE);
    }

    /**
     * Only stores settings and derives paths, so no file is opened here. activateOptions must be
     * called before logging. The log file is logsDir/logBaseName.logExtension, and the same path
     * without the extension is the prefix for rotated names.
     */
    public DailyZipRollingFileAppender(
            final RestoLoggingProperties rlp,
            final Layout layout, @NotNull final File logsDir, @NotNull final String logBaseName, @NotNull final String logExtension,
            final boolean traceLog,
            final boolean hourlyRotation,
            final boolean throttlingAllowed,
            final long maxFileAgeMsec, final long minFilesCount,
            @Nullable final Charset encoding, final boolean fileMightBeOfOldFormat,
            final boolean writeHeaderOnlyIfFileIsEmpty, final boolean bomNecessary) {
        super();

        // === Settings
        this.RATE_LIMITER.setOptions(rlp);

        // === Log-file
        this.layout = layout;
        // For example, logs, full and log give logs/full.log.
        this.fileName = new File(logsDir, String.format("%s.%s", logBaseName, logExtension)).getPath();
        this.setAppend(true);

        this.logsDir = logsDir;
        this.logBaseName = logBaseName;
        this.logExtension = logExtension;
        this.filePathWithoutExtension = new File(logsDir, logBaseName).getAbsolutePath();
        this.traceLog = traceLog;

        // === Misc
        this.throttlingAllowed = throttlingAllowed;
        this.maxFileAgeMsec = maxFileAgeMsec;
        this.minFilesCount = minFilesCount;
        this.maxFileSize = rlp.getMaxLogFileSizeMb() * 1024 * 1024;

        this.hourlyRotation.set(hourlyRotation);

        // A null charset leaves encoding unset, so the writer uses the platform default and
        // writeHeader never writes a BOM.
        this.encoding = encoding != null ? encoding.name() : null;
        this.fileMightBeOfOldFormat = fileMightBeOfOldFormat;
        this.writeHeaderOnlyIfFileIsEmpty = writeHeaderOnlyIfFileIsEmpty;
        this.bomNecessary = bomNecessary;

        // === Configure from Properties
        this.compressionEnabled = rlp.isLogCompressionEnabled();
        this.compressionLevel = rlp.getLogCompressionLevel();
        this.logStacktraceDeduplicationEnabled = rlp.isLogStacktraceDeduplicationEnabled();
    }

    /**
     * Активирует настройки и ротирует текущий файл, если он устарел.
     */
    @Override
    public synchronized void activateOptions() {
        // The superclass opens the file in append mode, and our setFile primes the byte counter
        // with the existing length before the startup check looks at size.
        super.activateOptions();
        if (fileName != null) {
            now.setTime(timeGetter.currentTimeInMilliseconds());
            // Resetting to zero makes the next subAppend run a rotation check at once, whatever
            // minute it is.
            this.nextCheckMillis = 0;
            final File file = new File(fileName);

            // Compiled after the base path is known, and before rotateFileIfExpiredOnStartup,
            // which calls deleteOldFiles and needs it.
            oldFilesPattern = Pattern.compile(String.format(
                    OLD_FILES_SUFFIX_PATTERN,
                    Pattern.quote(filePathWithoutExtension), Pattern.quote(logExtension)));

            rotateFileIfExpiredOnStartup(file);

            // The order matters: the header goes into the file that remains after any startup
            // rotation, not into the one that was just renamed.
            allowWriteHeader = true;
            writeHeader();

        } else
            LogLog.error("Either File or DatePattern options are not set for appender ["
                    + name + "].");
    }

    /**
     * Перезагрузить конфигурацию аппендера.
     */
    public synchronized void reconfigure(final long newMaxFileAgeMsec, final long newMinFilesCount) {
        // Both limits take effect on the next deleteOldFiles run, which activateOptions may
        // trigger immediately through the startup check.
        this.maxFileAgeMsec = newMaxFileAgeMsec;
        this.minFilesCount = newMinFilesCount;

        activateOptions();
    }

    /**
     * Принудительно ротировать текущий аппендер.
     *
     * @param waitStartOfMinute true: ждать, пока закончится минута; false - ротнуть немедленно
     * @param newRequestDate    дата запроса ротации
     * @return {@link Future#get()} возвращает true, если ни один аппендер не остался в ожидании ротации
     */
    @NotNull
    public Future<?> rotateNow(final boolean waitStartOfMinute, @NotNull final Date newRequestDate) {
        // Uses a copy of this appender's now date, taken under its monitor, as the reference time
        // for computing the next minute.
        final Date nowSnapshot;
        synchronized (this) {
            nowSnapshot = new Date(now.getTime());
        }
        return rotateAllNow(waitStartOfMinute, newRequestDate, nowSnapshot, Collections.singleton(this));
    }

    /**
     * Принудительно ротировать переданные аппендеры.
     *
     * @param waitStartOfMinute true: ждать, пока закончится минута; false - ротнуть немедленно
     * @param newRequestDate    дата запроса ротации
     * @param nowDate           текущее время
     * @param dailyAppenders    аппендеры для ротации
     * @return {@link Future#get()} возвращает true, если ни один аппендер не остался в ожидании ротации
     */
    @NotNull
    public static Future<Boolean> rotateAllNow(
            final boolean waitStartOfMinute, @NotNull final Date newRequestDate,
            @NotNull final Date nowDate, @NotNull final Collection<DailyZipRollingFileAppender> dailyAppenders) {
        // The wait is computed from nowDate when the request is made, not when the task starts
        // running on LOGROTATE.
        final Date startOfNextMinute = DateUtils.toStartOfNextMinute(nowDate);

        return LOGROTATE.submit(() -> {
            try {
                // Arming first lets each appender decide, under its monitor, whether anything was
                // written since its last rollover. Appenders with no new writes are not armed and
                // are left alone.
                dailyAppenders.forEach(d -> d.armForcedRotation(newRequestDate));

                // A forced rotation only happens when the last write lies in a different minute
                // from now (see isTruncatedDifferentFromNow). Sleeping to the next minute boundary
                // ensures writes from the current minute qualify.
                if (waitStartOfMinute) Thread.sleep(startOfNextMinute.getTime() - nowDate.getTime());
                dailyAppenders.forEach(DailyZipRollingFileAppender::tryRollover);

                // Если кто-то ещё не ротировался, ждём и пробуем ещё раз.
                if (dailyAppenders.stream().anyMatch(DailyZipRollingFileAppender::isForcedRotationArmed)) {
                    // An appender that wrote again in the new minute stays armed after the first
                    // pass, so the same interval is slept once more and the rollover is retried
                    // once.
                    Thread.sleep(startOfNextMinute.getTime() - nowDate.getTime());
                    dailyAppenders.forEach(DailyZipRollingFileAppender::tryRollover);
                }
                // последняя команда будет выполнена только когда все предыдущие закончатся
                // будет false, если не удалось провернуть ротацию
                Future<?> zipAwaitTask = submitZipAwaitTask();
                // Because ZIPPER is single-threaded, this no-op finishes only after every zip task
                // queued by the rollovers above. So the returned future completes when the
                // archives are written.
                zipAwaitTask.get();
                // True means every appender rotated; any appender still armed after the retry
                // makes this false.
                return dailyAppenders.stream().noneMatch(DailyZipRollingFileAppender::isForcedRotationArmed);
            } catch (final InterruptedException | ExecutionException e) {
                throw RestoException.rethrow(e);
            }
        });
    }

    /**
     * Взвести флаг принудительной ротации, если пришёл новый запрос и с последней ротации были записи.
     *
     * @param newRequestDate дата запроса ротации
     */
    public void armForcedRotation(@NotNull final Date newRequestDate) {
        // null возвращается только при первом запросе
        final Date oldRequestDate = forcedRotationLastRequestDate.getAndSet(newRequestDate);

        // A repeat of the same request date is ignored, so duplicate requests never re-arm an
        // appender that has already rotated for them.
        if (!DateUtils.areEqual(newRequestDate, oldRequestDate))
            synchronized (this) { // согласованное чтение lastLogWrite и lastRollover
                // rollOver sets lastRollover to lastLogWrite, so equal values mean nothing has
                // been written since the last rotation and there is nothing to rotate. Null on
                // both sides counts as equal.
                if (!DateUtils.areEqual(lastLogWrite, lastRollover))
                    forcedRotationArmed.set(true);
            }
    }

    /**
     * Положить в очередь вспомогательное задание - оно будет завершено только когда завершатся все предыдущие.
     */
    @NotNull
    public static Future<?> submitZipAwaitTask() {
        // Completes only after every task submitted to ZIPPER before it, since ZIPPER has a single
        // thread.
        return ZIPPER.submit(() -> {
        });
    }

    /**
     * При старте ротирует файл, если он старого формата или устарел.
     */
    private synchronized void rotateFileIfExpiredOnStartup(final File file) {
        // A missing file means a fresh start, so there is nothing to rotate or prune here.
        if (file.exists()) {
            final Path path = file.toPath();

            // Either value in the pair may be null when the first record cannot be read or its
            // format is unknown.
            final Pair<LocalDateTime, Boolean> logInfo = tryGetLogInfoByFirstRecord(file, fileMightBeOfOldFormat);
            LocalDateTime fileDate = logInfo == null ? null : logInfo.getFirst();
            final Boolean isNewFormat = logInfo == null ? null : logInfo.getSecond();

            if (fileDate == null) {
                try {
                    // Fallback when no first-record date is available; failures are reported as
                    // startup errors instead of stopping activation.
                    fileDate = LoggerSetupHelper.getLogEndDateByModificationDate(path);
                } catch (RuntimeException e) {
                    final RestoException re =
                            RestoException.wrap(e).format("Failed to get log end date: %s", file.getAbsolutePath());

                    LogLog.warn(re.getMessage(), re);
                    LoggerSetupHelper.addStartupError(re);
                }
            }

            // Without any date there is no name to give the rotated file, so the existing file is
            // kept and appended to.
            if (fileDate == null) return;

            // Only an explicit false from format detection counts as old format; unknown (null) is
            // treated as current format.
            final boolean isOldFormat = isNewFormat != null && !isNewFormat;
            try {
                if (isOldFormat || isTruncatedDifferentFromNow(fileDate)) {
                    // Pruning runs with true because the current file is about to become one more
                    // dated file, which lowers the count threshold by one.
                    deleteOldFiles(true);
                    rollOver(fileDate, isOldFormat);
                    // Cleared so the next subAppendRollover does not rotate the freshly opened
                    // file again on the basis of a write that went into the file that was renamed.
                    // This matters when activateOptions runs again through reconfigure.
                    lastLogWrite = null;
                }

            } catch (RuntimeException e) {
                final RestoException re =
                        RestoException.wrap(e).format("Failed to rotate log file: %s", file.getAbsolutePath());

                LogLog.warn(re.getMessage(), re);
                LoggerSetupHelper.addStartupError(re);
            }
        }
    }

    /**
     * @param dateTime время записи в файл
     * @return нужно ли ротировать файл с записью от указанного времени
     */
    private boolean isTruncatedDifferentFromNow(@NotNull final LocalDateTime dateTime) {
        // Each granularity compares truncated times. For example, with hourly rotation on, a write
        // at 10:59 and now at 11:00 on the same day differ by hour, so the result is true.
        final LocalDateTime nowLocal = DateUtils.toLocalDateTime(now);
        // The forced and size-based cases require a different minute. This way a file that rotates
        // in the same minute is never renamed to a dated name it already has.
        final ChronoUnit units = ChronoUnit.MINUTES;

        // другой день
        return !nowLocal.truncatedTo(ChronoUnit.DAYS).equals(dateTime.truncatedTo(ChronoUnit.DAYS)) ||
                // ежечасная ротация и другой час
                hourlyRotation.get() && !nowLocal.truncatedTo(ChronoUnit.HOURS).equals(dateTime.truncatedTo(ChronoUnit.HOURS)) ||
                // принудительная ротация или превышен размер файла, и другая минута
                (forcedRotationArmed.get() || isMaxFileSizeExceeded()) && !nowLocal.truncatedTo(units).equals(dateTime.truncatedTo(units));
    }

    private boolean isMaxFileSizeExceeded() {
        // The count is the number of bytes written through the writer since the file was opened,
        // plus the existing length when it was opened for append (see setFile).
        long size = ((CountingQuietWriter) qw).getCount();

        return size >= maxFileSize;
    }

    /**
     * Переименовывает текущий файл в файл с датой, при необходимости архивирует его и открывает новый файл.
     *
     * @param currentFileStartDateTime время начала текущего файла или null
     * @param isOldFormat              true для старого формата логов
     */
    private synchronized void rollOver(@Nullable final LocalDateTime currentFileStartDateTime, final boolean isOldFormat) {
        // Cleared first, so a forced request counts as handled even when the rename below fails or
        // no date is found.
        forcedRotationArmed.set(false);

        final File file = new File(fileName);

        // On scheduled rotation no date is passed and the file's first record gives the name, so
        // the archive is named after when the file started, not when it ended.
        final LocalDateTime scheduledFileDateTime = currentFileStartDateTime == null
                ? tryGetLogStartDateByFirstRecord(file)
                : currentFileStartDateTime;
        Date scheduledFileDate = scheduledFileDateTime == null ? null : DateUtils.toDate(scheduledFileDateTime);

        // если дату из файла получить не удалось, берём время последней записи
        scheduledFileDate = scheduledFileDate == null ? lastLogWrite : scheduledFileDate;
        // With no first-record date and no write since startup, the file is left open and
        // unrenamed.
        if (scheduledFileDate == null) return;

        // The old format yields base.ext.yyyy-MM-dd. The current format yields
        // base.yyyy-MM-dd.HHmm.ext, so several rotations per day get distinct names down to the
        // minute.
        final String scheduledFilename = isOldFormat
                ? String.format("%s.%s%s", filePathWithoutExtension, logExtension, DATE_FORMAT.format(scheduledFileDate))
                : String.format("%s%s.%s", filePathWithoutExtension, DATE_HH_MM_FORMAT.format(scheduledFileDate), logExtension);

        // close current file, and rename it to scheduledFilename
        this.closeFile();

        // An existing file with the same name, for example from a second rotation in the same
        // minute, is deleted so that renameTo can succeed on platforms that refuse to overwrite.
        final File target = new File(scheduledFilename);
        if (target.exists()) {
            if (!target.delete()) {
                LogLog.warn("File " + target + " not deleted");
            }
        }

        final boolean result = file.renameTo(target);
        if (result) {
            LogLog.debug(fileName + " -> " + scheduledFilename);
            // Trace logs and disabled compression leave the renamed file uncompressed. Otherwise
            // the zip is written next to it and the plain file is deleted afterwards.
            if (!traceLog && compressionEnabled) {
                final Runnable zipTask = () -> {
                    try {
                        zipFile(target, compressionLevel);
                    } catch (UncheckedIOException e) {
                        // the plain file is kept when the archive could not be written
                        return;
                    }
                    if (!target.delete()) {
                        LogLog.warn("File " + target + " not deleted");
                    }
                };

                // Async mode keeps the appender's monitor free while compressing. In sync mode the
                // caller blocks until the zip is written.
                if (asyncZipMode) ZIPPER.submit(zipTask);
                else zipTask.run();
            }
        } else {
            LogLog.error("Failed rename ["
                    + fileName + "] to [" + scheduledFilename + "].");
        }

        // After a successful rename a new empty file is opened and the byte count starts at zero.
        // If the rename failed, the original file is reopened for append.
        try {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            this.setFile(fileName, !result, bufferedIO, bufferSize);
        } catch (IOException e) {
            errorHandler.error("setFile(" + fileName + ", " + !result + ") call failed: " + e);
        }
        // Recording the write time that was rotated lets armForcedRotation tell whether new
        // records have arrived since.
        lastRollover = lastLogWrite;
    }

    /**
     * Удаляет лог-файлы старше допустимого возраста с учётом минимального количества файлов.
     *
     * @param zipCurrentFile будет ли текущий файл ротирован
     */
    private synchronized void deleteOldFiles(final boolean zipCurrentFile) {
        // Only files in the log directory itself are considered; the pattern match on the absolute
        // path limits them to this appender's base name and extension.
        final File logPath = new File(fileName).getParentFile();
        final Pattern oldFilesPatternFinal = oldFilesPattern;
        // listFiles returns null on an I/O error or if the directory is missing, in which case
        // nothing is deleted.
        final File[] oldFiles = logPath.listFiles(file -> oldFilesPatternFinal.matcher(file.getAbsolutePath()).matches());
        if (oldFiles == null) {
            LogLog.warn(String.format("Couldn't list old log files in: %s", logPath));
            return;
        }

        final List<Pair<Long, File>> oldFilesSortedList = Arrays.stream(oldFiles)
                .map(file -> {
                    final Matcher m = oldFilesPatternFinal.matcher(file.getAbsolutePath());
                    // find must be called before group can be read; it succeeds because the filter
                    // above already matched this path.
                    m.find();

                    Long fileDate = null;
                    final String dateTimeGroup = m.group(2);
                    ParseException parseException = null;
                    // The formats are tried in order. fileDate keeps the value from the first one
                    // that parses, and failures are chained as suppressed exceptions for the
                    // warning below.
                    for (final FastDateFormat fmt : OLD_FILES_DATE_FORMATS) {
                        try {
                            fileDate = fmt.parse(dateTimeGroup).getTime();
                            break;
                        } catch (ParseException e) {
                            if (parseException == null) parseException = e;
                            else parseException.addSuppressed(e);
                        }
                    }

                    if (fileDate == null)
                        LogLog.warn(String.format("Couldn't parse date of log file name: %s", file.getAbsolutePath()), parseException);
                    // Files whose date cannot be parsed get null and are filtered out next, so
                    // they are never deleted.
                    return Pair.create(fileDate, file);
                })
                .filter(pair -> pair.getFirst() != null)
                .sorted((pair, pair2) -> pair.getFirst().compareTo(pair2.getFirst()))
                .collect(Collectors.toList());

        // Sorted oldest first, so expired files are deleted from the oldest and the newest survive
        // when the minimum count stops deletion.
        int logsCount = oldFilesSortedList.size();
        for (final Pair<Long, File> pair : oldFilesSortedList) {
            final long oldFileDate = pair.getFirst();
            final File oldFile = pair.getSecond();
            final long age = timeGetter.currentTimeInMilliseconds() - oldFileDate;
            // Example: minFilesCount 5, zipCurrentFile true gives a threshold of 4. With six
            // expired files, deletion happens at counts 6, 5 and 4, then stops at 3, so three
            // dated files remain plus the current file about to be rotated. Files that are not
            // expired are kept and don't lower the count.
            if (maxFileAgeMsec != 0 && age > maxFileAgeMsec && (minFilesCount == 0 || logsCount >= (minFilesCount - (zipCurrentFile ? 1 : 0)))) {
                if (oldFile != null) if (!oldFile.delete())
                    LogLog.warn(String.format("File not deleted: %s", oldFile.getAbsolutePath()));
                logsCount--;
            }
        }
    }

    /**
     * Return the date of the first record in the log file.
     *
     * @param file log file
     * @return {@link LocalDateTime} | null
     */
    @Nullable
    private static LocalDateTime tryGetLogStartDateByFirstRecord(final File file) {
        // Format detection is off because only the start date is needed for naming.
        final Pair<LocalDateTime, Boolean> logInfo = tryGetLogInfoByFirstRecord(file, false);
        return logInfo == null ? null : logInfo.getFirst();
    }

    /**
     * Return the date of the first record and the log format.
     *
     * @param file            log file
     * @param detectNewFormat true - autodetect log format by first records
     * @return {@link LocalDateTime} and new format flag | null
     */
    @Nullable
    private static Pair<LocalDateTime, Boolean> tryGetLogInfoByFirstRecord(final File file, final boolean detectNewFormat) {
        Pair<LocalDateTime, Boolean> result = null;

        try {
            // Any I/O or runtime failure is logged and recorded as a startup error, and null is
            // returned so callers fall back to other dates.
            result = LoggerSetupHelper.readLogInfoByFirstRecord(file.toPath(), detectNewFormat);
        } catch (IOException | RuntimeException e) {
            final RestoException re =
                    RestoException.wrap(e).format("Failed to get log start date: %s", file.getAbsolutePath());

            LogLog.warn(re.getMessage(), re);
            LoggerSetupHelper.addStartupError(re);
        }

        return result;
    }

    private static void zipFile(final File file, final int compressionLevel) {
        // The archive gets a new name, so an existing archive of the same file is not overwritten
        // unless all candidate names are taken.
        final File zipFile = findNameForBackup(file, "zip");

        try (final FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());
             final ZipOutputStream zos = new ZipOutputStream(fos);
             final FileInputStream fis = new FileInputStream(file);
             final BufferedInputStream bis = new BufferedInputStream(fis)) {

            // The entry is named after the rotated file, without directories, so unpacking
            // restores the dated log name.
            final ZipEntry fileEntry = new ZipEntry(file.getName());
            // Deflater levels run from 0 (store) to 9 (best); the value comes straight from the
            // properties.
            zos.setLevel(compressionLevel);
            zos.putNextEntry(fileEntry);

            final byte[] data = new byte[1024];
            int byteCount;
            // read returns -1 at end of stream. A count of 0 is written as nothing and the loop
            // continues.
            while ((byteCount = bis.read(data, 0, 1024)) > -1) {
                zos.write(data, 0, byteCount);
            }

            zos.flush();

        } catch (IOException e) {
            LogLog.error("Can't zip file [" + file.getAbsolutePath() + "]", e);
            throw new UncheckedIOException(e);
        }
    }

    private static File findNameForBackup(
            @NotNull final File targetFile, @NotNull final String backupExtension) {

        // The first choice is name.zip. If it exists, name.1.zip up to name.19.zip are tried in
        // turn.
        final File targetFileBackup = new File(String.format("%s.%s", targetFile.getAbsolutePath(), backupExtension));

        if (!targetFileBackup.exists())
            return targetFileBackup;

        for (int i = 1; i < 20; i++) {
            final File targetFileBackupI = new File(String.format("%s.%d.%s", targetFile.getAbsolutePath(), i, backupExtension));
            if (!targetFileBackupI.exists())
                return targetFileBackupI;
        }

        LogLog.warn(String.format("Failed to find name for log backup. File name: %s", targetFile.getAbsolutePath()));

        // When all twenty names exist, the plain .zip name is returned and its content is replaced
        // by the new archive.
        return targetFileBackup;
    }

    /**
     * Открывает файл и при дозаписи выставляет счётчик записанных байт по длине файла.
     */
    @Override
    public synchronized void setFile(final String fileName, final boolean append, final boolean bufferedIO, final int bufferSize) throws IOException {
        // The buffering settings come from the fields; the parameters of the same name are not
        // passed on.
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        final File f = new File(fileName);
        if (append) {
            ((CountingQuietWriter) qw).setCount(f.length());
        }
    }

    @Override
    protected void setQWForFiles(final Writer writer) {
        // Every size check and rate-limit measurement casts qw to CountingQuietWriter, so this
        // override must stay in place.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    /**
     * Перед записью проверяет, не пора ли ротировать файл; затем пишет событие с дедупликацией трейсов
     * и ограничением скорости записи.
     */
    @Override
    protected synchronized void subAppend(final LoggingEvent event) {

        // A single clock reading is used both for the minute check and for lastLogWrite below, so
        // the two agree.
        final long n = timeGetter.currentTimeInMilliseconds();
        // Rotation checks run at most once per minute, not on every event. For example, an event
        // at 12:03:17 sets the next check to 12:04:00, and the events before then skip it.
        if (n >= nextCheckMillis) { // наступила следующая минута
            now.setTime(n);
            nextCheckMillis = getNextCheck(n);
            subAppendRollover();
        }

        LoggingEvent forLogging = event;
        // Deduplication applies only to logs whose base name is exactly full or error; other base
        // names always write the event unchanged.
        if (logStacktraceDeduplicationEnabled && ("full".equals(logBaseName) || "error".equals(logBaseName))) {
            if (deduplicationHelper.shouldDeduplicate(this, event)) {
                forLogging = deduplicationHelper.process(event);
            }
        }

        if (this.throttlingAllowed && RATE_LIMITER.isLogRateLimitsEnabled()) {
            // ограничиваем скорость, только когда размер файла превысил порог
            final long positionBefore = ((CountingQuietWriter) qw).getCount();
            super.subAppend(forLogging);
            final long positionAfter = ((CountingQuietWriter) qw).getCount();

            // Throttling starts only once the file is past the threshold. toIntExact throws if a
            // single record grows the file by more than Integer.MAX_VALUE bytes.
            if (positionAfter > RATE_LIMITER.getLogRateLimitFileSizeThresholdBytes())
                rateLimitSleepIfNeeded(Math.toIntExact(positionAfter - positionBefore));
        } else super.subAppend(forLogging);

        // Set after every write, including when the file has just been rotated, so this event
        // marks the new file as written to.
        lastLogWrite = new Date(n);
    }

    private void rateLimitSleepIfNeeded(final int size) {
        // Blocks the logging thread until the limiter grants size bytes. The limiter is static, so
        // all appenders share one budget.
        RATE_LIMITER.acquire(size);
    }

    /**
     * Фоновая ротация логов.
     */
    public synchronized void tryRollover() {
        // Unlike subAppend, this ignores nextCheckMillis and checks right away. It is what forced
        // rotation uses to act on the minute boundary without waiting for an event.
        final long n = timeGetter.currentTimeInMilliseconds();
        now.setTime(n);

        subAppendRollover();
    }

    private synchronized void subAppendRollover() {
        // If another thread holds the lock, the check is skipped rather than waited for; a later
        // call repeats it.
        if (rolloverLock.tryLock()) {
            try {
                // в лог ничего не писали - ротировать нечего, сбрасываем флаг
                if (lastLogWrite == null) forcedRotationArmed.set(false);

                // The comparison uses the last write time, not the file's start, so a file that is
                // written on both sides of midnight is rotated at the first check after the day
                // changes.
                final boolean zipCurrentFile = lastLogWrite != null && isTruncatedDifferentFromNow(DateUtils.toLocalDateTime(lastLogWrite));
                // Pruning runs on every check, even when no rotation follows, so age limits are
                // enforced once per minute.
                deleteOldFiles(zipCurrentFile);
                if (zipCurrentFile) rollOver(null, false);
            } finally {
                rolloverLock.unlock();
            }
        }
    }

    /**
     * UTF-8: write BOM only if the encoding name is exactly UTF-8 (case insensitive) and the file is empty.
     */
    @Override
    protected void writeHeader() {
        // With writeHeaderOnlyIfFileIsEmpty, a header goes only into an empty file, so reopening
        // an existing log for append does not repeat it.
        if (allowWriteHeader && (!this.writeHeaderOnlyIfFileIsEmpty || fileName != null && new File(fileName).length() == 0)) {
            // The comparison is case-insensitive on the charset name, so utf-8 and UTF-8 both
            // qualify, while aliases such as UTF8 do not.
            if (this.bomNecessary && StandardCharsets.UTF_8.name().equalsIgnoreCase(encoding)) {
                try {
                    // The length is checked on disk. The BOM is written only if nothing has been
                    // written to the file yet, so it ends up as the first character.
                    if (fileName != null && new File(fileName).length() == 0)
                        qw.write('\ufeff');
                } catch (IOException e) {
                    errorHandler.error("writeHeader failed while trying to write BOM: " + e);
                }
            }
            super.writeHeader();
        }
    }

    /**
     * Determine the next check time: the start of the next minute.
     *
     * @param time current time in milliseconds
     * @return long
     */
    private long getNextCheck(final long time) {
        // Used by subAppend to schedule the next rotation check in nextCheckMillis.
        final Date currentDateTime = new Date(time);
        final Date nextDate = DateUtils.toStartOfNextMinute(currentDateTime);

        return nextDate.getTime();
    }

    @NotNull
    public static LogRateLimiter getGlobalLogRateLimiter() {
        // Returns the single static limiter that every instance configures in its constructor, so
        // the last constructed appender's options are in effect.
        return RATE_LIMITER;
    }

    /**
     * Declared static and initialised at class load, before any constructor runs, so the
     * constructor can call setOptions on it.
     */
    private static final LogRateLimiter RATE_LIMITER = new LogRateLimiter();

    /**
     * Used together with the monitor in subAppendRollover, where tryLock makes concurrent checks
     * skip instead of queueing.
     */
    private final Lock rolloverLock = new ReentrantLock();

    @NotNull
    private final File logsDir;
    @NotNull
    private final String logBaseName;
    @NotNull
    private final String logExtension;
    @NotNull
    private final String filePathWithoutExtension;

    /**
     * @see DailyZipRollingFileAppender#DailyZipRollingFileAppender
     */
    @NotNull
    public File getLogsDir() {
        return logsDir;
    }

    @NotNull
    public String getLogBaseName() {
        return logBaseName;
    }

    @NotNull
    public String getLogExtension() {
        return logExtension;
    }

    @NotNull
    public String getFilePathWithoutExtension() {
        return filePathWithoutExtension;
    }

    public boolean isTraceLog() {
        return traceLog;
    }

    @Nullable
    public synchronized Date getLastLogWrite() {
        // Synchronized, so the value read is consistent with rollOver and subAppend, which update
        // it under the same monitor.
        return lastLogWrite;
    }

    @Nullable
    public synchronized Date getLastRollover() {
        return lastRollover;
    }

    /**
     * Включение/выключение асинхронного ZIP-архивирования
     *
     * @param asyncZipMode ZIP-архивирование в отдельном потоке
     */
    public synchronized void setAsyncZipMode(final boolean asyncZipMode) {
        // Affects only rotations that happen later; zip tasks that are already queued keep running
        // on ZIPPER.
        this.asyncZipMode = asyncZipMode;
    }

    /**
     * Интерфейс для получения времени выполнения
     *
     * @param timeGetter получение времени в мс
     */
    public synchronized void setTimeGetter(final TimeGetter timeGetter) {
        // Every time read in the appender goes through this getter, including the age comparison
        // in deleteOldFiles, so replacing it changes the clock for both rotation and pruning.
        this.timeGetter = timeGetter;
    }

    public boolean isHourlyRotation() {
        return hourlyRotation.get();
    }

    public void setHourlyRotation(final boolean hourlyRotation) {
        // Takes effect at the next rotation check; a file is not rotated until the hour changes
        // relative to its last write.
        this.hourlyRotation.set(hourlyRotation);
    }

    public boolean isForcedRotationArmed() {
        // Stays true until rollOver runs, or until a check finds nothing written since startup,
        // which is how rotateAllNow detects appenders that still need to rotate.
        return forcedRotationArmed.get();
    }

    @Nullable
    public Date getForcedRotationLastRequestDate() {
        // Holds the date of the last request passed to armForcedRotation, or null before the first
        // request.
        return forcedRotationLastRequestDate.get();
    }


    /**
     * Источник текущего времени.
     */
    public interface TimeGetter {
        /**
         * Returns epoch milliseconds. subAppend uses the value both for scheduling checks and as
         * the lastLogWrite timestamp.
         */
        long currentTimeInMilliseconds();
    }

    /**
     * Реализация по умолчанию через {@link System#currentTimeMillis()}
     */
    public static class SystemTimeGetter implements TimeGetter {
        @Override
        public long currentTimeInMilliseconds() {
            return System.currentTimeMillis();
        }
    }

    @NotNull
    @Override
    public String toString() {
        // Shows the identity hash and names only, which avoids reading any state that rotation
        // guards.
        return String.format("%s@%s{name='%s', logBaseName='%s'}",
                getClass().getName(), Integer.toHexString(hashCode()), name, logBaseName);
    }


}
