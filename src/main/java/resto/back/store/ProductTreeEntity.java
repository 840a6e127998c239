/*
 * Base entity shared by products and product groups arranged in a tree, where each node holds a
 * reference to its parent group and catalog attributes such as code, number, tax, categories,
 * modifiers, producers, tile colours and store balance limits. Most setters wrap the assignment
 * between updating() and update(). Tree queries walk parent links upward to find the root, the
 * ancestor at a given depth, inherited tile colours and visibility for a department. Several
 * getters resolve a value through a fallback chain: department markup to general markup,
 * store-specific balance level to the default level, and own colour to an ancestor's colour to a
 * fixed default. Setting the tax category also recomputes the stored VAT rate.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.store.alcohol.AlcoholClass;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.Updatable;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.front.User;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.RGBColor;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Базовый класс для товаров и папок, в которых они находятся
 */
@DataClass
@XmlTransient
@XmlSeeAlso({Product.class, ProductGroup.class})
@XmlAccessorType(XmlAccessType.NONE)
abstract public class ProductTreeEntity extends LocalizableNamePersistedEntity implements Validatable, FranchiseReplicatableEntity, WithSystem, WithSavedImage {
    /**
     * Предикат, проверяющий, является ли ProductTreeEntity продуктом
     */
    public static final Predicate<ProductTreeEntity> PRODUCT_PREDICATE = ProductTreeEntity::isProduct;

    /**
     * Предикат, проверяющий, является ли ProductTreeEntity папкой
     */
    public static final Predicate<ProductTreeEntity> PRODUCT_GROUP_PREDICATE = PRODUCT_PREDICATE.negate();

    // Guava Function mapping an entity to its num, which is null until setNum assigns a number.
    public static final Function<ProductTreeEntity, String> FUNCTION_NUM = product -> product.getNum();

    /**
     * Цвет плитки по умолчанию
     */
    private static final RGBColor DEFAULT_COLOR = new RGBColor(119, 119, 119);

    /**
     * Цвет шрифта плитки по умолчанию
     */
    private static final RGBColor DEFAULT_FONT_COLOR = new RGBColor(255, 255, 255);

    // Flag returned by isSystem; it starts false and only setSystem changes it here.
    @DefaultBool(false)
    private boolean system = false;

    @Updatable
    @XmlElement
    @Nullable
    protected String description = null;

    @Updatable
    @XmlElement
    @Nullable
    protected String num = null;

    // Parent group, serialized as an ID reference; it is required and nillable, so the element is
    // written even for top-level entities, which hold null here. Every tree walk in this class
    // follows this link upward.
    @Updatable
    @XmlElement(required = true, nillable = true)
    @XmlIDREF
    @Nullable
    protected ProductGroup parent = null;

    // Code is declared non-null and starts empty; setCode compares against it with equals, so it
    // relies on this field never being null.
    @NotNull
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    protected String code = "";

    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    private User userModified;
    /**
     * Модификаторы продукта (или модификаторы всех продуктов папки)
     */
    @Updatable
    private List<ChoiceBinding> modifiers = new ArrayList<>();

    /**
     * Схема модификаторов для товара.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private ModifierSchema modifierSchema;

    // Null rather than an empty list when unset, so callers of getModifierSchemaRedefinitions must
    // handle null.
    @DefaultNull
    @Updatable
    @Nullable
    private List<ChoiceBindingRedefinition> modifierSchemaRedefinitions;

    /**
     * Разница между учетной и продажной ценой товара
     */
    @Updatable
    @DefaultNull
    @XmlElement
    @Nullable
    private BigDecimal priceMarkupPercent;
    /**
     * Цвет плитки товара.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private RGBColor color;

    /**
     * Цвет шрифта плитки товара.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private RGBColor fontColor;

    /**
     * Иконка, отображающая товар в терминале
     */
    @Updatable
    @DefaultNull
    @Nullable
    private SavedImageInfo frontImage;
    /**
     * Позиция этого продукта в пределах папки, в которой он находится.
     */
    @DefaultNull
    @XmlElement
    private Integer position;
    /**
     * Ставка НДС для продукта или для папки. Вычисляется по {@link ProductTreeEntity#taxCategory} при его установке.
     */
    @ConverterProperties(createField = false, createGetter = false, createSetter = false)
    @NotNull
    @DefaultNumber(0)
    @Updatable
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private BigDecimal nds = BigDecimal.ZERO;
    // Tax category; whenever it changes through setTaxCategory, nds is recomputed from it.
    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    @Nullable
    private TaxCategory taxCategory;

