/*
 * Identifies a product by its article string, taken either from a ProductTreeEntity's number by
 * the creator lambda or from raw text through add. The key, equality and hash depend only on the
 * article, while the optional name is carried along for callers that read it. Blank or missing
 * articles never produce an instance, because both paths return null instead.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.ProductTreeEntity;

public class ProductArticleIdentifier extends MappingIdentifier {
    private final String article;
    /**
     * Not final and set only by the two-argument constructor. It takes no part in equals, hashCode
     * or the key, so two identifiers with equal articles but different names compare equal.
     */
    private String name;

    public ProductArticleIdentifier(@NotNull String article) {
        this.article = article;
    }

    public ProductArticleIdentifier(@NotNull String article, @Nullable String name) {
        this.article = article;
        this.name = name;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            // Any entity that is not a ProductTreeEntity yields null rather than failing on the
            // cast.
            if (sourceEntity instanceof ProductTreeEntity) {
                ProductTreeEntity entity = (ProductTreeEntity) sourceEntity;
                // StringUtils.hasText rejects null, empty and whitespace-only numbers, so an
                // entity whose number is "  " maps to no identifier.
                if (!StringUtils.hasText(entity.getNum())) {
                    return null;
                } else {
                    return new ProductArticleIdentifier(entity.getNum());
                }
            } else {
                return null;
            }
        };
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String article) {
        // Delegates with a null name, so the blank-article check lives in one place.
        return add(article, null);
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String article, @Nullable String name) {
        if (!StringUtils.hasText(article)) {
            return null;
        } else {
            return new ProductArticleIdentifier(article, name);
        }
    }

    @Override
    public @NotNull String getKey() {
        return article;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductArticleIdentifier that = (ProductArticleIdentifier) o;
        return Objects.equal(article, that.article);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(article);
    }

    public String getArticle() {
        return article;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "[" + article + "]";
    }
}
