/*
 * Represents one persisted line of a menu change document. For a set of departments it records a
 * product and optional size, whether the product is included, a new base price,
 * per-client-category prices and inclusion flags, a switchable tax category, a cooking place type
 * and two flags. getKey and the price-list key methods build lookup keys from these fields plus
 * the owning document's id, which is added only when that document has a schedule. validate checks
 * the inclusion/price rule and passes sign and null checks to the static validatePrices.
 * AllFieldsExcludeDepartmentKey hands every field except the departments to the merge helper base
 * class.
 */
package resto.chain.menu;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentItem;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.TaxCategory;
import resto.back.store.WithProductSize;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.config.CookingPlaceType;
import resto.db.ConverterGenerics;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

@DataClassEntityField
@Entity
@Access(value = AccessType.FIELD)
@TableIndexes({
        // A clustered index on document_id keeps rows physically ordered by their owning document.
        @TableIndex(columnNames = "document_id", clustered = true)
})
@ConverterGenerics
public class TreeMenuChangeDocumentItem extends resto.db.Entity implements DocumentItem, WithProductSize {

    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TreeMenuChangeDocument document;

    // Ordinal of the item inside its document; DocumentItem lets callers renumber it through
    // setNum.
    private int num;

    // The whole department set is stored as one XML-serialized column by the custom type, which is
    // told the class and field name.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"),
            @Parameter(name = "fieldName", value = "departments")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    // May be null; every key built from this item then carries a null size.
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize productSize;

    // Starts true, so a freshly built item fails validate until newPrice is set or this is
    // switched off.
    private boolean including = true;

    // Null is allowed only while including is false; a negative value is reported by
    // validatePrices.
    private BigDecimal newPrice;

    // Both constructors start this as CachedSwitchable.disabled(null), so the field itself is
    // never null even before a category is chosen.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<TaxCategory> taxCategory;

    // Тип места приготовления
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CookingPlaceType cookingPlaceType;

    // The column defaults to false, but the Java field stays null until set, so isDishOfDay can
    // return null.
    @DefaultBool(value = false)
    private Boolean isDishOfDay;

    @DefaultBool(value = false)
    private Boolean isFlyerProgram;