    /**
     * Категория, к которой отностится данный продукт
     */
    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    @Nullable
    private ProductCategory category;

    /**
     * Учетная категория
     */
    @DefaultNull
    @Updatable
    @XmlElement
    @XmlIDREF
    private AccountingCategory accountingCategory;

    /**
     * Курс приготовления по-умолчанию. Если null, то его вообще нет.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Integer defaultCourse;
    // Per-department markup overrides; a department with no entry falls back to the general
    // priceMarkupPercent in getPriceMarkupFor. The map is final, so it is only filled or cleared,
    // never replaced.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DepartmentEntity, ProductMarkupSettings> markupSettings = Maps.newHashMap();
    /**
     * Если true, то для товара не применятся наценка.
     */
    @DefaultBool(false)
    @Updatable
    @XmlElement
    private boolean isFixedPrice = false;

    // Linked map keeps category lists in insertion order, which is the order getCustomCategories
    // and validate see them in; each list holds one value because put replaces.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CustomCategoryList, CustomCategoryValue> customCategories = Maps.newLinkedHashMap();

    // Single producer kept alongside the producers set; it is reached only through the deprecated
    // getProducerOld and setProducerOld.
    @Deprecated
    @Updatable
    @DefaultNull
    @Nullable
    private User producer;

    // Producer set, possibly null, in which case getProducersOrdered returns an empty list.
    @Updatable
    @DefaultNull
    @Nullable
    private Set<User> producers;

    /**
     * Только для алкогольных товаров. Класс алкогольной продукции по ЕГАИС.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private AlcoholClass alcoholClass;

    /**
     * Только для алкогольных товаров. Код алкогольной продукции по ЕГАИС.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String egaisAlcCode;

    /**
     * Номенклатура классификации видов экономической деятельности
     */
    @Updatable
    @DefaultNull
    @XmlElement
    @XmlIDREF
    @Nullable
    protected OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode = null;

    /**
     * Код ИКПУ (Идентификатор в Классификаторе Продукции) товара.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String uzFiscalCode = null;

    /**
     * Минимальный уровень остатка товара на складе/конкректном хранилище
     */
    @Updatable
    @DefaultNull
    private Map<Store, StoreLevelValue> minimalStoreBalanceLevels = Maps.newHashMap();

    // Fallback minimum returned when a store has no assigned level in minimalStoreBalanceLevels.
    @Updatable
    @DefaultNull
    @XmlElement
    private BigDecimal defaultMinimumStoreBalanceLevel;

    /**
     * Максимальный уровень остатка товара на складе/конкректном хранилище
     */
    @Updatable
    @DefaultNull
    private Map<Store, StoreLevelValue> maximumStoreBalanceLevels = Maps.newHashMap();

    // Fallback maximum returned when a store has no assigned level in maximumStoreBalanceLevels.
    @Updatable
    @DefaultNull
    @XmlElement
    private BigDecimal defaultMaximumStoreBalanceLevel;

    // Franchise identifiers, serialized under the element names uniqueId, originalId and masterId;
    // nothing in this class reads them beyond the accessors.
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    protected ProductTreeEntity() {
    }

    protected ProductTreeEntity(Guid id, String name) {
        super(id, name);
    }

