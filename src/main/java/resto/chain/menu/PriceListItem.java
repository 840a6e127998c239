/*
 * Stores one price-list row: the price a department charges for a product, optionally a specific
 * size of it, as set by a TreeMenuChangeDocument from its applying date up to dateToLimit. The
 * public constructor copies the department, product, size, tax category, flags and
 * per-client-category prices and inclusions, and takes the scheduling data from the document.
 * getKey turns the same fields into a PriceListItemKey, so items for one department, product, size
 * and schedule collide on that key. validate checks the price rules before the row is saved, and
 * copyWithoutDeletedCategories builds a clone whose category maps keep only categories that are
 * not deleted.
 */
package resto.chain.menu;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.TaxCategory;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.dao.DocumentBasedTimeTableItem;
import resto.chain.menu.dao.PriceListTable;
import resto.db.ConverterGenerics;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.ProductHelper;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationInfo;

/**
 * The clustered index orders rows by end date and then department, so lookups by those two columns
 * read rows that sit next to each other.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = PriceListTable.PriceListItemLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"dateTo", "department"}, clustered = true)
})
@DependsOn(value = {TreeMenuChangeDocument.class})
@ConverterGenerics
public class PriceListItem extends DocumentBasedTimeTableItem<TreeMenuChangeDocument, PriceListItemKey> implements Departmentable, WithProductSize {
    public PriceListItem(
            @org.jetbrains.annotations.NotNull TreeMenuChangeDocument document, Date applyingDate, @org.jetbrains.annotations.NotNull DepartmentEntity department, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, BigDecimal price, boolean included,
            @Nullable Map<ClientPriceCategory, BigDecimal> pricesForCategories, @Nullable Map<ClientPriceCategory, Boolean> includeForCategories, @org.jetbrains.annotations.NotNull CachedSwitchable<TaxCategory> taxCategory, Boolean dishOfDay, Boolean flyerProgram
    ) {
        super(document, applyingDate);
        dateToLimit = document.getDateToLimit();
        this.department = department;
        this.product = product;
        this.productSize = productSize;
        // Only a scheduled document's id is stored; for an unscheduled document the field stays
        // null, which isScheduled and the key both read as "no schedule".
        this.scheduledDocument = document.isScheduled() ? document.getId() : null;
        this.schedule = document.getSchedule();
        // The price is stored only for an included item, so an excluded item always starts with a
        // null price and passes the first check in validate.
        if (included)
            this.price = price;
        this.included = included;
        // The category maps are final and start empty, so null arguments just leave them empty and
        // other maps are merged into them rather than replacing them.
        if (pricesForCategories != null)
            this.pricesForCategories.putAll(pricesForCategories);
        if (includeForCategories != null)
            this.includeForCategories.putAll(includeForCategories);
        this.taxCategory = taxCategory;
        this.isDishOfDay = dishOfDay;
        this.isFlyerProgram = flyerProgram;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public PriceListItemKey getKey() {
        // Gives null while product or department is unset, as after the protected no-argument
        // constructor; otherwise the key's schedule part is the scheduled document id or null.
        return product != null && department != null ?
                new PriceListItemKey(department, product, productSize, scheduledDocument == null ? null : scheduledDocument) :
                null;
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeKey getProductSizeKey() {
        return ProductSizeKey.of(product, productSize);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        return dateToLimit;
    }

    public void setDateToLimit(@org.jetbrains.annotations.NotNull Date dateToLimit) {
        this.dateToLimit = DateUtils.copyDateNotNull(dateToLimit);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    // An unscaled product's default is the sizeless row. For a scaled product, only the product's
    // active sizes on the same scale count; the scale's own default is used if it is among them,
    // otherwise the first one in the list. For example, with active sizes S, M, L and default M,
    // only the M row is true; with no default, or an inactive one, only S is true. With no active
    // size on the scale, every row is false.
    public boolean isDefaultSize() {
        ProductScale scale = product.getProductScale();
        if (scale == null) {
            return productSize == null;
        } else if (productSize == null) {
            return false;
        }

        Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                .filter(productSize -> Objects.equals(productSize.getProductScale(), scale))
                .collect(Collectors.toList());
        if (activeProductSizes.isEmpty()) {
            return false;
        }

        ProductSize defaultProductSize = scale.getDefaultProductSize();
        if (defaultProductSize == null || !activeProductSizes.contains(defaultProductSize)) {
            defaultProductSize = activeProductSizes.iterator().next();
        }

        return Objects.equals(productSize, defaultProductSize);
    }

    public boolean isScheduled() {
        return this.scheduledDocument != null;
    }

    @Nullable
    public Guid getScheduledDocument() {
        return scheduledDocument;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public boolean isIncluded() {
        return included;
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        // Read-only view, so callers can't change the map that is persisted; the setter below must
        // be used instead.
        return Collections.unmodifiableMap(pricesForCategories);
    }

    public void setPricesForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        // Clearing and refilling keeps the same map instance, because the field is final.
        this.pricesForCategories.clear();
        this.pricesForCategories.putAll(pricesForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategoriesNotDeleted() {
        // Maps.filterEntries gives a live filtered view, so it is copied into a new HashMap that
        // stays the same if the source map changes later.
        Map<ClientPriceCategory, BigDecimal> result = Maps.filterEntries(pricesForCategories, entry -> !entry.getKey().isDeleted());
        return new HashMap<>(result);
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategories() {
        return Collections.unmodifiableMap(includeForCategories);
    }

    public void setIncludeForCategories(@org.jetbrains.annotations.NotNull Map<ClientPriceCategory, Boolean> includeForCategories) {
        this.includeForCategories.clear();
        this.includeForCategories.putAll(includeForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public Map<ClientPriceCategory, Boolean> getIncludeForCategoriesNotDeleted() {
        Map<ClientPriceCategory, Boolean> result = Maps.filterEntries(includeForCategories, entry -> !entry.getKey().isDeleted());
        return new HashMap<>(result);
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    // Can be null for rows with no stored value, unlike isFlyerProgram, which turns null into
    // false.
    public Boolean isDishOfDay() {
        return isDishOfDay;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram == null ? false : isFlyerProgram;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);

        // если блюдо исключено, цена для блюда должна быть не задана
        if (!isIncluded() && getPrice() != null) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.ToEliminateProductPriceIsNotEmpty,
                    new Object[]{product.getName(), getPrice()}));
        }

        // Checks the base price and every category price together, naming the product and
        // department in any error.
        TreeMenuChangeDocumentItem.validatePrices(info, product.getName(), department.getName(), price, pricesForCategories);
    }

    // The clone keeps this item's id; only the clone's category maps are replaced, while this
    // item's maps are just read through the NotDeleted getters.
    public PriceListItem copyWithoutDeletedCategories() {
        PriceListItem itemCopy = (PriceListItem) deepClone(getId());
        itemCopy.setIncludeForCategories(getIncludeForCategoriesNotDeleted());
        itemCopy.setPricesForCategories(getPricesForCategoriesNotDeleted());
        return itemCopy;
    }

    // Used for loading from storage. The tax category is set to a disabled switchable so that the
    // not-null contract of getTaxCategory still holds before the fields are filled.
    protected PriceListItem() {
        department = null;
        product = null;
        dateToLimit = null;
        taxCategory = CachedSwitchable.disabled(null);
    }

    // End of the period in which this price applies; getDateToLimit returns it as stored.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateToLimit;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    // Null means the price applies without a schedule; otherwise it holds the id of the scheduled
    // TreeMenuChangeDocument.
    @Column(name = "scheduledDocument")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid scheduledDocument;

    // Read from the document row named by scheduledDocument, so it is null when that field is
    // null; the constructor fills it straight from the document.
    @Formula("(SELECT tmcd.schedule FROM TreeMenuChangeDocument tmcd WHERE tmcd.id = scheduledDocument)")
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "PriceListItem"),
                    @Parameter(name = "fieldName", value = "schedule")
            }
    )
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;

    // Null for an excluded item, and validate reports an error if an excluded item has a price.
    private BigDecimal price;

    private boolean included;

    // Per-client-category overrides kept as a serialized map; deleted categories can remain here
    // until they are filtered out by the NotDeleted getters or copyWithoutDeletedCategories.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "PriceListItem"),
            @Parameter(name = "fieldName", value = "pricesForCategories")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "PriceListItem"),
            @Parameter(name = "fieldName", value = "includeForCategories")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ClientPriceCategory, Boolean> includeForCategories = Maps.newHashMap();


    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<TaxCategory> taxCategory;

    @DefaultBool(false)
    private Boolean isDishOfDay;

    @DefaultBool(false)
    private Boolean isFlyerProgram;

    // Names of persisted fields, for use in queries built on Property.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Product> PRODUCT = new Property<>("product");
    public static final Property<ProductSize> PRODUCT_SIZE = new Property<>("productSize");
    public static final Property<Boolean> INCLUDED = new Property<>("included");
    public static final Property<Guid> SCHEDULED_DOCUMENT = new Property<>("scheduledDocument");

    // Guava functions for indexing or grouping items by department id or by product.
    public static final Function<PriceListItem, Guid> FUNCTION_DEPARTMENT_ID =
            item -> item.getDepartment().getId();

    public static final Function<PriceListItem, Product> FUNCTION_PRODUCT =
            PriceListItem::getProduct;

}
