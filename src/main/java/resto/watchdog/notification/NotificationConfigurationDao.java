/*
 * Saves and loads the notification configuration, keeping an XML copy in a backup file under the
 * server home. update writes the entity in a transaction and then rewrites the file; load reads
 * the singleton from the database and falls back to the file when that fails. Both first assert
 * through RestoExecutor that they are not inside an executor context.
 */
package resto.watchdog.notification;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class NotificationConfigurationDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Static, so every instance shares it and file reads and writes never overlap, even across
     * several DAOs.
     */
    private static final Object CONFIG_BACKUP_LOCK = new Object();
    private final String backupFileName;
    private final EntityManager entityManager;

    public NotificationConfigurationDao(@NotNull String backupFileName, @NotNull EntityManager entityManager) {
        this.backupFileName = backupFileName;
        this.entityManager = entityManager;
    }

    public void update(@NotNull ByValue<NotificationConfiguration> configuration) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> EntityUtil.updateEntity(configuration));

        try {
            // The file is written only after the transaction returns; a failure here is logged and
            // does not undo the database update.
            saveToFile(configuration.value());
        } catch (Exception e) {
            LOG.error.format(e, "Cannot save configuration to file: %s", backupFileName);
        }
    }

    public NotificationConfiguration load() {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        try {
            return entityManager.callTransacted(() -> {
                final NotificationConfiguration config = entityManager.getSingleton(NotificationConfiguration.class);
                // ensureInitialized runs inside the transaction, and the deepClone result is
                // returned in place of the entity from getSingleton.
                EntityUtil.ensureInitialized(config);
                return EntityUtil.deepClone(config);
            });
        } catch (Exception e) {
            LOG.error.format(e, "Cannot load configuration from database");
            // Any database error, not only a missing row, switches to the backup file; an error
            // while reading the file propagates to the caller.
            return loadFromFile();
        }
    }

    private void saveToFile(NotificationConfiguration configuration) {
        // Conversion happens outside the lock, so only the file write is serialized.
        final String xml = XMLConverter.INSTANCE.getXml(NotificationConfiguration.class, configuration);
        synchronized (CONFIG_BACKUP_LOCK) {
            FileUtil.putFileContents(getBackupFile(), xml);
        }
    }

    private NotificationConfiguration loadFromFile() {
        final String configXml;
        synchronized (CONFIG_BACKUP_LOCK) {
            configXml = FileUtil.getFileContents(getBackupFile());
        }

        return XMLConverter.INSTANCE.fromXmlString(NotificationConfiguration.class, configXml);
    }

    private File getBackupFile() {
        final SystemEnvironment env = RestoServiceLocator.get(SystemEnvironment.class);
        return FileUtil.resolvePath(env.getRestoServerHome(), backupFileName);
    }
}
