/*
 * Persisted, cached list of custom categories whose values are CustomCategoryValue entities
 * pointing back to it. The list holds no collection of its own and finds its values by scanning
 * all values known to the EntityManager.
 */
package resto.back.store;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Список дополнительных категорий.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryList extends LocalizableNamePersistedEntity {
    protected CustomCategoryList() {
    }

    public CustomCategoryList(@NotNull String name) {
        // Every new list gets a fresh Guid.
        super(Guid.next(), name);
    }

    /**
     * Неудалённые значения данного списка.
     *
     * @return коллекция значений
     */
    @Transactional
    @NotNull
    public Collection<CustomCategoryValue> getValues() {
        return filter(RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CustomCategoryValue.class));
    }

    /**
     * Все значения данного списка, в том числе и удалённые
     *
     * @return коллекция значений
     */
    @Transactional
    @NotNull
    public Collection<CustomCategoryValue> getAllValues() {
        return filter(RestoServiceLocator.get(EntityManager.class).getAll(CustomCategoryValue.class));
    }

    /**
     * Returns a lazy Collections2 view of the values whose category list equals this one, so it
     * follows the source collection and tests the predicate again on each access.
     */
    private Collection<CustomCategoryValue> filter(Collection<CustomCategoryValue> values) {
        return Collections2.filter(
                values,
                Predicates.compose(Predicates.equalTo(this), CustomCategoryValue.FUNCTION_CATEGORY_LIST)
        );
    }
}
