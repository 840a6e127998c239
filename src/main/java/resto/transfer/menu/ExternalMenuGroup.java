/*
 * Converts menu groups between this flat, externally keyed form and internal ProductGroup
 * entities, and orders groups for saving. On import, toInternal resolves or creates the target
 * group through the ImportResolvingStrategy, using a composite key of external id, article and
 * guid built by getMappingArgs. It then copies over only the values that differ and reports
 * whether anything changed. On export, toExternal reads integer keys for the group and its parent
 * from the ExportContext. sortBeforeSave puts ancestors ahead of their descendants so parents can
 * be saved before the children that point to them.
 */
package resto.transfer.menu;

import static com.google.common.base.Objects.equal;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.ProductGroup;
import resto.back.store.ProductGroupType;
import resto.back.store.ProductTreeEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.GuidIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.ProductArticleIdentifier;
import resto.utils.RGBColor;
import resto.utils.collect.IdentityHashSet;

@DataClass
public class ExternalMenuGroup {
    private String name;
    private int type;
    /**
     * Used as the group's article number, and matched as one part of the import key.
     */
    private String article;
    private int id;
    /**
     * Null means the external group names no parent by id; the parent can still be given by
     * parentArticle or parentGuid.
     */
    private Integer parentId;
    private String fastCode;
    @DefaultNull
    private @Nullable Integer position;
    @DefaultNull
    private String externalMappingId;
    /**
     * Kept boxed so that an absent value stays null; both toInternal and isDeleted read null as
     * not deleted.
     */
    @DefaultNull
    private Boolean deleted;
    @DefaultNull
    private String externalType;
    @DefaultNull
    private Guid guid;
    @DefaultNull
    private Guid parentGuid;
    @DefaultNull
    private String parentArticle;
    @DefaultNull
    private String color;
    @DefaultNull
    private String fontColor;

    public ExternalMenuGroup() {
    }

    public ExternalMenuGroup(String name, String article, int id, Integer parentId, String fastCode) {
        this.name = name;
        this.article = article;
        this.id = id;
        this.parentId = parentId;
        this.fastCode = fastCode;
    }

    public ExternalMenuGroup(String name, int type, String article, int id, Integer parentId, String fastCode) {
        this.name = name;
        this.type = type;
        this.article = article;
        this.id = id;
        this.parentId = parentId;
        this.fastCode = fastCode;
    }

