/*
 * Tracks, per class, the last revision at which that class changed, so callers can ask which of a
 * set of classes moved past a revision. A read-write lock lets lookups run together while updates
 * run alone.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.utils.reflect.ReflectionUtil;

public class EntityLastRevisions {

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final int startRevision;

    @GuardedBy("lock")
    private final Map<Class<?>, Integer> revisionsByClass = new LinkedHashMap<>();

    public EntityLastRevisions(int startRevision) {
        this.startRevision = startRevision;
    }

    @NotNull
    public Map<Class<?>, Integer> getLastModifiedRevisions(int fromRevision, @NotNull Collection<Class<?>> classes) {
        lock.readLock().lock();
        try {
            Map<Class<?>, Integer> snapshot = new LinkedHashMap<>();
            for (Class<?> clazz : classes) {
                // Classes never updated count as changed at startRevision; with startRevision 5
                // they are reported for fromRevision 4 but omitted for 5.
                int revision = revisionsByClass.getOrDefault(clazz, startRevision);
                if (revision > fromRevision) {
                    snapshot.put(clazz, revision);
                }
            }
            return snapshot;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Stamps each class together with all its superclasses and interfaces, so a query by a
     * supertype sees subtype changes. Values are overwritten, not maximized, so revisions must
     * arrive in ascending order to stay the latest.
     */
    public void updateLastRevisions(int newRevision, @NotNull Collection<Class<?>> classes) {
        lock.writeLock().lock();
        try {
            for (Class<?> clazz : classes) {
                for (Class<?> cls : ReflectionUtil.getAllSuperclassesAndInterfaces(clazz)) {
                    revisionsByClass.put(cls, newRevision);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
