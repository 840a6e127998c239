/*
 * Picks random elements. The static helpers load every not-deleted persisted entity of a class
 * through the EntityManager taken from RestoServiceLocator, may filter the entities with a Guava
 * predicate, and return one at a uniformly random index. Two further helpers pick from a
 * collection or list the caller supplies. The strict variants throw an illegal-state exception
 * when nothing qualifies, while the IfExists variants return null instead.
 */
package resto.replication.importer.generator;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.utils.Exceptions;

public class RandomEntityChooser {

    /**
     * RandomUtils.nextInt(0, size) has an exclusive upper bound, so 5 entries give an index from 0
     * to 4; an empty list is rejected before nextInt is called.
     */
    public static <T extends PersistedEntity> T getRandomEntity(Class<T> cls) {
        List<T> entries = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(cls);
        if (!entries.isEmpty()) {
            return entries.get(RandomUtils.nextInt(0, entries.size()));
        } else {
            throw Exceptions.illegalState("No entry of class %s to choose from", cls.getName());
        }
    }

    public static <T extends PersistedEntity> T getRandomEntityIfExists(Class<T> cls) {
        List<T> entries = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(cls);
        if (!entries.isEmpty()) {
            return entries.get(RandomUtils.nextInt(0, entries.size()));
        } else {
            return null;
        }
    }

    /**
     * Delegates to the predicate-taking IfExists variant and turns its null result into the same
     * exception the unfiltered variant throws.
     */
    public static <T extends PersistedEntity> T getRandomEntity(Class<T> cls, Predicate<T> filter) {
        T res = getRandomEntityIfExists(cls, filter);
        if (res == null) {
            throw Exceptions.illegalState("No entry of class %s to choose from", cls.getName());
        }
        return res;
    }

    /**
     * The predicate filters the full list before the pick, so every matching entity has an equal
     * chance; when nothing matches, the result is null.
     */
    @Nullable
    public static <T extends PersistedEntity> T getRandomEntityIfExists(Class<T> cls, Predicate<T> predicate) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final List<T> allNotDeleted = Lists.newArrayList(
                Iterables.filter(entityManager.getAllNotDeletedCopy(cls), predicate)
        );
        if (!allNotDeleted.isEmpty()) {
            return allNotDeleted.get(RandomUtils.nextInt(0, allNotDeleted.size()));
        } else {
            return null;
        }
    }

    /**
     * Works on any Collection, including ones without indexed access, by walking the iterator and
     * counting idx down to zero; with size 3 and idx 2 it returns the third item in iteration
     * order. Null or empty input returns null.
     */
    @Nullable
    public static <T> T getAnyItem(Collection<T> collection) {
        if (collection == null || collection.isEmpty())
            return null;

        int idx = RandomUtils.nextInt(0, collection.size());
        for (T item : collection) {
            if (idx == 0)
                return item;
            idx--;
        }
        return null;
    }

    /**
     * The caller must pass a non-empty list, because there is no empty check before the index is
     * drawn and read.
     */
    public static <T> T getRandomFrom(@NotNull List<T> list) {
        int randomIdx = RandomUtils.nextInt(0, list.size());
        return list.get(randomIdx);
    }
}
