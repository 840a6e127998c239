/*
 * Abstract base for a node of ExternalHierarchy, holding what product and group nodes share: id,
 * parent link, sort order, display and SEO texts, tags and images. The nodes form a tree only
 * through parentId, which holds the id of the parent group, or null at the root. Apart from setId
 * and the live image list, fields can only be read through these getters. Text fields default to
 * null when absent.
 */
package resto.back.store.api;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
public abstract class ExternalHierarchyTreeEntity {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    /**
     * A primitive int cannot be null, so this field always has a value, 0 unless set.
     */
    @NotNull
    private int order;

    /**
     * ExternalHierarchy holds nodes in a flat list, so this link is the only record of where a
     * node sits in the tree.
     */
    @Nullable
    private Guid parentId;

    @Nullable
    private String additionalInfo;

    @DefaultNull
    @Nullable
    private String seoDescription;
    @DefaultNull
    @Nullable
    private String seoText;
    @DefaultNull
    @Nullable
    private String seoKeywords;
    @DefaultNull
    @Nullable
    private String seoTitle;

    @DefaultNull
    @Nullable
    private String name;

    @DefaultNull
    @Nullable
    private String description;

    @DefaultNull
    @Nullable
    private String tags;

    /**
     * Final and returned live by getImages, so images are added or removed in place;
     * ExternalHierarchy.getImageIds reads them from here.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<ExternalHierarchyTreeEntityImage> images = Lists.newArrayList();

    /**
     * Для группы и продуктов может быть различной:
     * - для группы - это ID группы
     * - для продукта - это ID продукта
     */
    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    /**
     * Может быть использовано для сортировки
     */
    public int getOrder() {
        return order;
    }

    /**
     * ID группы - родителя. Либо null для корня.
     */
    @Nullable
    public Guid getParentId() {
        return parentId;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Nullable
    public String getTags() {
        return tags;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalHierarchyTreeEntityImage> getImages() {
        return images;
    }


    /**
     * Для группы - это SEO-описание группы
     * Для продукта - это SEO-описание продукта.
     */
    @Nullable
    public String getSeoDescription() {
        return seoDescription;
    }

    /**
     * Для группы - это SEO-текст группы
     * Для продукта - это SEO-текст продукта.
     */
    @Nullable
    public String getSeoText() {
        return seoText;
    }

    /**
     * Для группы - это SEO-ключевики группы
     * Для продукта - это SEO-ключевки продукта.
     */
    @Nullable
    public String getSeoKeywords() {
        return seoKeywords;
    }

    /**
     * Для группы - это SEO-заголовок группы
     * Для продукта - это SEO-заголовок продукта.
     */
    @Nullable
    public String getSeoTitle() {
        return seoTitle;
    }

    /**
     * Для группы - это имя группы
     * Для продукта - это имя продукта.
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Для группы - это описание группы
     * Для продукта - это описание продукта.
     */
    @Nullable
    public String getDescription() {
        return description;
    }
}
