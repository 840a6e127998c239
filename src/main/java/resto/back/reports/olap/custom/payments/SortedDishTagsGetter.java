/*
 * Caches each product's tags, sorted by Named.COMPARATOR, with one cache per report context.
 * getOrCreateSortedDishTagsGetter fetches or stores the instance, createTags fills the cache, and
 * getTags reads from it.
 */
package resto.back.reports.olap.custom.payments;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.store.Product;
import resto.back.store.ProductTag;
import resto.utils.Named;

@NotThreadSafe
public class SortedDishTagsGetter {

    /**
     * Null until createTags runs; a product with no tags maps to null.
     */
    @Nullable
    private Map<Product, Collection<ProductTag>> tags;

    @NotNull
    public static SortedDishTagsGetter getOrCreateSortedDishTagsGetter(@NotNull ReportBuilder reportBuilder,
                                                                       @NotNull Object strategyContextKey,
                                                                       @NotNull Object tagsContextKey) {
        // Callers that use the same two keys within one report share a single instance and its
        // tags.
        Map context = reportBuilder.getContext(strategyContextKey);

        SortedDishTagsGetter getter = (SortedDishTagsGetter) context.get(tagsContextKey);
        if (getter == null) {
            getter = new SortedDishTagsGetter();
            context.put(tagsContextKey, getter);
        }

        return getter;
    }

    public void createTags(@NotNull Set<Product> products) {
        // Each call discards the tags from an earlier call.
        tags = new HashMap<>();
        for (Product product : products) {
            if (product.getProductTags() != null && !product.getProductTags().isEmpty()) {
                List<ProductTag> productTags = product.getProductTags()
                        .stream()
                        .sorted(Named.COMPARATOR)
                        .collect(Collectors.toList());
                tags.put(product, productTags);
            } else {
                tags.put(product, null);
            }
        }
    }

    @Nullable
    public Collection<ProductTag> getTags(@NotNull Product product) {
        // Returns null both for an untagged product and for one not passed to createTags. Throws
        // if createTags has not run.
        return Objects.requireNonNull(tags, "Product tags are not yet created").getOrDefault(product, null);
    }

    public boolean isTagsCreated() {
        return tags != null;
    }
}