    // Generates a fresh Guid via Guid.next() for each new entity, so two entities built with the
    // same name still get distinct ids.
    protected ProductTreeEntity(String name) {
        this(Guid.next(), name);
    }

    @Override
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    @Override
    public Set<Guid> getImageIds() {
        // Image ids come only from frontImage; SavedImageUtil builds the set from that single
        // reference.
        return SavedImageUtil.makeImageIdSet(frontImage);
    }

    public void setCode(@org.jetbrains.annotations.NotNull String newCode) {
        // Skips the updating()/update() pair entirely when the new code equals the current one.
        // The argument must be non-null.
        if (!this.code.equals(newCode)) {
            updating();
            this.code = newCode;
            update();
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }

    /**
     * Метод для установки цвета
     *
     * @param color - цвет
     */
    public void setColor(@Nullable RGBColor color) {
        this.color = color;
    }

    /**
     * Возвращает цвет либо для товара если он указан, либо для товара без
     * указания цвета возвращается цвет его родителя, если же цвет родителя
     * тоже не указан, то возвращается предопределённое значение стиля фона
     * плиток.
     *
     * @return цвет
     */
    public RGBColor getColor() {
        final RGBColor retVal;
        if (color == null) {
            // Inherit the parent's colour only when the parent resolves to something other than
            // its own default; the parent's getColor recurses, so the colour can come from any
            // ancestor. Example: an item with no colour under group A (no colour) under top group
            // B with a colour set: A resolves to B's colour, which differs from A's default, so
            // the item also gets B's colour.
            if (getParent() != null && !getParent().getColor().equals(getParent().getDefaultColor())) {
                retVal = getParent().getColor();
            } else {
                // No own colour and no non-default ancestor colour, so this entity's default is
                // used; a subclass can override getDefaultColor to change it.
                retVal = getDefaultColor();
            }
        } else {
            retVal = color;
        }
        return retVal;
    }

    /**
     * Метод для установки цвета шрифта
     *
     * @param color - цвет шрифта
     */
    public void setFontColor(@Nullable RGBColor color) {
        this.fontColor = color;
    }

    /**
     * Возвращает цвет шрифта либо для товара если он указан, либо для товара без
     * указания цвета возвращается цвет его родителя, если же цвет родителя
     * тоже не указан, то возвращается предопределённое значение стиля шрифта
     * плиток.
     *
     * @return цвет шрифта
     */
    public RGBColor getFontColor() {
        final RGBColor retVal;
        if (fontColor == null) {
            // Same inheritance rule as getColor, applied to the font colour and the default font
            // colour.
            if (getParent() != null && !getParent().getFontColor().equals(getParent().getDefaultFontColor())) {
                retVal = getParent().getFontColor();
            } else {
                retVal = getDefaultFontColor();
            }
        } else {
            retVal = fontColor;
        }
        return retVal;
    }

    // Default tile grey shared by all instances unless a subclass overrides this method; getColor
    // also calls it on the parent to decide whether to inherit.
    protected RGBColor getDefaultColor() {
        return DEFAULT_COLOR;
    }

    protected RGBColor getDefaultFontColor() {
        return DEFAULT_FONT_COLOR;
    }

    @Nullable
    public OuterEconomicActivityNomenclatureCode getOuterEconomicActivityNomenclatureCode() {
        return outerEconomicActivityNomenclatureCode;
    }

    public void setOuterEconomicActivityNomenclatureCode(@Nullable OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode) {
        updating();
        this.outerEconomicActivityNomenclatureCode = outerEconomicActivityNomenclatureCode;
        update();
    }

    @Nullable
    public String getUzFiscalCode() {
        return uzFiscalCode;
    }

    public void setUzFiscalCode(@Nullable String uzFiscalCode) {
        updating();
        this.uzFiscalCode = uzFiscalCode;
        update();
    }

    /**
     * Метод, определяющий, является ли ProductTreeEntity продуктом
     *
     * @return true, если продукт, иначе false
     */
    public boolean isProduct() {
        // Base implementation reports a group; PRODUCT_PREDICATE and PRODUCT_GROUP_PREDICATE both
        // delegate here, so a subclass overriding this decides which predicate matches it.
        return false;
    }

    @Nullable
    public ProductGroup getParent() {
        return parent;
    }

    @Nullable
    public ProductGroup getRootParent() {
        // Climbs parent links to a group with no parent; gives null for a top-level entity and the
        // direct parent when that parent is itself top-level.
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            return null;
        } else {
            while (currentParent.getParent() != null) {
                currentParent = currentParent.getParent();
            }
            return currentParent;
        }
    }

