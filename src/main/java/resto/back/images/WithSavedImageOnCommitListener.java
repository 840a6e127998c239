/*
 * Runs before each commit of the in-memory entity manager and, for every created or updated entity
 * implementing WithSavedImage, passes the SavedImage ids it references to the manager's
 * putNonCachedEntitiesToBumpRevision when they are newly referenced or their stored checksum has
 * changed. initialize must run first: it registers the listener and fills a Guid-to-checksum map
 * from LoadedSavedImageDao. onCommit walks created entities, then updated ones, comparing each
 * entity's image ids with those of its pre-transaction snapshot. Ids are handed to the manager as
 * placeholder SavedImage objects with empty data. Deleted entities are skipped.
 */
package resto.back.images;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.images.dao.LoadedSavedImageDao;
import resto.back.images.dao.SavedImageDao;
import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TransactionCommitListener;
import resto.db.hibernate.HibernateSession;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

public class WithSavedImageOnCommitListener implements ServerComponent, TransactionCommitListener<CachedEntity> {

    /**
     * One shared zero-length array serves as the data of every placeholder SavedImage, so building
     * placeholders allocates no image data.
     */
    private final static byte[] EMPTY_IMAGE_DATA = new byte[0];

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AbstractMemoryEntityManager em;
    /**
     * Maps image id to the last checksum seen. It is replaced wholesale in initialize, then
     * updated entry by entry in onCommit; values can be null because putToCache stores whatever
     * the DAO returns.
     */
    private Map<Guid, String> checkSumCache = new HashMap<>();

    public WithSavedImageOnCommitListener(AbstractMemoryEntityManager em) {
        this.em = em;
    }

    @Override
    @NotTransacted
    public void initialize() {
        em.addBeforeTransactionCommitListener(this);
        // The DAO query runs inside HibernateSession.exec, and the returned map replaces the
        // field, so later comparisons start from the database checksums as loaded here.
        checkSumCache = HibernateSession.exec(() -> RestoServiceLocator.get(LoadedSavedImageDao.class).loadCheckSums());
    }

    @Override
    public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
        // Every image referenced by a newly created entity counts as new: a revision bump is
        // requested and its checksum is cached.
        for (CachedEntity entity : created) {
            if (entity instanceof WithSavedImage) {
                Set<Guid> imageIds = ((WithSavedImage) entity).getImageIds();
                if (LOG.isTraceEnabled() && !imageIds.isEmpty()) {
                    LOG.trace.format("Creating %s@%s, new image ids: %s",
                            entity.getClass().getSimpleName(),
                            entity.getId(),
                            imageIds);
                }
                putImagesToBumpRevisionIfNeeded(imageIds, em);
                putToCache(imageIds);
            }
        }
        // Each backup entry maps an updated entity in its current state to a ByValue snapshot of
        // its state before the transaction.
        for (Map.Entry<CachedEntity, ByValue<CachedEntity>> entry : backup.entrySet()) {
            CachedEntity newEntity = entry.getKey();
            if (newEntity instanceof WithSavedImage) {
                CachedEntity originalEntity = entry.getValue().value();

                Set<Guid> newImageIds = ((WithSavedImage) newEntity).getImageIds();
                Set<Guid> originalImageIds = ((WithSavedImage) originalEntity).getImageIds();

                // Sets.difference is a view of ids present now but not before. With original {A,B}
                // and new {B,C}, it yields {C}; the dropped id A gets no handling.
                Set<Guid> difference = Sets.difference(newImageIds, originalImageIds);
                if (LOG.isTraceEnabled() && !difference.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, new imageIds: %s",
                            newEntity.getClass().getSimpleName(),
                            newEntity.getId(),
                            difference);
                }

                putImagesToBumpRevisionIfNeeded(difference, em);
                putToCache(difference);

                // Copied into a new HashSet because retainAll mutates it; with the example above
                // this leaves the still-referenced {B}.
                Set<Guid> notChangedIds = new HashSet<>(originalImageIds);
                notChangedIds.retainAll(newImageIds);

                if (LOG.isTraceEnabled() && !notChangedIds.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, old imageIds: %s",
                            newEntity.getClass().getSimpleName(),
                            newEntity.getId(),
                            notChangedIds);
                }
                Set<Guid> notChangedIdsToBumpRevision = new HashSet<>();
                for (Guid imageId : notChangedIds) {
                    // A still-referenced image needs a bump only if its DAO checksum is non-null
                    // and differs from the cached one. A null DAO value never triggers a bump,
                    // while a null cached value with a non-null DAO value does. The cache is
                    // refreshed so the same change is not bumped twice.
                    String dbCheckSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(imageId);
                    String cachedCheckSum = checkSumCache.getOrDefault(imageId, null);
                    if (dbCheckSum != null && !dbCheckSum.equals(cachedCheckSum)) {
                        notChangedIdsToBumpRevision.add(imageId);
                        checkSumCache.put(imageId, dbCheckSum);
                        if (LOG.isTraceEnabled()) {
                            LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s",
                                    imageId,
                                    dbCheckSum);
                        }
                    }
                }
                if (LOG.isTraceEnabled() && !notChangedIdsToBumpRevision.isEmpty()) {
                    LOG.trace.format("Updating %s@%s, old imageIds with new checkSum: %s",
                            newEntity.getClass().getSimpleName(),
                            newEntity.getId(),
                            notChangedIdsToBumpRevision);
                }

                putImagesToBumpRevisionIfNeeded(notChangedIdsToBumpRevision, em);
            }
        }
        for (CachedEntity entity : deleted) {
            // deleted entities need no handling here
        }
    }


    /**
     * Stores the DAO checksum for each id, overwriting any earlier entry and keeping null results
     * as well.
     */
    private void putToCache(Set<Guid> imageIds) {
        imageIds.forEach(id -> {
            String checkSum = RestoServiceLocator.get(SavedImageDao.class).getCheckSum(id);
            checkSumCache.put(id, checkSum);
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Updating checkSumCache image = %s, checkSum = %s",
                        id,
                        checkSum);
            }
        });
    }

    /**
     * Does nothing for an empty set. Otherwise it wraps each id in a SavedImage with the shared
     * empty data and hands the whole set to the entity manager in a single call.
     */
    public static void putImagesToBumpRevisionIfNeeded(@NotNull Set<Guid> imageIds, @NotNull EntityManager em) {
        if (!imageIds.isEmpty()) {
            Set<CachedEntity> savedImagesToBumpRevision = new HashSet<>();
            imageIds.forEach(imageId -> {
                SavedImage savedImage = new SavedImage(imageId, EMPTY_IMAGE_DATA);
                savedImagesToBumpRevision.add(savedImage);
            });
            em.putNonCachedEntitiesToBumpRevision(savedImagesToBumpRevision);
        }
    }

}
