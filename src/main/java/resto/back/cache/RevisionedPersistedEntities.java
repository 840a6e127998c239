/*
 * Caches persisted entities by the revision at which each was last stored, so callers can fetch
 * everything changed after a given revision. Each entity id maps to one revision in
 * entityIdToRevision, and the entity sits in that revision's set in revisionToEntities.
 * putInternal keeps the two in step, and compact drops whole revisions older than the last
 * maxRevisionsToRemember and moves startRevision forward. Every mutation runs under the write
 * lock, and getLastRevision and getModifiedAfter run under the read lock.
 */
package resto.back.cache;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import resto.db.Entity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

@ThreadSafe
public final class RevisionedPersistedEntities {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Lowest revision the cache accepts; it starts at 0 unless given, and only compact raises it.
     */
    private int startRevision = 0;
    private final int maxRevisionsToRemember;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    // read and write locks for the guard
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    /**
     * Reverse index used to find and remove an entity's previous copy when another revision of it
     * arrives.
     */
    private final HashMap<Guid, Integer> entityIdToRevision = new HashMap<Guid, Integer>();
    /**
     * Sorted, so lastKey gives the newest revision and head and tail views give ranges; it also
     * backs the multimap, so writes through either are seen by both.
     */
    private final NavigableMap<Integer, Collection<PersistedEntity>> revisionToEntities = new TreeMap<Integer, Collection<PersistedEntity>>();
    // holds same data as revisionToEntities but is more convenient for .put() operations
    private final Multimap<Integer, PersistedEntity> revisionToEntitiesMultimap = Multimaps.newSetMultimap(revisionToEntities, CollectionsUtil.linkedHashSetSupplier());

    public RevisionedPersistedEntities(int maxRevisionsToRemember) {
        w.lock();
        try {
            this.maxRevisionsToRemember = maxRevisionsToRemember;
        } finally {
            w.unlock();
        }
    }

    public RevisionedPersistedEntities(int startRevision, int maxRevisionsToRemember) {
        w.lock();
        try {
            this.startRevision = startRevision;
            this.maxRevisionsToRemember = maxRevisionsToRemember;
        } finally {
            w.unlock();
        }
        LOG.info.format("Created cache of (potentially deleted) PersistedEntities from %s revision, max revisions to store in cache is %s", startRevision, maxRevisionsToRemember);
    }

    public int getMaxRevisionsToRemember() {
        return maxRevisionsToRemember;
    }

    public int getStartRevision() {
        return startRevision;
    }

    public int getLastRevision() {
        r.lock();
        try {
            return revisionToEntities.isEmpty() ? startRevision : revisionToEntities.lastKey();
        } finally {
            r.unlock();
        }
    }

    /**
     * Unlike put, adds the whole batch without calling compact, so older revisions stay until a
     * later put.
     */
    public void putAll(Collection<PersistedEntity> entities) {
        w.lock();
        try {
            for (PersistedEntity entity : entities) {
                putInternal(entity);
            }
        } finally {
            w.unlock();
        }
    }

    public boolean put(PersistedEntity entity) {
        w.lock();
        try {
            // An entity already stored at the same revision changes nothing, so compaction is
            // skipped and false is returned.
            if (!putInternal(entity)) {
                return false;
            }

            compact();
            return true;
        } finally {
            w.unlock();
        }
    }

    /**
     * Puts new entity to update cache
     */
    private boolean putInternal(PersistedEntity entity) {
        int revision = entity.getRevision();

        // Revisions below startRevision would fall into the range already compacted away, so they
        // are rejected with an exception.
        if (revision < getStartRevision()) {
            throw Exceptions.illegalArgument("Attempt to add entity %s with revision %s that is less than %s cache start revision", entity, revision, startRevision);
        }

        Integer oldRevision = entityIdToRevision.get(entity.getId());

        // an earlier revision of the entity is stored
        if (oldRevision != null) {
            // Same id and same revision counts as already present, even if the object differs; any
            // other revision, higher or lower, replaces the stored one.
            if (oldRevision == revision) {
                return false;
            }
            PersistedEntity entityToRemove = null;
            Collection<PersistedEntity> entitiesOfOldRevision = revisionToEntities.get(oldRevision);
            // The set holds stored objects rather than ids, so the previous copy is found by
            // scanning for a matching id.
            for (PersistedEntity oldRevisionsEntity : entitiesOfOldRevision) {
                if (entity.getId().equals(oldRevisionsEntity.getId())) {
                    entityToRemove = oldRevisionsEntity;
                }
            }
            // eagerly remove old value
            revisionToEntitiesMultimap.remove(oldRevision, entityToRemove);
        }

        entityIdToRevision.put(entity.getId(), revision);
        revisionToEntitiesMultimap.put(revision, entity);
        return true;
    }

    /**
     * Removes obsolete updates from cache
     */
    private void compact() {
        // With last revision 100 and maxRevisionsToRemember 10, minRevision is 91, leaving
        // revisions 91 to 100. getLastRevision takes the read lock while the write lock is held,
        // which a ReentrantReadWriteLock permits.
        int minRevision = getLastRevision() - (getMaxRevisionsToRemember() - 1);
        if (minRevision > getStartRevision()) {
            removeModifiedBefore(minRevision);
            startRevision = minRevision;
        }
    }

    /**
     * Takes an entity snapshot
     *
     * @param fromRevision revision after which entities are returned
     * @return an entity snapshot created after @fromRevision from this collection backed up map
     */
    public Collection<PersistedEntity> getModifiedAfter(int fromRevision) {
        r.lock();
        try {
            // tailMap is inclusive, hence the +1: fromRevision 5 returns revisions 6 and up. The
            // result is a new list, so it stays valid after the lock is released.
            SortedMap<Integer, Collection<PersistedEntity>> entities = revisionToEntities.tailMap(fromRevision + 1);
            return entities.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        } finally {
            r.unlock();
        }
    }

    private void removeModifiedBefore(int beforeRevision) {
        // headMap is exclusive, so only revisions below beforeRevision go; their ids leave the
        // reverse index first, then clearing the view deletes those entries from
        // revisionToEntities.
        SortedMap<Integer, Collection<PersistedEntity>> entriesToDelete = revisionToEntities.headMap(beforeRevision);
        entriesToDelete.values()
                .stream()
                .flatMap(Collection::stream)
                .map(Entity::getId)
                .forEach(entityIdToRevision::remove);
        entriesToDelete.clear();
    }
}