    /**
     * Each field is written only when it differs from the resolved group's current value, and
     * changed records whether any write happened. For article, fastCode, position, color and
     * fontColor, null means keep the current value. For name, deleted, parent and type, the
     * incoming value always wins.
     */
    public static ProductGroup toInternal(ExternalMenuGroup extMenuGroup, ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        // The int id becomes its decimal text, so id 42 is looked up under the key "42".
        ProductGroup pg = getOrCreateProductGroup(String.valueOf(extMenuGroup.id), extMenuGroup.guid, extMenuGroup.article, resolvingStrategy);

        boolean newDeleted = (extMenuGroup.deleted != null) ? extMenuGroup.deleted : false;
        if (newDeleted != pg.isDeleted()) {
            changed = true;
            pg.setDeleted(newDeleted);
        }

        if (!equal(extMenuGroup.name, pg.getName())) {
            changed = true;
            pg.setNameLocal(extMenuGroup.name);
        }
        if (null != extMenuGroup.article && !equal(extMenuGroup.article, pg.getNum())) {
            changed = true;
            pg.setNum(extMenuGroup.article);
        }
        if (null != extMenuGroup.fastCode && !equal(extMenuGroup.fastCode, pg.getCode())) {
            changed = true;
            pg.setCode(extMenuGroup.fastCode);
        }
        if (null != extMenuGroup.position && !equal(extMenuGroup.position, pg.getPosition())) {
            changed = true;
            pg.setPosition(extMenuGroup.position);
        }

        // With no parentId, parentArticle or parentGuid, parent stays null, and the check below
        // then detaches any existing parent.
        ProductGroup parent = null;
        if (extMenuGroup.parentId != null || StringUtils.hasText(extMenuGroup.parentArticle) || extMenuGroup.parentGuid != null) {
            // If parentId is null but a guid or article is given, String.valueOf yields the text
            // "null" for the id part of the key.
            parent = getOrCreateProductGroup(String.valueOf(extMenuGroup.parentId), extMenuGroup.parentGuid, extMenuGroup.parentArticle, resolvingStrategy);
        }

        if (!equal(parent, pg.getParent())) {
            changed = true;
            pg.setParent(parent);
        }

        // Only the modifier type code maps to MODIFIERS; any other value, including the default 0,
        // maps to PRODUCTS.
        final ProductGroupType type = MappingConst.EXTERNAL_MENU_GROUP_TYPE_MODIFIER.getId() == extMenuGroup.type
                ? ProductGroupType.MODIFIERS
                : ProductGroupType.PRODUCTS;

        if (!equal(type, pg.getType())) {
            changed = true;
            pg.setType(type);
        }

        // A default accounting category is filled in only when none is set, so an existing
        // category is never overwritten.
        if (pg.getAccountingCategory() == null) {
            changed = true;
            pg.setAccountingCategory(ExternalMenuItem.getDefaultAccountingCategory());
        }

        if (extMenuGroup.color != null) {
            RGBColor newColor = ExternalMenuItem.getColor(extMenuGroup.color);
            if (!equal(newColor, pg.getColor())) {
                changed = true;
                pg.setColor(newColor);
            }
        }

        if (extMenuGroup.fontColor != null) {
            RGBColor newFontColor = ExternalMenuItem.getColor(extMenuGroup.fontColor);
            if (!equal(newFontColor, pg.getFontColor())) {
                changed = true;
                pg.setFontColor(newFontColor);
            }
        }

        // The strategy learns whether the entity was modified, including when it was just created
        // with blank defaults.
        resolvingStrategy.onInitialized(pg, changed);

        return pg;
    }

    @NotNull
    public static ProductGroup getOrCreateProductGroup(@NotNull String id, @Nullable Guid guid, @Nullable String article, @NotNull ImportResolvingStrategy resolvingStrategy) {
        // When no match is found, the factory builds a blank group with an empty name. It reuses
        // the incoming guid if one is given, so a later lookup by that guid finds the same entity.
        return resolvingStrategy.getOrCreateCachedEntity(ProductGroup.class, getMappingArgs(id, guid, article), () -> new ProductGroup(guid != null ? guid : Guid.next(), "", null), true);
    }

    @NotNull
    public static MappingArgs getMappingArgs (@NotNull String id, @Nullable Guid guid, @Nullable String article) {
        // All three identifiers go into one MappingArgs, and each part may be null except the id
        // text.
        return MappingArgs.create(EntityMappingElementIdentifier.add(ProductGroup.class, id)).add(ProductArticleIdentifier.add(article)).add(GuidIdentifier.add(guid));
    }

