/*
 * Builds the server's runtime environment and then serves home-relative paths and saved server
 * properties. The first instance created in the JVM also sets up logging under the server home's
 * logs directory, reports queued log-rotation errors and may turn off console logging. The static
 * loggerInitialized flag is set only at the end of the constructor, so later instances skip that
 * one-time logging work. Every instance logs startup details, may check the OS time zone, captures
 * the default time zone and moves legacy files into the data directory.
 */
package resto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.core.SystemEnvironment;
import resto.db.Guid;
import resto.server.RuntimeContext;
import resto.utils.FileUtil;
import resto.utils.SavedPropertiesHelper;
import resto.utils.log4j.LoggerSetupHelper;
import resto.utils.log4j.RestoLogSummaryCollector;
import resto.utils.log4j.RestoLogSummaryCollectorImpl;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.StopConsoleLoggingMode;
import resto.utils.timezone.TimeZoneUtils;

public final class RestoEnvironment extends BaseRestoEnvironment implements SystemEnvironment {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Shared by all instances; it is false only until the first constructor finishes its one-time
     * logging setup.
     */
    private static volatile boolean loggerInitialized;

    private final Guid instanceId;
    private final TimeZone serverTimeZone;
    /**
     * Guards the exists-then-create sequence in makeRestoHomeDir so threads using this instance do
     * not race on creating the same directory.
     */
    private final Object pathLock = new Object();

    @NotNull
    private final RestoLogSummaryCollector summaryCollector;

    public RestoEnvironment() {
        // Uses a new RestoLogSummaryCollectorImpl, so the start times reported by this environment
        // come from that fresh collector.
        this(RuntimeContext.getRuntimeContext(), new RestoLogSummaryCollectorImpl());
    }

    public RestoEnvironment(@NotNull RestoLogSummaryCollector summaryCollector) {
        this(RuntimeContext.getRuntimeContext(), summaryCollector);
    }

    public RestoEnvironment(RuntimeContext runtimeContext, @NotNull RestoLogSummaryCollector summaryCollector) {
        super(runtimeContext);
        this.summaryCollector = summaryCollector;
        // A fresh GUID for every instance, so two environments in one JVM report different
        // instance ids.
        this.instanceId = Guid.next();
        final RestoProperties restoProperties = new RestoPropertiesPatch(this);
        if(!loggerInitialized) {
            // The logs directory is created before the logger is set up so that the logger has a
            // place to write.
            final File logDir = new File(getRestoServerHome(), "logs");
            FileUtil.tryMkDirs(logDir);
            //Если это первый запуск приложения, переинициализируем логи!!!
            LoggerSetupHelper.initLogger(logDir, restoProperties);
            //Переинициализация лога стартапа
            LoggerSetupHelper.enableStartupLogging(logDir, restoProperties.getStartupLogMaxArchiveCount());
        }

        //Если уровень логгирования не info, то ни чего не пишем.
        if(LOG.isInfoEnabled()) {
            LOG.info("Initialized environment");
            LOG.info("Version: " + Version.getCurrentVersion().getFullVersion());
            LOG.info("Using server home: " + getRestoServerHome());
            LOG.info("Using local hostname: " + localhostName);
            LOG.info("Using instance GUID: " + instanceId);
        }

        if(!loggerInitialized) {
            //пишем ошибки, если они были вылетели при повороте логов
            synchronized(LoggerSetupHelper.LOG_SETUP_ERRORS) {
                // nextIndex is read before next, so the reported number is the error's zero-based
                // position in the queue.
                final ListIterator<Throwable> i = LoggerSetupHelper.LOG_SETUP_ERRORS.listIterator();
                while(i.hasNext()) {
                    final int index = i.nextIndex();
                    final Throwable e = i.next();
                    LOG.warn
                            .format(e, "Exception while rotating logs (#%d)", index);
                }
                // Clearing under the same lock keeps these errors from being reported again and
                // from changing while they are read.
                LoggerSetupHelper.LOG_SETUP_ERRORS.clear();
            }
        }

        //Выводим свойства
        if(LOG.isDebugEnabled()) {
            LOG.debug("Using properties: " + new TreeMap<>(getProperties()));
        }

        if(restoProperties.isTimeZoneChecksOsEnabled()) {
            TimeZoneUtils.assertSystemTimeZoneMappedCorrectly(this);
        }

        // Read once, after the optional OS time zone check, so later changes to the JVM default do
        // not affect getServerTimeZone.
        serverTimeZone = TimeZone.getDefault();
        tryMoveFiles();
        //Отключение логов в консоль
        if(!loggerInitialized
                && restoProperties.getStopConsoleLoggingMode().contains(StopConsoleLoggingMode.PROPERTIES.name())) {
            LoggerSetupHelper.disableConsoleLogging(StopConsoleLoggingMode.PROPERTIES.name());
        }
        // Set last, so a failure earlier in the first constructor leaves the flag false and the
        // next instance retries logging setup.
        loggerInitialized = true;
    }

