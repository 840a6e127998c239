/*
 * Supplies the filter values for one custom category list and maps a chosen value back to
 * products. The offered values are the names of the list's values. The inverse function scans all
 * product tree entities and keeps those whose value for this list has the given name.
 */
package resto.back.reports.olap.custom.categories;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.impl.filter.CacheableFilterValuesProvider;
import resto.back.store.CustomCategoryList;
import resto.back.store.CustomCategoryValue;
import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;

class CustomCategoryFilterValuesProvider extends CacheableFilterValuesProvider<String, ProductTreeEntity> {
    private final EntityManager entityManager;
    private final CustomCategoryList categoryList;

    CustomCategoryFilterValuesProvider(EntityManager entityManager, CustomCategoryList categoryList) {
        this.entityManager = entityManager;
        this.categoryList = categoryList;
    }

    @Override
    protected Collection<String> loadValues() {
        // Collections2.transform returns a live view, so each value is turned into its name only
        // when the view is read.
        return Collections2.transform(categoryList.getValues(), LocalizableNamePersistedEntity.FUNCTION_NAME);
    }

    private final Function<String, Collection<ProductTreeEntity>> invertFunction = new Function<String, Collection<ProductTreeEntity>>() {
        @Override
        public Collection<ProductTreeEntity> apply(@Nullable String categoryName) {
            List<ProductTreeEntity> result = Lists.newArrayList();
            for (ProductTreeEntity treeEntity : entityManager.getAllCopy(ProductTreeEntity.class)) {
                // The custom-category map is keyed by the list itself, so each list contributes at
                // most one value per entity.
                CustomCategoryValue categoryValue = treeEntity.getCustomCategories().get(categoryList);
                String categoryValueName = categoryValue != null ? categoryValue.getName() : null;
                if (Objects.equal(categoryName, categoryValueName)) {
                    result.add(treeEntity);
                }
            }

            return result;
        }
    };

    @Override
    public Function<String, Collection<ProductTreeEntity>> getInverseFunction() {
        return invertFunction;
    }
}
