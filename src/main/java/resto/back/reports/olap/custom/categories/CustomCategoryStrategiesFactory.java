/*
 * Builds the report strategies of one custom category list for the product field of a report:
 * a grouping by the name of the product's value in that list, and a filter on those names whose
 * values come from the list and map back to the products that carry them. Both strategies are
 * named by the list's id and captioned by the list's name.
 */
package resto.back.reports.olap.custom.categories;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldVisibility;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.back.reports.olap.engine.impl.property.TypicalFieldFilterStrategy;
import resto.back.store.CustomCategoryList;
import resto.back.store.CustomCategoryValue;
import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

public class CustomCategoryStrategiesFactory {
    @NotNull
    private final EntityManager entityManager;
    /**
     * Поле отчета, хранящее продукт.
     */
    @NotNull
    private final PropertyField<ProductTreeEntity> productField;

    public CustomCategoryStrategiesFactory(@NotNull EntityManager entityManager,
                                           @NotNull PropertyField<ProductTreeEntity> productField) {
        this.entityManager = entityManager;
        this.productField = productField;
    }

    @NotNull
    FieldGroupStrategy<ProductTreeEntity, String> createGroupStrategy(@NotNull CustomCategoryList categoryList) {
        CategoryGroupStrategy strategy = new CategoryGroupStrategy(getStrategyId(categoryList), productField);
        strategy.setReadFunction(product -> {
            CustomCategoryValue value = product != null ? product.getCustomCategories().get(categoryList) : null;
            return value != null ? value.getName() : null;
        });
        strategy.setCaptionFunction(canonicalId -> categoryList.getName());
        strategy.setVisibility(FieldVisibility.PUBLIC);
        return strategy;
    }

    @NotNull
    FieldFilterStrategy<ProductTreeEntity, String, FilterCriteria<String>> createFilterStrategy(@NotNull CustomCategoryList categoryList) {
        TypicalFieldFilterStrategy<ProductTreeEntity, String, PropertyField> strategy =
                new TypicalFieldFilterStrategy<>(getStrategyId(categoryList), productField, ColumnType.STRING, null);
        strategy.setFilteringValuesProvider(new CustomCategoryFilterValuesProvider(entityManager, categoryList));
        strategy.setCaptionFunction(canonicalId -> categoryList.getName());
        strategy.setVisibility(FieldVisibility.PUBLIC);
        return strategy;
    }

    @NotNull
    private static String getStrategyId(@NotNull CustomCategoryList categoryList) {
        return String.valueOf(categoryList.getId());
    }

    /**
     * Группировка по значению пользовательской категории продукта.
     */
    private static class CategoryGroupStrategy extends AbstractPropertyFieldStrategy<ProductTreeEntity, String, PropertyField>
            implements FieldGroupStrategy<ProductTreeEntity, String> {

        CategoryGroupStrategy(String id, PropertyField field) {
            super(id, field, ColumnType.STRING, null);
        }

        @Override
        public TypedProjection<ProductTreeEntity> getProjection(ReportBuilder reportBuilder) {
            return getProperty().typedGroupValue();
        }
    }
}
