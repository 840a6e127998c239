/*
 * Creates SQL Server database backups in timestamped directories under the configured backup path,
 * compresses them to gzip with an XML info file, and lists and prunes old backups. The constructor
 * fixes the backup type, target directory and file from the incremental state.
 * performBackupInCurrentSession then creates the directory and runs the backup. A manual backup is
 * compressed in place; an automatic one compresses the previous directory, saves the new state and
 * writes a gzip to the mirror copy path. getBackupsList reads the XML info files (or raw .bak
 * parts) left by these steps, and removeOldBackups uses it to delete the oldest automatic backups.
 */
package resto.db.maintenance;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.maintenance.backup.DatabaseBackupPart;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.MultiPartDatabaseBackup;
import resto.db.maintenance.backup.settings.IncrementalBackupState;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class DbBackupCreator {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String BACKUP_FILE_EXTENSION = ".bak";
    private static final String BACKUP_COMPRESSED_FILE_EXTENSION = ".bak.gz";
    private static final String BACKUP_XML_FILE_EXTENSION = ".xml";

    /**
     * The requested type only when the previous backup directory still exists; otherwise forced to
     * DATABASE.
     */
    private final DatabaseBackupType actualBackupType;
    private final Connection connection;
    private final BackupMode backupMode;
    @Nullable
    private final IncrementalBackupState backupState;
    private final File backupFile;
    private final File backupDirectory;
    /**
     * Computed once in the constructor; tryCompressAndRemovePreviousBackup relies on it rather
     * than checking the disk again.
     */
    private final boolean previousBackupDirectoryExists;

    /**
     * @param connection Соединение с БД, через которое выполняется резервное копирование.
     */
    public DbBackupCreator(DatabaseBackupType backupType, BackupMode backupMode, @Nullable BackupSettings backupSettings,
                           @NotNull Connection connection) {
        this.connection = connection;
        this.backupMode = backupMode;
        backupState = backupSettings == null ? null : backupSettings.getBackupState();
        // True only when settings carry a state whose recorded directory is non-null and still on
        // disk.
        previousBackupDirectoryExists = backupState != null && backupState.getBackupDirectory() != null &&
                backupState.getBackupDirectory().exists();
        actualBackupType = previousBackupDirectoryExists ? backupType : DatabaseBackupType.DATABASE;
        // A non-DATABASE backup reuses the previous directory, so it targets the same file path as
        // the previous run. A full backup, or any run without a usable previous directory, gets a
        // new timestamped directory under the mode's root. Example: an incremental request whose
        // old directory was deleted runs as DATABASE in a fresh directory.
        backupDirectory = actualBackupType != DatabaseBackupType.DATABASE && previousBackupDirectoryExists
                ? backupState.getBackupDirectory()
                : getNewBackupDirectory(getBackupsRootDirectory(this.backupMode));
        // Named <user db name>.bak.
        backupFile = new File(backupDirectory, getBackupFileName(false));
    }

    /**
     * @return Возвращает директорию резервного копирования для данного режима backupMode
     */
    @NotNull
    public static File getBackupsRootDirectory(BackupMode backupMode) {
        // An empty or null configured root aborts with RestoException before any path is built.
        String currentBackupDirectory = RestoServiceLocator.get(RestoProperties.class).getDbBackupPath();
        if (StringUtils.isEmpty(currentBackupDirectory))
            throw RestoException.format("Backup path not specified");

        // A null mode means the root itself, which getBackupsList uses to scan backups stored
        // directly in the root.
        return backupMode != null ? new File(currentBackupDirectory, backupMode.name()) : new File(currentBackupDirectory);
    }

    /**
     * @param backupsRootDir Корневая директория для бэкапов
     * @return Возвращает новую директорию для бэкапа внутри backupsRootDir, названную по текущему времени
     */
    @NotNull
    public static File getNewBackupDirectory(@NotNull File backupsRootDir) {
        // Only a File object named by the current time is built here; the directory is not
        // created.
        String fileSuffix = DateUtils.FILETIMESTAMP_FORMAT.format(new Date());
        try {
            // Canonical path resolves relative roots; its IOException is wrapped as
            // RestoException.
            String fileName = backupsRootDir.getCanonicalPath() + File.separator + fileSuffix;
            return new File(fileName);
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Internal error");
        }
    }

    /**
     * Выполняет резервное копирование БД.
     * Может использоваться как в рамках систем ручного, так и автоматического бэкапа.
     * При автоматическом бэкапе создается сжатая копия в папку для копий бэкапов,
     * а также производится сжатие и удаление предыдущего бэкапа.
     *
     * @see DbBackupCreator#DbBackupCreator
     */
    public void performBackupInCurrentSession() throws IOException {
        // Non-MSSQL vendors return without creating a directory or changing state.
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL)
            return;

        // The directory must exist before makeBackup writes the .bak into it.
        FileUtil.checkedMakeDir(backupDirectory);

        makeBackup();

        // Manual: the .bak is gzipped next to itself, the XML is written and the .bak is deleted.
        // The gzip path, or null if no .bak was found, is then copied to the copy path.
        if (backupMode == BackupMode.MANUAL)
            copyToCopyPath(compressAndRemoveBackup(backupDirectory, backupFile, backupMode));
        else {
            // Without a state, no previous directory is compressed and nothing is recorded; only
            // the copy to the copy path happens.
            if (backupState != null) {
                // Автоматический бэкап
                // Сначала упакуем предыдущий бэкап в его каталог,
                // если он есть
                tryCompressAndRemovePreviousBackup(backupMode);
                // Runs after the old directory is processed, so the saved state moves to the new
                // directory only afterwards.
                updateBackupState();
            }
            // Упакуем бэкап в другой каталог, в котором у нас хранятся копии
            // бэкапов. Если это не удалось - ничего страшного
            compressToCopyPath();
        }
    }

    private void makeBackup() {
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL)
            return;

        // For incremental runs this is the same file path as the previous run, since the directory
        // is reused.
        MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupFile);
        LOG.info(String.format("Backing up database to %s, backup type: %s", backupFile.getAbsolutePath(), actualBackupType));
        databaseBackup.backup(backupMode, actualBackupType, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(),
                connection);
    }

    private void tryCompressAndRemovePreviousBackup(BackupMode backupMode) {
        // Nothing to do without a previous directory, or when this run reused it: compressing it
        // would delete the .bak just written.
        if (!previousBackupDirectoryExists || backupDirectory.equals(backupState.getBackupDirectory()))
            return;

        File oldBackupDir = backupState.getBackupDirectory();
        File oldBackupFile = new File(oldBackupDir, getBackupFileName(false));

        // Failures are only logged so that updateBackupState and the copy still run for the new
        // backup.
        try {
            compressAndRemoveBackup(oldBackupDir, oldBackupFile, backupMode);
        } catch (Throwable e) {
            LOG.error.format(e, "Unable to compress backup %s", oldBackupFile.getAbsolutePath());
        }
    }

    private void updateBackupState() {
        // Changes sit between updating() and update() on the cafe entity inside one transaction.
        // Any exception, including IOException from getCanonicalPath, is rethrown as
        // RestoException out of runTransacted.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            try {
                CafeSetup.getCafe().updating();
                // Records the actual type, which is DATABASE whenever the constructor had to force
                // a full backup.
                backupState.updateLastBackupDate(new Date(), actualBackupType);
                backupState.setBackupDirectoryPath(backupDirectory.getCanonicalPath());
                CafeSetup.getCafe().update();
            }
            catch (Exception e)
            {
                throw RestoException.rethrow(e);
            }
        });
    }

    private static void copyToCopyPath(@Nullable String srcPath) {
        // A null copy path disables copying; a null source means compressAndRemoveBackup found no
        // .bak.
        if (RestoServiceLocator.get(RestoProperties.class).getDbBackupCopyPath() == null || srcPath == null)
            return;

        try {
            // Mirrors the source under the copy root, e.g. <root>/MANUAL/<ts>/<db>.bak.gz becomes
            // <copy>/MANUAL/<ts>/<db>.bak.gz.
            File destFile = getFileInCopyPath(srcPath);
            FileUtil.checkedMakeDir(destFile.getParentFile());
            FileUtils.copyFile(new File(srcPath), destFile);
        } catch (Throwable e) {
            // Copy failures only warn; the backup itself is already written.
            LOG.warn.format(e, "Unable to create copy of backup file");
        }
    }

    private void compressToCopyPath() {
        if (RestoServiceLocator.get(RestoProperties.class).getDbBackupCopyPath() == null)
            return;

        try {
            // The same mirroring is applied to the backup directory, and the gzip is written
            // straight there. The .bak stays uncompressed in backupDirectory.
            File destinationDirectory = getFileInCopyPath(backupFile.getParentFile().getCanonicalPath());
            FileUtil.checkedMakeDir(destinationDirectory);
            compressBackup(destinationDirectory, backupFile);
        } catch (Throwable e) {
            LOG.warn.format(e, "Unable to compress backup file");
        }
    }

    private static File getFileInCopyPath(String initialPath) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // Plain string replace of every occurrence of the configured backup path. requireNonNull
        // throws NullPointerException if either path setting is null.
        return new File(initialPath.replace(
                Objects.requireNonNull(restoProperties.getDbBackupPath()),
                Objects.requireNonNull(restoProperties.getDbBackupCopyPath())));
    }

    /**
     * @return Путь к сжатой версии бэкапа или null, если бэкап не найден.
     */
    @Nullable
    private static String compressAndRemoveBackup(@NotNull File compressDestinationDirectory, @NotNull File backupToCompress,
                                                  BackupMode backupMode) throws IOException {
        // A missing .bak returns null, which copyToCopyPath treats as nothing to copy.
        if (backupToCompress.exists()) {
            LOG.info(String.format("Compressing backup %s to directory %s", backupToCompress, compressDestinationDirectory));
            String compressedFileName = compressBackup(compressDestinationDirectory, backupToCompress);

            // Written before the delete because writeInfoToXML reads the .bak length and skips the
            // XML if the file is gone.
            writeInfoToXML(compressDestinationDirectory.getCanonicalPath(), backupMode);

            // A failed delete only warns, leaving both .bak and .bak.gz in place.
            if (!backupToCompress.delete())
                LOG.warn.format("Failed to delete uncompressed backup file %s", backupToCompress.getAbsolutePath());
            LOG.info(String.format("Backup has been compressed to %s", compressedFileName));
            return compressedFileName;
        }
        LOG.warn.format("Previous backup not found and had not been compressed.");
        return null;
    }

    private static String compressBackup(File destinationDirectory, File backupFile) throws IOException {
        // Always <user db name>.bak.gz inside the destination directory.
        String compressedFilePath = destinationDirectory.getCanonicalPath() + File.separator + getBackupFileName(true);
        FileUtil.createGZipFile(backupFile.getCanonicalPath(), compressedFilePath);
        return compressedFilePath;
    }

    private static void writeInfoToXML(String compressDirectory, BackupMode backupMode) throws FileNotFoundException {
        // Size comes from the uncompressed .bak in the same directory; without it no XML is
        // written.
        File currentBackupFile = new File(compressDirectory + File.separator + getBackupFileName(false));
        if (!currentBackupFile.exists())
            return;

        Long backupFileSize = currentBackupFile.length();
        // Info points at the .bak.gz path; a user is recorded only for non-automatic backups.
        DBBackupInfo backupInfo = new DBBackupInfo(compressDirectory + File.separator + getBackupFileName(true), new Date(), backupMode,
                backupFileSize, backupMode == BackupMode.AUTOMATIC ? null : TerminalSessionImpl.getUserSafe());
        backupInfo.setSystemVersion(Version.getCurrentVersion().getFullVersion());

        String xmlFileName = compressDirectory + File.separator + getXmlFileName();
        // Opening can throw FileNotFoundException to the caller; write errors after that are
        // logged, the partial file is removed and RestoException is thrown. The stream is closed in
        // finally either way.
        FileOutputStream stream = new FileOutputStream(xmlFileName);
        boolean written = false;
        try {
            stream.write(XMLConverter.INSTANCE.getXml(DBBackupInfo.class, backupInfo).getBytes());
            written = true;
        } catch (Throwable t) {
            LOG.error.format(t, "Can't write xml information about backup to %s", xmlFileName);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LOG.warn.format(e, "Cannot close stream");
            }
        }
        if (!written) {
            FileUtils.deleteQuietly(new File(xmlFileName));
            throw RestoException.format("Can't write xml information about backup to %s", xmlFileName);
        }
    }

    private static String getBackupBaseFileName() {
        // Backup, gzip and XML names in a directory all share this base.
        return RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
    }

    private static String getBackupFileName(boolean compressed) {
        return getBackupBaseFileName() + (compressed ? BACKUP_COMPRESSED_FILE_EXTENSION : BACKUP_FILE_EXTENSION);
    }

    private static String getXmlFileName() {
        return getBackupBaseFileName() + BACKUP_XML_FILE_EXTENSION;
    }

    /**
     * Удаляет самые старые автоматические бэкапы так, чтобы их осталось
     * не больше numberOfBackups из настроек резервного копирования.
     */
    public static void removeOldBackups() {
        LOG.info("Removing old backups");

        // Null settings leave the keep count unknown, so nothing is deleted.
        BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
        if (backupSettings == null) {
            LOG.info("Backup settings are not loaded, cannot remove old backups");
            return;
        }

        // Covers the AUTOMATIC directory plus the root, so entries are filtered by type again
        // because root entries may be of any mode.
        Map<String, DBBackupInfo> backupsMap = DbBackupCreator.getBackupsList(Collections.singleton(BackupMode.AUTOMATIC));

        List<DBBackupInfo> infoList = new ArrayList<>();
        for (Map.Entry<String, DBBackupInfo> stringDBBackupInfoEntry : backupsMap.entrySet()) {
            DBBackupInfo info = stringDBBackupInfoEntry.getValue();
            if (info.getType() == BackupMode.AUTOMATIC) {
                infoList.add(info);
            }
        }

        // Oldest first; entries without a date sort before all others and are removed first.
        infoList.sort((o1, o2) -> Ordering.natural().nullsFirst().compare(o1.getDate(), o2.getDate()));

        // i counts the entries left after the current one, so an entry is removed while at least
        // numberOfBackups newer ones remain. Example: 5 backups with 3 kept: i goes to 4 and 3,
        // removing the two oldest, then 2 stops the loop.
        int i = infoList.size();
        for (DBBackupInfo tInfo : infoList) {
            if (--i >= backupSettings.getNumberOfBackups())
                removeBackupInternal(tInfo.getFileName());
            else
                break;
        }
    }

    /**
     * Keys are canonical directory paths for XML-described backups and .bak file paths for raw
     * ones; the TreeMap keeps them sorted by path.
     */
    public static Map<String, DBBackupInfo> getBackupsList(Collection<BackupMode> backupModes) {
        SortedMap<String, DBBackupInfo> backupsByPath = Maps.newTreeMap();

        // Copied because callers may pass an immutable collection such as Collections.singleton,
        // which would reject the added null.
        backupModes = new ArrayList<>(backupModes);
        backupModes.add(null); // Будем искать в корне целевой директории

        for (BackupMode backupMode : backupModes) {
            File dir = getBackupsRootDirectory(backupMode);
            FileUtil.checkedMakeDir(dir);
            if (dir.isDirectory()) {
                File[] oldBackupFiles = dir.listFiles();
                Collection<File> oldBackups = oldBackupFiles == null ? Collections.emptyList() : Lists.newArrayList(oldBackupFiles);
                // The directory itself is checked too, for a backup stored directly in it.
                oldBackups.add(dir);

                for (File oldBackup : oldBackups) {
                    File infoFile = new File(oldBackup, getXmlFileName());
                    File backupFile = new File(oldBackup, getBackupFileName(false));
                    // An XML info file takes precedence over a raw .bak in the same directory;
                    // unreadable XML is logged and the entry skipped.
                    if (infoFile.exists()) {
                        try {
                            DBBackupInfo info = XMLConverter.INSTANCE.fromXmlString(DBBackupInfo.class, FileUtil.getFileContents(infoFile));
                            backupsByPath.put(oldBackup.getCanonicalPath(), info);
                        } catch (Exception e) {
                            LOG.error.format(e, "Can't read backup info file %s", infoFile.getAbsolutePath());
                        }
                    } else if (backupFile.exists()) {
                        String path = backupFile.getAbsolutePath();
                        try {
                            // Without XML, the date comes from the last backup part and the mode
                            // is assumed AUTOMATIC; a file with no parts is not listed.
                            MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupFile);
                            List<DatabaseBackupPart> parts = databaseBackup.getBackupParts();
                            if (!parts.isEmpty())
                                backupsByPath.put(path, new DBBackupInfo(path, Iterables.getLast(parts).getDate(), BackupMode.AUTOMATIC,
                                        backupFile.length(), null));
                        } catch (Exception e) {
                            LOG.error.format(e, "Can't read backup info file %s", path);
                        }
                    }
                }
            }
        }

        return backupsByPath;
    }

    public static void removeBackupInternal(String fileName) {
        File backupFile = new File(fileName);
        // Only existing regular files are removed; a directory path is ignored.
        if (backupFile.exists() && backupFile.isFile()) {
            try {
                File parentDir = backupFile.getParentFile();
                // The XML and the backup file go first, because File.delete removes a directory
                // only when it is empty.
                File xmlFile = new File(parentDir.getCanonicalPath() + File.separator + DbBackupCreator.getXmlFileName());
                DbBackupCreator.deleteFileOrDir(xmlFile);
                DbBackupCreator.deleteFileOrDir(backupFile);
                DbBackupCreator.deleteFileOrDir(parentDir);
            } catch (Exception e) {
                LOG.warn.format(e, "Error removing backup file %s", backupFile);
            }
        }
    }

    private static void deleteFileOrDir(File xmlFile) {
        String name = xmlFile.isDirectory() ? "directory" : "file";
        if (LOG.isInfoEnabled())
            LOG.info("Deleting " + name + " " + xmlFile.getAbsolutePath());
        // Failure is only logged, never thrown.
        boolean result = xmlFile.delete();
        if (!result)
            LOG.warn.format("Failed to delete %s: %s", name, xmlFile.getAbsolutePath());
    }
}
