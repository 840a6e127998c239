/*
 * Groups accounting transactions by the tags of the products on their from and to sides. For each
 * criteria row the parent yields a pair of products, and each is replaced by a DishTags holding
 * that product's tag names, or tag ids when useGuids is set. Tags for every product in the
 * report's criteria results are loaded once, on first request, into a SortedDishTagsGetter kept in
 * the report context. preprocess then turns a row that carries DishTags into one row per tag
 * value, so a transaction whose product has several tags is counted under each of them.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.custom.payments.SortedDishTagsGetter;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.store.Product;
import resto.back.store.ProductTag;
import resto.db.hibernate.CriteriaResult;
import resto.utils.Named;
import resto.utils.SymmetricPair;

public class TransactionProductTagsStrategy extends AccountingTransactionPartPropertyGroupStrategy {
    /**
     * Context keys under which the shared SortedDishTagsGetter is created and looked up;
     * contextPrepare and getTags must use the same pair to reach the same instance.
     */
    private static final Object CONTEXT_KEY = TransactionProductTagsStrategy.class;
    private static final Object CONTEXT_KEY_TAGS = SortedDishTagsGetter.class;

    private boolean useGuids = false;

    @Override
    public Comparable processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
        // The parent result is assumed to be a SymmetricPair of products, either side of which may
        // be null.
        final SymmetricPair<Product> pair = (SymmetricPair<Product>) super.processCriteriaResult(reportBuilder, criteriaResult);

        final DishTags from = buildTags(reportBuilder, pair.getFirst());
        final DishTags to = buildTags(reportBuilder, pair.getSecond());

        return new SymmetricPair<>(from, to);
    }

    @Nullable
    private DishTags buildTags(ReportBuilder reportBuilder, @Nullable Product product) {
        if (product == null) {
            return null;
        }
        final Collection<ProductTag> tags = getTags(reportBuilder, product);

        DishTags result;
        // A product without tags gives null rather than an empty DishTags.
        if (tags==null || tags.isEmpty()) {
            result = null;
        } else {
            result = new DishTags(product);
            if (tags.size() == 1) {
                final ProductTag single = tags.iterator().next();
                result.getTagValues().add(isUseGuids() ? single.getId() : single.getName());
            } else {
                // Several tags are ordered with Named.COMPARATOR so the value list is stable
                // between runs; a single tag skips the sort.
                List<ProductTag> sortedTags =
                        tags.stream().sorted(Named.COMPARATOR).collect(Collectors.toList());
                for (ProductTag sortedTag: sortedTags) {
                    result.getTagValues().add(isUseGuids() ? sortedTag.getId() : sortedTag.getName());
                }
            }
        }
        return result;
    }

    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        super.preprocess(reportBuilder, primaryData);
        final Collection<Map<FieldStrategy, Comparable>> modifiedData = new ArrayList<>();
        boolean modified = false;
        for (Map<FieldStrategy, Comparable> dataRow : primaryData) {
            // Rows whose value for this strategy is not a DishTags are copied through unchanged.
            final Comparable rowFieldValue = dataRow.get(this);
            if (rowFieldValue instanceof DishTags) {
                final DishTags dishTags = (DishTags) rowFieldValue;
                if (dishTags.getTagValues().isEmpty()) {
                    // An empty tag list becomes a null value in place; the same row object is
                    // kept.
                    dataRow.put(this, null);
                    modifiedData.add(dataRow);
                } else if (dishTags.getTagValues().size() == 1) {
                    // A single tag replaces the DishTags value in the existing row.
                    dataRow.put(this, dishTags.getTagValues().iterator().next());
                    modifiedData.add(dataRow);
                    modified = true;
                } else {
                    for (Comparable<?> tagValue : dishTags.getTagValues()) {
                        // Each tag gets its own copy of the row, so a product with tags X and Y
                        // turns one row into two, identical except for this strategy's value.
                        final Map<FieldStrategy, Comparable> newRow = new HashMap<FieldStrategy, Comparable>(dataRow);
                        newRow.put(this, tagValue);
                        modifiedData.add(newRow);
                    }
                    modified = true;
                }
            } else {
                modifiedData.add(dataRow);
            }
        }
        // The input collection is rewritten only when a value was replaced or rows were split.
        if (modified) {
            primaryData.clear();
            primaryData.addAll(modifiedData);
        }
    }

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);
        SortedDishTagsGetter.getOrCreateSortedDishTagsGetter(reportBuilder, CONTEXT_KEY, CONTEXT_KEY_TAGS);
    }

    @Nullable
    private Collection<ProductTag> getTags(ReportBuilder reportBuilder, @NotNull Product product) {
        final SortedDishTagsGetter sortedDishTagsGetter =
                SortedDishTagsGetter.getOrCreateSortedDishTagsGetter(reportBuilder, CONTEXT_KEY, CONTEXT_KEY_TAGS);

        // The first call collects both products of every criteria row and loads all their tags at
        // once; later calls only look up the prepared data.
        if (!sortedDishTagsGetter.isTagsCreated()) {
            final Set<Product> products = new HashSet<>();
            for (CriteriaResult row : reportBuilder.getCriteriaResults()) {
                final SymmetricPair<Product> rowProduct = (SymmetricPair<Product>) row.get(reportBuilder.getProjectionForFieldStrategy(this));
                if (rowProduct == null) {
                    continue;
                }
                if (rowProduct.getFirst() != null) {
                    products.add(rowProduct.getFirst());
                }
                if (rowProduct.getSecond() != null) {
                    products.add(rowProduct.getSecond());
                }
            }
            sortedDishTagsGetter.createTags(products);
        }
        return sortedDishTagsGetter.getTags(product);
    }

    /**
     * Compared, hashed and tested for equality by the product id only; the tag values take no
     * part.
     */
    protected final static class DishTags implements Comparable<DishTags> {
        @NotNull
        private final Product dishInfo;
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
            return this.dishInfo.getId().equals(((DishTags) o).dishInfo.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(dishInfo.getId());
        }
    }

    public boolean isUseGuids() {
        return useGuids;
    }

    /**
     * Показывать в отчете не названия тегов, а их guid'ы.
     */
    public void setUseGuids(boolean useGuids) {
        this.useGuids = useGuids;
    }
}
