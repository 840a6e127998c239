/*
 * Keeps a group strategy and a filter strategy for every custom category list and serves them as
 * one iterable. Both strategies for every non-deleted list are built when the entity manager
 * signals that loading is done. After that, a created list gets its pair and a deleted list loses
 * it. All reads and writes of the multimap hold its monitor, so listener threads and report
 * iteration can overlap.
 */
package resto.back.reports.olap.custom.categories;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Iterator;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.store.CustomCategoryList;
import resto.back.store.ProductTreeEntity;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;

class CustomCategoryStrategiesProvider implements Iterable<FieldStrategy> {
    @NotNull private final EntityManager entityManager;
    @NotNull private final CustomCategoryStrategiesFactory factory;

    private boolean showOnlyUsedCategories = false;

    /* Сгенерированные стратегии */
    @GuardedBy("generatedStrategies")
    private final Multimap<CustomCategoryList, FieldStrategy> generatedStrategies = ArrayListMultimap.create();

    public CustomCategoryStrategiesProvider(@NotNull EntityManager entityManager,
                                            @NotNull CustomCategoryStrategiesFactory factory) {
        this.entityManager = entityManager;
        this.factory = factory;

        // Until the load listener fires, the multimap stays empty and iteration yields nothing.
        // The changes listener covers only lists added or removed after that point.
        ChangesListener changesListener = new ChangesListener();

        entityManager.addListener(CustomCategoryList.class, changesListener);
        entityManager.addEntityLoadListener(this::buildStrategies);
    }

    @Override
    public Iterator<FieldStrategy> iterator() {
        // копируем, чтобы избежать CME
        synchronized (generatedStrategies) {
            // The snapshot is copied while the lock is held, so callers iterate without the lock.
            // Later rebuilds do not affect an iterator already handed out.
            return Lists.newArrayList(generatedStrategies.values()).iterator();
        }
    }

    private void buildStrategies() {
        Iterable<CustomCategoryList> categoryLists = entityManager.getAllNotDeletedCopy(CustomCategoryList.class);
        for (CustomCategoryList categoryList : categoryLists) {
            buildStrategiesForCategoryList(categoryList);
        }
    }

    private void buildStrategiesForCategoryList(CustomCategoryList categoryList) {
        // The factory runs outside the lock, and only the multimap update is synchronized.
        FieldGroupStrategy<ProductTreeEntity, String> groupStrategy = factory.createGroupStrategy(categoryList);
        FieldFilterStrategy<ProductTreeEntity, String, FilterCriteria<String>> filterStrategy = factory.createFilterStrategy(categoryList);

        synchronized (generatedStrategies) {
            // ArrayListMultimap keeps duplicates, so without removeAll a second build for the same
            // list would leave four strategies instead of two.
            generatedStrategies.removeAll(categoryList);
            generatedStrategies.put(categoryList, groupStrategy);
            generatedStrategies.put(categoryList, filterStrategy);
        }
    }

    public boolean isShowOnlyUsedCategories() {
        return showOnlyUsedCategories;
    }

    public void setShowOnlyUsedCategories(boolean showOnlyUsedCategories) {
        this.showOnlyUsedCategories = showOnlyUsedCategories;
    }

    /**
     * Only creation and deletion are overridden, so a list that already has strategies does not
     * get them rebuilt through this listener.
     */
    private class ChangesListener extends AbstractObjectEventListener<CustomCategoryList> {
        @Override
        public void onCreated(CustomCategoryList entity) {
            buildStrategiesForCategoryList(entity);
        }

        @Override
        public void onDeleted(CustomCategoryList entity) {
            synchronized (generatedStrategies) {
                // This drops both strategies of the deleted list. If the list had none, nothing
                // changes.
                generatedStrategies.removeAll(entity);
            }
        }
    }
}
