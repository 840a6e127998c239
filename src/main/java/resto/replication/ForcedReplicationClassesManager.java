/*
 * Keeps the set of CachedEntity classes scheduled for forced replication as persisted
 * ForcedReplicationClass records holding a class name and a reason. scheduleForcedReplication
 * saves a record only when none exists for that full class name. The query methods read all
 * records through ReplicationDao, and unscheduleForcedReplicationClasses deletes matching records
 * through the EntityManager. ClassResolver turns stored names back into classes, and names it
 * cannot resolve are skipped.
 */
package resto.replication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.metadata.ClassResolver;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

public class ForcedReplicationClassesManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;
    private final ReplicationDao dao;
    private final ClassResolver resolver;

    public ForcedReplicationClassesManager(EntityManager em, ReplicationDao dao, ClassResolver resolver) {
        this.em = em;
        this.dao = dao;
        this.resolver = resolver;
    }

    /**
     * Планирует принудительную репликацию для заданного класса {@link CachedEntity}.
     * Если для класса ранее уже вызывался этот метод, то ничего не происходит.
     *
     * @param cls    класс для принудительной репликации
     * @param reason причина принудительной репликации
     */
    public void scheduleForcedReplication(@NotNull Class<?> cls, @NotNull String reason) {
        // A non-CachedEntity class throws a RestoException before anything is saved.
        if (!CachedEntity.class.isAssignableFrom(cls))
            throw RestoException.format("Cannot schedule forced replication: class is not subtype of CachedEntity: %s", cls.getName());
        final String className = cls.getName();
        // Duplicate check against the full class name: every call reloads all records, and a
        // second call with another reason keeps the first reason.
        if (!isClassScheduledForForcedReplication(className)) {
            em.save(new ForcedReplicationClass(className, reason));
        }
    }

    /**
     * @return отображение классов, запланированных на принудительную репликацию
     */
    public Map<Class<?>, ForcedReplicationClass> getForcedReplicationClasses() {
        final Map<Class<?>, ForcedReplicationClass> result = new HashMap<Class<?>, ForcedReplicationClass>();
        for (ForcedReplicationClass frc : dao.getAllForcedReplicationClasses()) {
            // Names the resolver cannot find are only logged and left out of the map. If two
            // records resolve to the same class, the later one replaces the earlier one.
            Class<?> cls = resolver.forNameNonStrict(frc.getClassName());
            if (cls != null) {
                result.put(cls, frc);
            } else {
                LOG.warn.format("Can not find class in class resolver: %s", frc);
            }
        }
        return result;
    }

    /**
     * @return список имен классов, запланированных на принудительную репликацию
     */
    public Collection<String> getForcedReplicationClassNames() {
        // Collects the names into a HashSet, so duplicate records yield one name and the order is
        // not kept.
        return Sets.newHashSet(Iterables.transform(dao.getAllForcedReplicationClasses(), new Function<ForcedReplicationClass, String>() {

            @Override
            public String apply(ForcedReplicationClass frc) {
                return frc.getClassName();
            }
        }));
    }

    /**
     * Возвращает {@code true} если класс с указанным именем был заранее запланирован для принудительной репликации
     *
     * @param className имя класса
     * @return {@code true} если класс с указанным именем был заранее запланирован для принудительной репликации
     */
    public boolean isClassScheduledForForcedReplication(String className) {
        // Matches only full class names as returned by Class.getName, and it works even for names
        // the resolver cannot load.
        return getForcedReplicationClassNames().contains(className);
    }

    /**
     * Удаляет указанные классы из списка запланированных на принудительную репликацию
     *
     * @param classes краткие или полные имена классов
     */
    public void unscheduleForcedReplicationClasses(Collection<String> classes) {
        for (ForcedReplicationClass frc : dao.getAllForcedReplicationClasses()) {
            Class<?> cls = resolver.forNameNonStrict(frc.getClassName());
            // Matches each given name against both the full and the simple name, so a simple name
            // removes every scheduled class sharing it across packages. Records whose class cannot
            // be resolved are never deleted here.
            if (cls != null && (classes.contains(cls.getName()) || classes.contains(cls.getSimpleName()))) {
                em.delete(frc);
            }
        }
    }

}