    // Final and never replaced: the setter copies entries into this map and the getter returns a
    // read-only view of it.
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"),
            @Parameter(name = "fieldName", value = "pricesForCategories")})
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    // Same storage rule as pricesForCategories; validate does not look at these flags.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "TreeMenuChangeDocumentItem"),
            @Parameter(name = "fieldName", value = "includeForCategories")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, Boolean> includeForCategories = Maps.newHashMap();

    // Nullable GUID with a null column default; within this class it has no setter and is read
    // only by AllFieldsExcludeDepartmentKey.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid containerId;

    // No-argument constructor for JPA; the not-null fields stay null here until the persistence
    // layer fills them.
    protected TreeMenuChangeDocumentItem() {
        document = null;
        departments = null;
        product = null;
        taxCategory = CachedSwitchable.disabled(null);
    }

    public TreeMenuChangeDocumentItem(
            @org.jetbrains.annotations.NotNull TreeMenuChangeDocument document,
            int num,
            @org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments,
            @org.jetbrains.annotations.NotNull Product product,
            @Nullable ProductSize productSize
    ) {
        // Each new item gets a fresh id from Guid.next().
        super(Guid.next());
        this.document = document;
        this.num = num;
        this.departments = departments;
        this.product = product;
        this.productSize = productSize;
        this.taxCategory = CachedSwitchable.disabled(null);
    }

    @org.jetbrains.annotations.NotNull
    public TreeMenuChangeDocumentItemKey getKey() {
        // The document id enters the key only for scheduled documents. For example, items from two
        // unscheduled documents with the same departments, product and size give equal keys, while
        // the same items in two scheduled documents differ by id.
        return new TreeMenuChangeDocumentItemKey(departments, product, productSize, document.getSchedule() == null ? null : document.getId());
    }

    @org.jetbrains.annotations.NotNull
    public PriceListItemKey getPriceListItemKey(
            @org.jetbrains.annotations.NotNull DepartmentEntity department
    ) {
        // Same fields as getKey, but narrowed to the single department passed in.
        return new PriceListItemKey(department, product, productSize, document.getSchedule() == null ? null : document.getId());
    }

    @org.jetbrains.annotations.NotNull
    public PriceListItemKey getPriceListItemKeyIgnoringSize(
            @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // The size is always null, so every size of one product in a department maps to the same
        // key.
        return new PriceListItemKey(department, product, null, document.getSchedule() == null ? null : document.getId());
    }

    @org.jetbrains.annotations.NotNull
    public TreeMenuChangeDocument getDocument() {
        return document;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        this.num = num;
    }

    // Adds nothing to validationInfo; the item's checks live in validate.
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
    }

    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Returns the live set, not a copy; changes made through it alter this item and its keys.
        return departments;
    }

    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public boolean isIncluding() {
        return including;
    }

    public void setIncluding(boolean including) {
        this.including = including;
    }

    public BigDecimal getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(BigDecimal newPrice) {
        this.newPrice = newPrice;
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory) {
        this.taxCategory = taxCategory;
    }

    // Тип места приготовления
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public void setCookingPlaceType(CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public Boolean isDishOfDay() {
        return isDishOfDay;
    }

    public void setDishOfDay(Boolean dishOfDay) {
        isDishOfDay = dishOfDay;
    }

    public Boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    public void setFlyerProgram(Boolean flyerProgram) {
        isFlyerProgram = flyerProgram;
    }

    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // With including true and newPrice null, a raw, unlocalized error is added; with including
        // false, a null price passes.
        if (including && newPrice == null) {
            info.error("including && newPrice == null");
        }

        // Department names are joined with ", " (for example "A, B") so the localized messages can
        // name them.
        String departmentNames = departments.stream().map(CorporatedEntity::getName).collect(Collectors.joining(", "));

        validatePrices(info, product.getName(), departmentNames, newPrice, pricesForCategories);
    }

    // Package-visible and static so other code in this package can apply the same price rules;
    // every problem adds its own error and checking never stops early.
    static void validatePrices(@org.jetbrains.annotations.NotNull ValidationInfo info, String productName, String departmentNames, @Nullable BigDecimal newPrice, @org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        // signum is -1 only for negative values, so a zero price passes while -5 is reported.
        if (newPrice != null && newPrice.signum() == -1) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.NegativePriceForProduct, productName, departmentNames, newPrice));
        }

        for (Map.Entry<ClientPriceCategory, BigDecimal> priceForCategory : pricesForCategories.entrySet()) {
            ClientPriceCategory category = priceForCategory.getKey();
            BigDecimal price = priceForCategory.getValue();
            // A category mapped to null is reported with its own message, separately from a
            // negative price.
            if (price == null) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductPriceNull, productName, departmentNames, category.getName()));
            } else if (price.signum() == -1) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.ProductPriceNegative, productName, departmentNames, category.getName(), price));
            }
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        // The view is backed by the field, so later calls to setPricesForCategories show through
        // it.
        return Collections.unmodifiableMap(pricesForCategories);
    }

    public void setPricesForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        // The argument must be a separate map: the view from getPricesForCategories is backed by
        // this field and would be emptied by clear before putAll reads it.
        this.pricesForCategories.clear();
        this.pricesForCategories.putAll(pricesForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        return Collections.unmodifiableMap(includeForCategories);
    }

    public void setIncludeForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, Boolean> includeForCategories) {
        this.includeForCategories.clear();
        this.includeForCategories.putAll(includeForCategories);
    }

    // Supplies a default department only when none is set. Null is replaced by a new mutable set
    // holding rmsDepartment, an empty set gets it added in place, and a non-empty set is left
    // unchanged.
    void setDepartmentIfNull(DepartmentEntity rmsDepartment) {
        if (departments == null) {
            departments = Sets.newHashSet(rmsDepartment);
        } else if (departments.isEmpty()) {
            departments.add(rmsDepartment);
        }
    }

    @Override
    public String toStringOverride() {
        // Appends the item key and new price to the base entity's string form.
        return String.format("%s {%s newPrice=%s}", super.toStringOverride(), getKey(), newPrice);
    }

    public static class AllFieldsExcludeDepartmentKey extends TreeMenuChangeDocumentItemMerged<
            DepartmentEntity,
            Product,
            ProductSize,
            TaxCategory,
            CookingPlaceType,
            ClientPriceCategory
            > {

        public AllFieldsExcludeDepartmentKey(TreeMenuChangeDocumentItem item) {
            // The department slots get null and an empty list. The tax category is split into its
            // raw value and its enabled flag, and the item's own map fields are passed in.
            super(
                    null,
                    Collections.emptyList(),
                    item.product,
                    item.productSize,
                    item.including,
                    item.newPrice,
                    item.getTaxCategory().getRaw(),
                    item.getTaxCategory().isEnabled(),
                    item.cookingPlaceType,
                    item.isDishOfDay,
                    item.isFlyerProgram,
                    item.pricesForCategories,
                    item.includeForCategories,
                    item.containerId);
        }
    }
}
