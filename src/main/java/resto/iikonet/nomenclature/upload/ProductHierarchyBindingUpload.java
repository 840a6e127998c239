/*
 * Holds one product's binding into a hierarchy for upload: the product, the level, its position,
 * and the display and SEO texts used for it there. Every value comes in through the single
 * constructor and is read back through getters. Nothing in this class changes or checks those
 * values after construction.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductHierarchyBindingUpload {
    @NotNull
    private final UUID id;
    @NotNull
    private final UUID productId;
    /**
     * May be null, and the constructor passes it through unchanged, so a binding can be built with
     * no level.
     */
    @Nullable
    private final UUID levelId;
    /**
     * A primitive int, so there is no null to mean "unset"; every binding carries some order
     * value, including 0.
     */
    private final int order;
    @Nullable
    private final String name;
    @Nullable
    private String additionalInfo;
    @Nullable
    private String tags;
    @Nullable
    private String seoDescription;
    @Nullable
    private String seoText;
    @Nullable
    private String seoKeywords;
    @Nullable
    private String seoTitle;
    @Nullable
    private String description;

    /**
     * The last seven parameters are all Strings, so arguments match only by position. Swapping two
     * of them, for example seoText and seoKeywords, still compiles and stores each value in the
     * other's field.
     */
    public ProductHierarchyBindingUpload(@NotNull UUID id,
                                         @NotNull UUID productId,
                                         @Nullable UUID levelId,
                                         int order,
                                         @Nullable String name,
                                         @Nullable String additionalInfo,
                                         @Nullable String tags,
                                         @Nullable String seoDescription,
                                         @Nullable String seoText,
                                         @Nullable String seoKeywords,
                                         @Nullable String seoTitle,
                                         @Nullable String description) {
        this.id = id;
        this.productId = productId;
        this.levelId = levelId;
        this.order = order;
        this.name = name;
        this.additionalInfo = additionalInfo;
        this.tags = tags;
        // This is assigned out of parameter order, which does no harm because each field is set
        // exactly once from its own parameter.
        this.description = description;
        this.seoDescription = seoDescription;
        this.seoText = seoText;
        this.seoKeywords = seoKeywords;
        this.seoTitle = seoTitle;
    }

    @NotNull
    public UUID getId() {
        return this.id;
    }

    @NotNull
    public UUID getProductId() {
        return this.productId;
    }

    public int getOrder() {
        return this.order;
    }

    @Nullable
    public UUID getLevelId() {
        return this.levelId;
    }

    @Nullable
    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    @Nullable
    public String getTags() {
        return this.tags;
    }

    @Nullable
    public String getSeoDescription() {
        return this.seoDescription;
    }

    @Nullable
    public String getSeoText() {
        return this.seoText;
    }

    @Nullable
    public String getSeoKeywords() {
        return this.seoKeywords;
    }

    @Nullable
    public String getSeoTitle() {
        return this.seoTitle;
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    @Nullable
    public String getName() {
        return this.name;
    }
}
