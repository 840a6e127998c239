/*
 * Lets a model-change adapter work on raw EntitiesUpdate XML. Both directions target
 * EntitiesUpdate, and upgrade never changes anything. Downgrade is left to implementors, who can
 * delegate to Helper.downgrade with a map from class name to predicate. Helper walks the update's
 * items and removes those whose type is a key of the map, provided the item has an r child and the
 * predicate is null or accepts that r value.
 */
package resto.back.compatibility;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassResolver;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Фильтр элементов EntitiesUpdate на основе XMLValue: удаляет элементы заданных классов,
 * для которых предикат не задан или выполняется.
 */
public interface BaseDowngradableRawEntitiesUpdateFilter extends ModelChangeAdapter {
    /**
     * One immutable single-element set, returned for both upgrade and downgrade.
     */
    Set<String> CLASSES = Collections.singleton("EntitiesUpdate");

    @Override
    @NotNull
    default Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    default Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    default boolean upgrade(@NotNull XMLValue entity) {
        return false;                                           // Upgrade не нужен
    }

    class Helper {
        public static boolean downgrade(@NotNull XMLValue entitiesUpdate,
                                        @NotNull Map<String, Predicate<XMLValue>> filteredClassesAndPredicates) {
            final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
            // If none of the map's class names resolves to a PersistedEntity subtype, nothing is
            // touched. With an empty map noneMatch is true, so it returns false at once.
            if (filteredClassesAndPredicates.keySet().stream()
                    .map(classResolver::forName)
                    .noneMatch(PersistedEntity.class::isAssignableFrom)) {
                return false;
            }
            // A missing or null items child, or one without a collection value, leaves nothing to
            // filter, so the update is reported unchanged.
            XMLValue itemsProperty = entitiesUpdate.tryGetChild("items");
            if (itemsProperty == null || itemsProperty.isNull()) {
                return false;
            }

            List<XMLValue> entitiesUpdateItems = itemsProperty.getCollectionValue();
            if (entitiesUpdateItems == null) {
                return false;
            }

            boolean changed = false;
            final Iterator<XMLValue> iter = entitiesUpdateItems.iterator();
            // Removal goes through the iterator, which is the way to drop list elements while
            // walking them without a ConcurrentModificationException.
            while (iter.hasNext()) {
                final XMLValue item = iter.next();
                final XMLValue typeProperty = item.tryGetChild("type");
                // Items with no type, or with a type that is not a key of the map, are kept.
                if (typeProperty == null || typeProperty.isNull() ||
                    !filteredClassesAndPredicates.containsKey(typeProperty.getStringValue())) {
                    continue;
                }
                // Items whose r child is absent or null are kept even when their class is listed.
                XMLValue propertyR = item.tryGetChild("r");
                if (propertyR == null || propertyR.isNull()) {
                    continue;
                }
                Predicate<XMLValue> restrictedPredicate =
                        filteredClassesAndPredicates.get(typeProperty.getStringValue());
                // A null predicate means remove every item of that class. For example, {"X": null}
                // drops every X item that has an r, while {"X": p} drops only those where
                // p.test(r) is true.
                if (restrictedPredicate == null || restrictedPredicate.test(propertyR)) {
                    iter.remove();
                    changed = true;
                }
            }
            // True when at least one item was removed.
            return changed;
        }
    }
}
