/*
 * A level (group) of a product hierarchy uploaded to the cloud service: id, name, order, parent
 * level, and the texts shown on web sites.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class has no getters; its data leaves the object only through its fields. The constructor
 * fixes id, name and order, and every other field stays null until its setter is called.
 */
public class HierarchyLevelUpload {
    @NotNull
    private final UUID id;
    private final String name;
    /**
     * Order is a plain int, so it always has a value; it is set once in the constructor and cannot
     * change later.
     */
    private final int order;
    @Nullable
    private UUID parentLevelId;
    @Nullable
    private String additionalInfo;
    @Nullable
    private String tags;
    @Nullable
    private String description;
    /**
     * The four SEO fields are independent of each other; each is set only by its own setter and
     * may be left null.
     */
    @Nullable
    private String seoDescription;
    @Nullable
    private String seoKeywords;
    @Nullable
    private String seoText;
    @Nullable
    private String seoTitle;

    public HierarchyLevelUpload(@NotNull UUID id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }

    public void setParentLevelId(@Nullable UUID parentLevelId) {
        this.parentLevelId = parentLevelId;
    }

    public void setAdditionalInfo(@Nullable String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setTags(@Nullable String tags) {
        this.tags = tags;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public void setSeoDescription(@Nullable String seoDescription) {
        this.seoDescription = seoDescription;
    }

    public void setSeoKeywords(@Nullable String seoKeywords) {
        this.seoKeywords = seoKeywords;
    }

    public void setSeoText(@Nullable String seoText) {
        this.seoText = seoText;
    }

    public void setSeoTitle(@Nullable String seoTitle) {
        this.seoTitle = seoTitle;
    }
}