    @Nullable
    public static ExternalMenuGroup toExternal(ProductGroup productGroup, ExportContext mapping) {
        ExternalMenuGroup extMenuGroup = new ExternalMenuGroup();

        // Returns null instead of throwing when the group has no external integer key, so such
        // groups are skipped by the caller.
        Integer id = mapping.getIntegerExternalKey(productGroup, ExportNotFoundBehavior.RETURN_NULL);
        if (id == null) {
            return null;
        }
        extMenuGroup.id = id;
        extMenuGroup.name = productGroup.getName();
        extMenuGroup.position = productGroup.getPosition();
        extMenuGroup.guid = productGroup.getId();

        // A group type other than PRODUCTS or MODIFIERS leaves type at its default 0.
        if (productGroup.getType() == ProductGroupType.PRODUCTS) {
            extMenuGroup.type = MappingConst.EXTERNAL_MENU_GROUP_TYPE_DISH.getId();
        } else if (productGroup.getType() == ProductGroupType.MODIFIERS) {
            extMenuGroup.type = MappingConst.EXTERNAL_MENU_GROUP_TYPE_MODIFIER.getId();
        }

        extMenuGroup.article = productGroup.getNum();
        // A blank or whitespace-only code is not exported, so fastCode stays null.
        if (StringUtils.hasText(productGroup.getCode())) {
            extMenuGroup.fastCode = productGroup.getCode();
        }
        // In the RKeeper case, modifier groups are exported without any parent reference.
        if (productGroup.getParent() != null &&
                !(mapping.isRKeeper() && productGroup.getType() == ProductGroupType.MODIFIERS)) {
            // Unlike the group's own key, a parent without an external key makes the export throw.
            extMenuGroup.parentId =  mapping.getIntegerExternalKey(productGroup.getParent(), ExportNotFoundBehavior.THROW_EXCEPTION);
            extMenuGroup.parentArticle = productGroup.getParent().getNum();
            extMenuGroup.parentGuid = productGroup.getParent().getId();
        }
        extMenuGroup.deleted = productGroup.isDeleted();
        extMenuGroup.externalMappingId = mapping.getMappingDescription(productGroup);
        extMenuGroup.externalType = mapping.getMappingExternalType(productGroup);
        // Colors go out as their web string form, which toInternal parses back through
        // ExternalMenuItem.getColor.
        extMenuGroup.color = productGroup.getColor() != null ? productGroup.getColor().toWebString() : null;
        extMenuGroup.fontColor = productGroup.getFontColor() != null ? productGroup.getFontColor().toWebString() : null;
        return extMenuGroup;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(@Nullable Integer parentId) {
        this.parentId = parentId;
    }

    public void setParentArticle(String parentArticle) {
        this.parentArticle = parentArticle;
    }

    public String getFastCode() {
        return fastCode;
    }

    public void setFastCode(String fastCode) {
        this.fastCode = fastCode;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getExternalMappingId() {
        return externalMappingId;
    }

    /**
     * A null flag reads as false, the same as in toInternal.
     */
    public boolean isDeleted() {
        return deleted==null?false:deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setGuid(Guid guid) {
        this.guid = guid;
    }

    public void setParentGuid(Guid parentGuid) {
        this.parentGuid = parentGuid;
    }

    public void setColor(String color) { this.color = color; }

    public void setFontColor(String fontColor) { this.fontColor = fontColor; }

    /** Orders groups so that a parent group comes before its descendants. */
    public static void sortBeforeSave(@NotNull final List<ProductGroup> groups) {
        // Only ancestry is compared: a group whose parent chain reaches the other group sorts
        // after it, its ancestor sorts before it, and unrelated groups are ordered by their depth.
        groups.sort((o1, o2) -> {
            // visited set guards against cycles in the parent chain
            IdentityHashSet<ProductTreeEntity> visitedItems = new IdentityHashSet<>();

            ProductGroup pg = o1.getParent();
            // The walk stops when add returns false, meaning a group was already seen, so a cyclic
            // parent chain ends instead of looping forever.
            while (null != pg && visitedItems.add(pg)) {
                if (equal(pg, o2)) return 1;
                pg = pg.getParent();
            }

            // A fresh identity set is needed, because groups visited on o1's chain may also appear
            // on o2's chain.
            visitedItems = new IdentityHashSet<>();

            pg = o2.getParent();
            while (null != pg && visitedItems.add(pg)) {
                if (equal(pg, o1)) return -1;
                pg = pg.getParent();
            }

            // Neither group lies on the other's parent chain, including the case of siblings or
            // separate trees.
            return Integer.compare(depth(o1), depth(o2));
        });
    }

    private static int depth(@NotNull ProductGroup group) {
        IdentityHashSet<ProductTreeEntity> visitedItems = new IdentityHashSet<>();
        int depth = 0;
        ProductGroup pg = group.getParent();
        while (null != pg && visitedItems.add(pg)) {
            depth++;
            pg = pg.getParent();
        }
        return depth;
    }
}
