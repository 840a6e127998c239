/*
 * Identifies a product by the pair of its article and name, built from a Product by the creator
 * lambda or from raw strings through add. Both paths return null unless both parts have text.
 * Equality and hashing use both fields, so the same article under a different name is a different
 * identifier. There is no single string key, so getKey always throws and instances can only be
 * matched through equals and hashCode.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.store.Product;

public class ProductArticleNameIdentifier extends MappingIdentifier {
    private final String article;
    private final String name;

    public ProductArticleNameIdentifier(@NotNull String article, @NotNull String name) {
        this.article = article;
        this.name = name;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            if (sourceEntity instanceof Product) {
                Product product = (Product) sourceEntity;
                // Both number and name must contain non-whitespace text, so a product with a
                // number but a blank name yields null.
                if (!StringUtils.hasText(product.getNum()) || !StringUtils.hasText(product.getName())) {
                    return null;
                } else {
                    return new ProductArticleNameIdentifier(product.getNum(), product.getName());
                }
            } else {
                return null;
            }
        };
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String article, @Nullable String name) {
        if (!StringUtils.hasText(article) || !StringUtils.hasText(name)) {
            return null;
        } else {
            return new ProductArticleNameIdentifier(article, name);
        }
    }

    @Override
    public @NotNull String getKey() {
        // Always throws a DisplayableException, so callers must not ask this identifier for a
        // string key.
        throw new DisplayableException("getKey not supportted for ProductArticleIdentifier");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductArticleNameIdentifier that = (ProductArticleNameIdentifier) o;
        return Objects.equal(article, that.article)
                && Objects.equal(name, that.name)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(article, name);
    }

    public String getArticle() {
        return article;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints the name before the article, the reverse of the constructor's argument order.
        return "[" + name + ", " + article + "]";
    }
}