    @org.jetbrains.annotations.NotNull
    public Collection<ProductGroup> getProductGroupTree() {
        // Collects all ancestor groups, nearest first, starting with the direct parent. Example:
        // item -> A -> B -> C (top) gives [A, B, C]; an item directly under a top-level group gets
        // [A].
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            // A top-level entity has no groups above it, so an immutable empty list is returned
            // instead of a new LinkedList.
            return Collections.emptyList();
        }
        final Collection<ProductGroup> tree = new LinkedList<>();
        tree.add(currentParent);
        while (currentParent.getParent() != null) {
            currentParent = currentParent.getParent();
            tree.add(currentParent);
        }
        return tree;
    }

    // Level counts extra steps above the direct parent: 0 gives the parent, 1 the grandparent, and
    // so on, with null once the chain runs out. Example with item -> A -> B (top): level 0 gives
    // A, level 1 gives B, level 2 gives null. A negative level never enters the loop and gives A.
    @Nullable
    public ProductGroup getParentByLevel(int level) {
        ProductGroup currentParent = getParent();
        if (currentParent == null) {
            return null;
        }
        int i = 0;
        // Post-increment checks the old value of i, so exactly level steps are taken when the
        // chain is long enough.
        while (currentParent != null && (i++ < level)) {
            currentParent = currentParent.getParent();
        }
        return currentParent;
    }

    // Names the ancestor at the given level; when that level lies one past the top of the chain,
    // the localized root-group name is returned, and any level further up gives an empty string.
    public String getParentNameByLevel(int level) {
        ProductGroup pg = getParentByLevel(level);
        if (pg != null) {
            return pg.getName();
        } else if (level == 0) {
            return LocalizationUtil.getMessage(RestoServerResources.ProductTreeEntity_RootGroupName);
        } else {
            // Example with item -> A -> B (top): level 2 gives null but level 1 gives B, so the
            // root-group name is returned; level 3 finds nothing at level 2 either and returns an
            // empty string.
            pg = getParentByLevel(level - 1);
            return pg != null ? LocalizationUtil.getMessage(RestoServerResources.ProductTreeEntity_RootGroupName) : "";
        }
    }

    // Visibility is decided only by the topmost group's filter; filters on intermediate groups are
    // not consulted. An entity with no parent, or whose root has no filter, is visible to every
    // department.
    public boolean isVisibleFor(DepartmentEntity department) {
        final ProductGroup rootParent = getRootParent();
        return rootParent == null || rootParent.getVisibilityFilter() == null
                || rootParent.getVisibilityFilter().apply(department);
    }

    // Guava predicate over departments bound to this entity; it calls isVisibleFor on each test,
    // so later parent changes are reflected.
    public com.google.common.base.Predicate<DepartmentEntity> isVisibleForPredicate() {
        return department -> isVisibleFor(department);
    }

    // Static counterpart that fixes the department and tests entities, for filtering many products
    // against one department.
    public static com.google.common.base.Predicate<ProductTreeEntity> isVisibleForPredicate(DepartmentEntity department) {
        return product -> product.isVisibleFor(department);
    }

    public void setParent(@Nullable ProductGroup newParent) {
        // Reference comparison: the update pair runs only when a different group instance is
        // assigned, including a change to or from null.
        if (parent != newParent) {
            updating();
            this.parent = newParent;
            update();
        }
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String newDescription) {
        updating();
        description = newDescription;
        update();
    }

    public void setNum(@Nullable String num) {
        updating();
        this.num = num;
        update();
    }

    // Both getters return a read-only view of the same live list, so later addModifiers or
    // clearModifiers calls show through a view obtained earlier; changes must go through the
    // mutators.
    public List<ChoiceBinding> getAllModifiers() {
        return Collections.unmodifiableList(modifiers);
    }

    public List<ChoiceBinding> getModifiers() {
        return Collections.unmodifiableList(modifiers);
    }


    public void addModifiers(List<ChoiceBinding> bindings) {
        updating();
        // Appends in the given order without checking for duplicates, so a binding added twice
        // appears twice.
        modifiers.addAll(bindings);
        update();
    }

    // Only top-level bindings are searched for a modifier whose id equals parentGuid, and every
    // matching binding gets a child binding for modifierToAdd. The whole walk sits inside one
    // updating()/update() pair, even when nothing matches.
    public void addChildModifier(@org.jetbrains.annotations.NotNull ProductTreeEntity modifierToAdd, @org.jetbrains.annotations.NotNull Guid parentGuid) {
        updating();
        modifiers.forEach(choiceBinding -> {
            List<ChoiceBinding> childModifiers = choiceBinding.getChildModifiers();
            if (choiceBinding.getModifier().getId().equals(parentGuid)) {
                if (childModifiers != null) {
                    // The duplicate check is by modifier id, not binding identity, so adding the
                    // same modifier twice under one parent leaves a single child binding.
                    boolean existsInChildList = childModifiers.stream().anyMatch(c -> c.getModifier().getId().equals(modifierToAdd.getId()));
                    if (!existsInChildList) {
                        ChoiceBinding newChildBinging = new ChoiceBinding(modifierToAdd, false);
                        childModifiers.add(newChildBinging);
                    }
                } else {
                    // No child list yet, so a new list holding the single binding is created and
                    // attached.
                    ChoiceBinding newChildBinging = new ChoiceBinding(modifierToAdd, false);
                    childModifiers = new ArrayList<>();
                    childModifiers.add(newChildBinging);
                    choiceBinding.setChildModifiers(childModifiers);
                }
            }
        });
        update();
    }


    public void clearModifiers() {
        updating();
        modifiers.clear();
        update();
    }

    public void removeModifiers(List<ChoiceBinding> bindings) {
        updating();
        // Removal relies on ChoiceBinding equality; every occurrence of each matching element is
        // removed.
        modifiers.removeAll(bindings);
        update();
    }

    // Removes the given modifier, by id, from the child lists of every top-level binding;
    // top-level bindings stay in place, and bindings with a null or empty child list are skipped.
    public void removeChildModifier(@org.jetbrains.annotations.NotNull ProductTreeEntity modifierToRemove) {
        updating();
        for (ChoiceBinding modifier : modifiers) {
            if (modifier.getChildModifiers() != null && !(modifier.getChildModifiers().isEmpty())) {
                modifier.getChildModifiers().removeIf(choiceBinding -> choiceBinding.getModifier().getId().equals(modifierToRemove.getId()));
            }
        }
        update();
    }

    @Nullable
    public ModifierSchema getModifierSchema() {
        return modifierSchema;
    }

    public void setModifierSchema(@Nullable ModifierSchema modifierSchema) {
        updating();
        this.modifierSchema = modifierSchema;
        update();
    }

    @Nullable
    public List<ChoiceBindingRedefinition> getModifierSchemaRedefinitions() {
        return modifierSchemaRedefinitions;
    }

    public void setModifierSchemaRedefinitions(@Nullable List<ChoiceBindingRedefinition> modifierSchemaRedefinitions) {
        updating();
        this.modifierSchemaRedefinitions = modifierSchemaRedefinitions;
        update();
    }

    @Nullable
    public String getNum() {
        return num;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        updating();
        this.position = position;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceMarkupPercent() {
        // The field may be null when no markup was set; the value is passed through
        // DecimalUtils.guardNulls to meet the declared non-null result.
        return DecimalUtils.guardNulls(priceMarkupPercent);
    }

    public void setPriceMarkupPercent(@org.jetbrains.annotations.NotNull final BigDecimal priceMarkupPercent) {
        updating();
        this.priceMarkupPercent = priceMarkupPercent;
        update();
    }

    // Returns the stored rate as last computed by setTaxCategory or as loaded, without recomputing
    // it from the current tax category.
    public BigDecimal getNdsReplicated() {
        return nds;
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        updating();
        this.taxCategory = taxCategory;
        // Computed after taxCategory is assigned because ProductHelper.getVatPercent receives this
        // entity and must see the new category; both changes fall inside the same
        // updating()/update() pair.
        nds = ProductHelper.getVatPercent(this);
        update();
    }

    @Nullable
    public ProductCategory getCategory() {
        return category;
    }

    public void setCategory(@Nullable ProductCategory category) {
        updating();
        this.category = category;
        update();
    }

    public AccountingCategory getAccountingCategory() {
        return accountingCategory;
    }

    public void setAccountingCategory(AccountingCategory accountingCategory) {
        updating();
        this.accountingCategory = accountingCategory;
        update();
    }

    @Nullable
    public Integer getDefaultCourse() {
        return defaultCourse;
    }

    public void setDefaultCourse(@Nullable Integer defaultCourse) {
        updating();
        this.defaultCourse = defaultCourse;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPriceMarkupFor(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // A department entry wins over the general markup. Example: a general markup of 10 and an
        // override of 25 for department D give 25 for D and 10 for any other department.
        final ProductMarkupSettings settings = markupSettings.get(department);
        return settings != null ? settings.getMarkupPercent() : getPriceMarkupPercent();
    }

    public void setPriceMarkupFor(@org.jetbrains.annotations.NotNull DepartmentEntity department, @org.jetbrains.annotations.NotNull BigDecimal newMarkup) {
        // Replaces any earlier override for the department with new settings holding only the
        // given percent.
        markupSettings.put(department, new ProductMarkupSettings(newMarkup));
    }

    public void clearDepartmentPriceMarkups() {
        // After clearing, every department falls back to getPriceMarkupPercent.
        markupSettings.clear();
    }

    public boolean isFixedPrice() {
        return isFixedPrice;
    }

    public void setFixedPrice(boolean fixedPrice) {
        isFixedPrice = fixedPrice;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CustomCategoryList, CustomCategoryValue> getCustomCategories() {
        return Collections.unmodifiableMap(customCategories);
    }

    /**
     * Этот метод ВСЕГДА добавляет указанное значение в указанный список
     *
     * @param categoryList список
     * @param value        значение
     */
    public void setCustomCategoryValue(CustomCategoryList categoryList, CustomCategoryValue value) {
        // put replaces any value already stored for the same list, so each list holds at most one
        // value; a null value may be stored and is skipped by validate.
        updating();
        customCategories.put(categoryList, value);
        update();
    }

    /**
     * Этот метод должен вернуть значение из указанного списка, если по него есть помеченное значение,
     * или null если ничего не помечено.
     *
     * @param catogoryList список
     * @return значение
     */
    public CustomCategoryValue getCustomCategoryValue(CustomCategoryList catogoryList) {
        // Returns null both when the list has no entry and when null was stored for it.
        return customCategories.get(catogoryList);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Checks that each stored value belongs to the list it is filed under; entries with a null
        // value are ignored.
        for (Map.Entry<CustomCategoryList, CustomCategoryValue> categoryValueEntry : customCategories.entrySet()) {
            CustomCategoryValue value = categoryValueEntry.getValue();
            if (value == null) continue;

            CustomCategoryList categoryList = categoryValueEntry.getKey();

            // Identity comparison: a value whose getCategoryList returns a different instance than
            // the key is reported even if the two lists would compare equal. Each mismatch adds
            // its own error.
            if (categoryList != value.getCategoryList()) {
                info.error(String.format("Category value [%s] doesn't match list [%s]", value.getName(), categoryList.getName()));
            }
        }
    }

    @Nullable
    public AlcoholClass getAlcoholClass() {
        return alcoholClass;
    }

    public void setAlcoholClass(@Nullable AlcoholClass alcoholClass) {
        this.alcoholClass = alcoholClass;
    }

    @Nullable
    public String getEgaisAlcCode() {
        return egaisAlcCode;
    }

    public void setEgaisAlcCode(@Nullable String egaisAlcCode) {
        updating();
        this.egaisAlcCode = egaisAlcCode;
        update();
    }

    /**
     * Производитель устарел. Заменен на список производителей.
     *
     * @deprecated
     */
    @Deprecated
    @Nullable
    public User getProducerOld() {
        return producer;
    }

    /**
     * Производитель устарел. Заменен на список производителей.
     *
     * @deprecated
     */
    @Deprecated
    public void setProducerOld(@Nullable User producer) {
        this.producer = producer;
    }

    /**
     * Возвращает отсортированный список производителей
     *
     * @return список производителей
     */
    @org.jetbrains.annotations.NotNull
    public List<User> getProducersOrdered() {
        if (producers == null) {
            return Collections.emptyList();
        }
        // Sorted by producer code in natural order, with ties broken by name; a new list is built
        // on each call and the underlying set is left unchanged.
        return producers.stream()
                .sorted(Comparator.comparing(User::getCode, Comparator.naturalOrder())
                        .thenComparing(User::getName))
                .collect(Collectors.toList());
    }

    @Nullable
    public Set<User> getProducers() {
        return producers;
    }

    public void setProducers(@Nullable Set<User> producers) {
        this.producers = producers;
    }

    /**
     * Метод устанавливает для товара карту теккущих максимальных остатков товара на складе/хранилище.
     *
     * @param maximumStoreBalanceLevels Карта уровней остатка на складе/в хранилище
     */
    public void setMaximumStoreBalanceLevels(Map<Store, StoreLevelValue> maximumStoreBalanceLevels) {
        // Replaces the whole map; the put methods below then write into whatever map was passed
        // in, and a null map makes getMaximumStoreBalanceLevelForStore return null.
        this.maximumStoreBalanceLevels = maximumStoreBalanceLevels;
    }

    /**
     * Метод устанавливает для товара карту теккущих минимальных остатков товара на складе/хранилище.
     *
     * @param minimalStoreBalanceLevels Карта уровней остатка на складе/в хранилище
     */
    public void setMinimalStoreBalanceLevels(Map<Store, StoreLevelValue> minimalStoreBalanceLevels) {
        this.minimalStoreBalanceLevels = minimalStoreBalanceLevels;
    }

    /**
     * Метод добавляет или заменяет минимальный уровень остатка для продукта на складе/в хранилище.
     */
    public void putMinimumStoreBalanceLevelForStore(Store store, StoreLevelValue value) {
        // Adds or replaces the store's entry; getMinimalStoreBalanceLevelForStore uses it only
        // when its value is marked as assigned.
        minimalStoreBalanceLevels.put(store, value);
    }

    /**
     * Метод добавляет или заменяет максимальный уровень остатка для продукта на складе/в хранилище.
     */
    public void putMaximumStoreBalanceLevelForStore(Store store, StoreLevelValue value) {
        maximumStoreBalanceLevels.put(store, value);
    }

    public @Nullable BigDecimal getDefaultMaximumStoreBalanceLevel() {
        return defaultMaximumStoreBalanceLevel;
    }

    public void setDefaultMaximumStoreBalanceLevel(BigDecimal defaultMaximumStoreBalanceLevel) {
        updating();
        this.defaultMaximumStoreBalanceLevel = defaultMaximumStoreBalanceLevel;
        update();
    }

    public @Nullable BigDecimal getDefaultMinimumStoreBalanceLevel() {
        return defaultMinimumStoreBalanceLevel;
    }

    public void setDefaultMinimumStoreBalanceLevel(BigDecimal defaultMinimumStoreBalanceLevel) {
        updating();
        this.defaultMinimumStoreBalanceLevel = defaultMinimumStoreBalanceLevel;
        update();
    }

    /**
     * Возвращает минимальный уровень остатка для продукта на складе/в хранилище.
     * Если для указанного склада/хранилища ничего не задано, вернется заданный по-умолчанию, если и такого нет,то null.
     */
    @Nullable
    public BigDecimal getMinimalStoreBalanceLevelForStore(@org.jetbrains.annotations.NotNull Store store) {
        // With no map at all the result is null and the default is not consulted. With a map, a
        // store entry counts only if present, non-null and assigned; otherwise the default minimum
        // is returned, which may itself be null. Example: store S mapped to an unassigned level
        // with a default of 5 gives 5.
        if (minimalStoreBalanceLevels == null) {
            return null;
        } else {
            if (minimalStoreBalanceLevels.containsKey(store)) {
                StoreLevelValue level = minimalStoreBalanceLevels.get(store);
                if (level != null && level.isValueAssigned()) {
                    return level.getValue();
                }
            }
        }
        return getDefaultMinimumStoreBalanceLevel();
    }

    /**
     * Возвращает максимальный уровень остатка для продукта на складе/в хранилище.
     * Если для указанного склада/хранилища ничего не задано, вернется заданный по-умолчанию, если и такого нет,то null.
     */
    @Nullable
    public BigDecimal getMaximumStoreBalanceLevelForStore(@org.jetbrains.annotations.NotNull Store store) {
        // Mirrors the minimum lookup: a null map gives null, an assigned store entry gives its
        // value, and anything else gives the default maximum.
        if (maximumStoreBalanceLevels == null) {
            return null;
        } else {
            if (maximumStoreBalanceLevels.containsKey(store)) {
                StoreLevelValue level = maximumStoreBalanceLevels.get(store);
                if (level != null && level.isValueAssigned()) {
                    return level.getValue();
                }
            }
        }
        return getDefaultMaximumStoreBalanceLevel();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid uniqueId) {
        this.franchiseUniqueId = uniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid originalId) {
        this.franchiseOriginalId = originalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid masterId) {
        this.franchiseMasterId = masterId;
    }

    /**
     * Метод возвращает карту всех заданных для продукта значений остатков максимальных количеств на складе/в хранилище
     */
    public Map<Store, StoreLevelValue> getAllMaximumStoreBalanceLevels() {
        // Returns the live map rather than a copy, so changes made through it affect the lookups
        // above.
        return maximumStoreBalanceLevels;
    }

    /**
     * Метод возвращает карту всех заданных для продукта значений остатков минимальных количеств на складе/в хранилище
     */
    public Map<Store, StoreLevelValue> getAllMinimumStoreBalanceLevels() {
        return minimalStoreBalanceLevels;
    }

    /**
     * Метод для получения информации об изображении товара
     */
    @Nullable
    public SavedImageInfo getFrontImage() {
        return frontImage;
    }

    /**
     * Метод для сохранения информации об изображении товара
     */
    public void setFrontImage(@Nullable SavedImageInfo frontImage) {
        // frontImage is the only source for getImageIds, so replacing it also changes the reported
        // image id set.
        this.frontImage = frontImage;
    }

}
