/*
 * Groups report rows by the tags of the sold dish. processCriteriaResult reads the dish from each
 * criteria row and looks up its tags through a SortedDishTagsGetter kept in the report builder
 * context. It returns a single tag value, a DishTags bundle when there are several tags, or null.
 * preprocess later expands each DishTags row into one copy per tag. contextPrepare creates the
 * getter before any row is read, and getTags fills it once from all criteria results.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductTag;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;

/**
 * Grouped values are Comparable: a tag id or name for a dish with one tag, or a DishTags bundle
 * that preprocess splits apart.
 */
public class OrderDishTagsStrategy<TField extends Field> extends AbstractFieldStrategy<Product, Comparable, TField>
        implements FieldGroupStrategy<Product, Comparable> {

    /**
     * Dish column that the query groups by; getProjection, processCriteriaResult and getTags all
     * use this same projection.
     */
    private static final Property<Product> DISH_ID_PROPERTY = ItemSaleEvent.DISH_INFO;
    /**
     * Both keys are class objects, so every instance passes the same pair to
     * getOrCreateSortedDishTagsGetter.
     */
    private static final Object CONTEXT_KEY = OrderDishTagsStrategy.class;
    private static final Object CONTEXT_KEY_TAGS = SortedDishTagsGetter.class;

    /**
     * When true, tag ids are emitted instead of tag names; names are the default.
     */
    private boolean useGuids = false;

    @Override
    @Nullable
    public Comparable processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
        Product dishInfo = criteriaResult.get(reportBuilder.getProjectionForFieldStrategy(this));

        if (dishInfo == null) {
            return null;
        }

        Collection<ProductTag> tags = getTags(reportBuilder, dishInfo);

        if (tags != null && !tags.isEmpty()) {
            // A single tag is returned as a plain value, so preprocess leaves that row unchanged.
            if (tags.size() == 1) {
                ProductTag tag = tags.iterator().next();
                return isUseGuids() ? tag.getId() : tag.getName();
            } else {
                // For example, a dish tagged A and B yields a DishTags holding [A, B], in the
                // order the getter returns the tags.
                DishTags result = new DishTags(dishInfo);

                for (ProductTag tag : tags) {
                    Comparable<?> tagValue = isUseGuids() ? tag.getId() : tag.getName();
                    result.getTagValues().add(tagValue);
                }

                return result;
            }
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public TypedProjection<Product> getProjection(ReportBuilder reportBuilder) {
        return DISH_ID_PROPERTY.typedGroupValue();
    }

    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        boolean modified = false;

        Collection<Map<FieldStrategy, Comparable>> modifiedData = new ArrayList<>();

        // Rows holding several tags are expanded into one row per tag
        for (Map<FieldStrategy, Comparable> dataRow : primaryData) {
            Comparable rowFieldValue = dataRow.get(this);

            if (rowFieldValue instanceof DishTags) {
                DishTags dishTags = (DishTags) rowFieldValue;

                for (Comparable tagValue : dishTags.getTagValues()) {
                    // Copies the row so that its other field values are kept. A row whose value is
                    // DishTags [A, B] becomes two rows valued A and B, so that dish's measures are
                    // counted under each tag.
                    Map<FieldStrategy, Comparable> newRow = new HashMap<>(dataRow);

                    newRow.put(this, tagValue);

                    modifiedData.add(newRow);
                }

                modified = true;
            } else {
                modifiedData.add(dataRow);
            }
        }

        // primaryData is rewritten in place only when some row was expanded; otherwise the
        // original rows stay as they are.
        if (modified) {
            primaryData.clear();
            primaryData.addAll(modifiedData);
        }

        super.preprocess(reportBuilder, primaryData);
    }

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);

        // Creates the getter up front; its tags are filled lazily on the first getTags call.
        SortedDishTagsGetter.getOrCreateSortedDishTagsGetter(reportBuilder, CONTEXT_KEY, CONTEXT_KEY_TAGS);
    }

    @Nullable
    private Collection<ProductTag> getTags(ReportBuilder reportBuilder, @NotNull Product product) {
        SortedDishTagsGetter sortedDishTagsGetter = SortedDishTagsGetter.getOrCreateSortedDishTagsGetter(reportBuilder,
                CONTEXT_KEY, CONTEXT_KEY_TAGS);

        // Tags are built once for every dish in the criteria results rather than once per row, and
        // later calls reuse them.
        if (!sortedDishTagsGetter.isTagsCreated()) {
            Set<Product> products = new HashSet<>();

            for (CriteriaResult row : reportBuilder.getCriteriaResults()) {
                Product rowProduct = row.get(reportBuilder.getProjectionForFieldStrategy(this));

                products.add(rowProduct);
            }

            sortedDishTagsGetter.createTags(products);
        }

        // The result may be null or empty; processCriteriaResult treats both as having no tag and
        // returns null.
        return sortedDishTagsGetter.getTags(product);
    }

    public boolean isUseGuids() {
        return useGuids;
    }

    public void setUseGuids(boolean useGuids) {
        this.useGuids = useGuids;
    }

    /**
     * Carries several tag values of one dish through grouping. Its identity is the dish id alone,
     * so equals, hashCode and compareTo ignore the tag values.
     */
    protected static final class DishTags implements Comparable<DishTags> {

        @NotNull private final Product dishInfo;
        private final Collection<Comparable<?>> tagValues;

        public DishTags(@NotNull Product dishInfo) {
            tagValues = new ArrayList<>();

            this.dishInfo = dishInfo;
        }

        public Collection<Comparable<?>> getTagValues() {
            return tagValues;
        }

        @Override
        public int compareTo(@NotNull DishTags o) {
            return Ordering.natural().compare(dishInfo.getId(), o.dishInfo.getId());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DishTags)) {
                return false;
            }

            // Two bundles for the same dish are equal even if their tag lists differ.
            return dishInfo.getId().equals(((DishTags) o).dishInfo.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(dishInfo.getId());
        }

    }

}
