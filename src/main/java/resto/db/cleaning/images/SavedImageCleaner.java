/*
 * Deletes stored images (SavedImage) that no entity refers to any more. An image found unused is
 * marked with the date; when it is still unused after the configured number of days it is deleted,
 * and an image used again loses its mark. References to images that don't exist are logged, up to
 * the configured count. On server start the cleaning runs as the starting mode says: not at all, in
 * the start thread, or in the background.
 */
package resto.db.cleaning.images;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.images.WithSavedImage;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.metadata.ClassesRegistry;
import resto.utils.log4j.RestoLogger;

public class SavedImageCleaner {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final SavedImageCleaner INSTANCE = new SavedImageCleaner();

    public enum StartingMode {
        /** The cleaning doesn't run on server start. */
        DISABLED,
        /** The cleaning runs in the start thread. */
        SYNC,
        /** The cleaning runs in its own thread. */
        ASYNC
    }

    private SavedImageCleaner() {
    }

    @NotNull
    public static SavedImageCleaner getSingleton() {
        return INSTANCE;
    }

    public void executeOnServerStart() {
        StartingMode mode = RestoServiceLocator.get(RestoProperties.class).getSavedImageCleanerStartingMode();
        switch (mode) {
            case DISABLED -> LOG.info("Cleaning of unused images on server start is disabled");
            case SYNC -> runAsMaintenanceTask();
            case ASYNC -> {
                Thread thread = new Thread(this::runAsMaintenanceTask, "SavedImageCleaner");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void runAsMaintenanceTask() {
        try {
            DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createCleanSavedImagesTask());
        } catch (RuntimeException e) {
            LOG.error.format(e, "Cleaning of unused images failed");
        }
    }

    /**
     * Marks the images no entity uses, deletes those unused for longer than the days to keep them and
     * unmarks the images used again.
     */
    public void doCleaning() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        long keepMillis = TimeUnit.DAYS.toMillis(properties.getSavedImageCleanerUnusedKeepDays());
        int missingReferencesLimit = properties.getSavedImageCleanerMissingReferencesLimit();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> {
            Set<Guid> usedIds = collectUsedImageIds(entityManager);
            Date now = new Date();
            int marked = 0;
            int deleted = 0;
            Set<Guid> existingIds = new HashSet<>();
            for (SavedImage image : entityManager.getAll(SavedImage.class)) {
                existingIds.add(image.getId());
                boolean used = usedIds.contains(image.getId());
                if (used && image.getUsageNotFoundDate() != null) {
                    image.updating();
                    image.setUsageNotFoundDate(null);
                    image.update();
                } else if (!used && image.getUsageNotFoundDate() == null) {
                    image.updating();
                    image.setUsageNotFoundDate(now);
                    image.update();
                    marked++;
                } else if (!used && now.getTime() - image.getUsageNotFoundDate().getTime() > keepMillis) {
                    image.delete();
                    deleted++;
                }
            }
            int missing = 0;
            for (Guid id : usedIds) {
                if (!existingIds.contains(id) && missing++ < missingReferencesLimit) {
                    LOG.warn.format("Referenced image does not exist: %s", id);
                }
            }
            LOG.info.format("Unused images: %d marked, %d deleted; missing referenced images: %d", marked, deleted, missing);
        });
    }

    private static Set<Guid> collectUsedImageIds(EntityManager entityManager) {
        Set<Guid> usedIds = new HashSet<>();
        Collection<Class<? extends WithSavedImage>> classes = RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(WithSavedImage.class);
        for (Class<? extends WithSavedImage> cls : classes) {
            if (CachedEntity.class.isAssignableFrom(cls) && isRootOrConcrete(cls)) {
                for (CachedEntity entity : entityManager.getAll(cls.asSubclass(CachedEntity.class))) {
                    usedIds.addAll(((WithSavedImage) entity).getImageIds());
                }
            }
        }
        return usedIds;
    }

    /**
     * Subclasses are reached through their ancestors, so only the topmost classes implementing the
     * interface are read.
     */
    private static boolean isRootOrConcrete(Class<?> cls) {
        Class<?> superclass = cls.getSuperclass();
        return superclass == null || superclass == Entity.class || !WithSavedImage.class.isAssignableFrom(superclass);
    }
}