    public String getRestoPropertiesPath() {
        return getRestoServerHome() + "/config/resto.properties";
    }

    @Override
    public Guid getInstanceId() {
        return instanceId;
    }

    public long getStartTimeNanos() {
        return summaryCollector.getStartTimeNanos();
    }

    @NotNull
    public Date getStartTimeMillis() {
        return summaryCollector.getStartTimeMillis();
    }

    public TimeZone getServerTimeZone() {
        return serverTimeZone;
    }

    @Override
    public File getRestoHomeFile(final String filePath) {
        // An absolute path is returned unchanged; a relative one such as "data/x.xml" resolves to
        // that path under the server home.
        return new File(filePath).isAbsolute() ?
                new File(filePath) :
                new File(getRestoServerHome(), filePath);
    }

    @Override
    @NotNull
    public File makeRestoHomeDir(final String directory) throws RestoException {
        final File dir = getRestoHomeFile(directory);

        synchronized (pathLock) {
            //Проверяем есть ли папка. Если нет, надо создать
            if (!dir.exists()) {
                try {
                    Files.createDirectories(dir.toPath());
                    LOG.info(String.format("New data directory created: %s", dir));
                } catch (IOException e) {
                    // Any IOException, for example a permission problem, is rethrown as a
                    // RestoException that names the directory.
                    throw RestoException.wrap(e).format("Cannot create data directory: %s. Please check target directory permissions", dir);
                }
            }
        }
        return dir;
    }

    // Этот метод нужен для аккуратного переезда файлов в директорию /data
    private void tryMoveFiles() {
        final String[] filesToMove = {
                "unsaveddata.xml",
                "unsaveddata.old.xml",
                "notificationConfiguration.xml"
        };
        // The data directory must exist before Files.move, which does not create missing parent
        // directories.
        makeRestoHomeDir("data");
        for (String fileToMove : filesToMove) {
            final File oldFile = getRestoHomeFile(fileToMove);
            final File newFile = getRestoHomeFile("data/" + fileToMove);
            // When both copies exist nothing is moved, so an existing file in data is never
            // overwritten; the old copy stays and a warning is logged.
            if (oldFile.exists() && newFile.exists()) {
                LOG.warn.format("File already exists in destination directory: %s -> %s", oldFile, newFile);
            } else if (oldFile.exists()) {
                try {
                    LOG.info.format("Moving file: %s -> %s", oldFile, newFile);
                    Files.move(oldFile.toPath(), newFile.toPath());
                } catch (IOException e) {
                    // A failed move is only logged, so the constructor still completes and the
                    // file stays at its old location.
                    LOG.warn.format(e, "Failed to move file: %s -> %s", oldFile, newFile);
                }
            }
        }
    }

    public void saveProperties(@NotNull final Properties props) throws IOException {
        final File file = getServerRestoPropertiesFile();
        // The file lookup creates the config directory first, so the merge always has a parent
        // directory to write into.
        SavedPropertiesHelper.merge(file, props);
    }

    @NotNull
    public Properties loadPropertiesFromFile() throws IOException {
        final File file = getServerRestoPropertiesFile();
        final Properties res = new Properties();
        // When the file is missing, an empty Properties object is returned instead of an error.
        if(file.exists()) {
            SavedPropertiesHelper.loadPropertiesFromFile(file, res);
        }
        return res;
    }

    @NotNull
    private File getServerRestoPropertiesFile() {
        // Calling makeRestoHomeDir here means even a plain load creates the config directory as a
        // side effect.
        return new File(makeRestoHomeDir("config"), "server.resto.properties");
    }
}
