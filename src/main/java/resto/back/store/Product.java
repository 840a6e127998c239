/*
 * Models one product of any type (dish, prepared item, goods, modifier, service or outer product)
 * as a cached persistent entity that can also be written to XML. Most setters wrap their change in
 * the inherited updating() and update() calls. Questions asked per department (sale price, menu
 * inclusion, dish of the day, flyer program, tax category) first look up a price-list item for
 * that department at the terminal operation date. When no item exists, they fall back to the
 * product's own default fields. Amounts convert from the main unit through a map of multipliers.
 * Containers live in a plain list searched by id, original id, num or name, and validate() and
 * validateContainerNums() record rule breaches in a ValidationInfo instead of throwing.
 */
package resto.back.store;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.documents.CachedSwitchable;
import resto.back.images.SavedImageUtil;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.ProductDisabledField;
import resto.front.ChoiceBinding;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.ProductHelper;
import resto.utils.RGBColor;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Extends ProductTreeEntity with stock, pricing, cooking, nutrition and container data, while
 * identity, name, num, code and modifier bindings come from the superclass; behaviour branches
 * mostly on the product type.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({
        "choices",
        "estimatedPurchasePriceInit",
        "dateCreated",
        "dateModified",
        "expludedSections",
        "pureChoice",
        "choice",
        "category",
        "modifier",
        "creator",
        "calcCalories"
})
@XmlRootElement(name = "product")
public class Product extends ProductTreeEntity implements Validatable {

    // Shared logger; validate() writes its note about liter capacity here, and only when debug
    // logging is enabled.
    public static final RestoLogger LOG = RestoLogger.getLogger(Product.class);

    @DefaultNull @Nullable
    private String gtin;

    /**
     * Полное отображаемое имя блюда.
     */
    @Updatable @XmlElement @Nullable
    private String fullName = null;

    // Base unit for every amount of this product; each entry in additionalUnits is a multiplier
    // from this unit. Only the no-argument constructor leaves it null, and getMainUnit turns that
    // case into an IllegalStateException.
    @Updatable @XmlElement @XmlIDREF
    private MeasureUnit mainUnit;

    /**
     * Дополнительные единицы измерения и коэффициенты перевода из основной.
     */
    @Updatable
    private Map<MeasureUnit, BigDecimal> additionalUnits = new HashMap<>();

    /**
     * Секции, в которых дисаблится блюдо (если null - то на "все" точки)
     */
    @Updatable @OldName("sections")
    private Set<RestaurantSection> excludedSections = null;

    // Also holds containers marked deleted: getContainersByNameSorted filters them out, but the
    // lookups by id, original id and num and validateContainerNums do not.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Container> containers = new ArrayList<>();

    @Updatable @DefaultNull @Nullable
    private Guid defaultContainerId;

    @Updatable @DefaultNull @Nullable
    private ProductScale productScale;

    @Updatable @DefaultNull @Nullable
    private ProductSizeFactors productSizeFactors;

    @Updatable @DefaultNull @Nullable
    private Set<Guid> disabledProductSizes;


    /**
     * Цена по умолчанию.
     * Используется, когда для продукта нет элемента прайс-листа.
     */
    @OldName("salePrice")
    @Updatable
    @XmlElement
    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    // When null, getReceiptsSum derives the value from the sale price of the replication
    // department instead of returning null.
    @Updatable @DefaultNull @Nullable
    private BigDecimal receiptsSum = null;

    @DefaultNumber(0)
    @Updatable
    private BigDecimal estimatedPurchasePrice = BigDecimal.ZERO;

    @Updatable
    @XmlElement(required = true, nillable = true)
    @XmlIDREF
    @Nullable
    private CookingPlaceType placeType = null; // место, где кухня куда это нужно печатать будет.

    @Updatable
    private int inventoryPeriodDays; //период пересчета после которого мы заново проверяем список блюд для приготовления и ингредиентов для инвентаризации

    @Updatable
    @XmlElement
    @Nullable
    private String nameEnglish;

    @Updatable
    @XmlElement
    @Nullable
    private String fullNameEnglish;

    @Updatable
    @XmlElement
    @Nullable
    private String descriptionEnglish;
    /**
     * Это флаг о том, что блюдо включено в меню, по умолчанию
     */
    @OldName("includedInMenu")
    @Updatable
    @DefaultBool(false)
    private boolean defaultIncludedInMenu = false;

    // Steers behaviour throughout the class: which modifiers are exposed, accountability,
    // nutrition rules through mayHaveAssemblyCharts, the OUTER exemption in validate and the
    // SERVICE check in checkIsNotInStoreMovement.
    @XmlElement
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private ProductType type;

    @NotNull
    @Updatable @DefaultNumber(1)
    @org.jetbrains.annotations.NotNull
    private BigDecimal unitWeight = BigDecimal.ONE; // вес единицы в килограммах

    // Ignored by getUnitCapacityEffective whenever the main unit's system name is LT; in that case
    // the reported capacity is always 1.
    @NotNull
    @Updatable @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal unitCapacity = BigDecimal.ZERO;

    @Updatable @DefaultBool(true)
    private boolean isCalculateUnitWeight = true;

    @Updatable
    private @Nullable ProductTypeForCooking productTypeForCooking;

    @Updatable
    private @Nullable CookingType cookingType;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<NutritionValue> nutritionValues = new ArrayList<>();

    // Allowed only for types that may have assembly charts; for other types validateNutritionValue
    // records an error while this flag is true.
    @Updatable @DefaultBool(false)
    private boolean isNutritionValueAutoCalculated = false;

    // May be null; getImageIds skips the whole list in that case and otherwise adds only the ids
    // that SavedImageUtil manages to extract.
    @Updatable
    private List<ProductImage> images;

    @Updatable
    @DefaultBool(false)
    private boolean isDishOfDay;

    @Updatable
    @DefaultBool(false)
    private boolean isFlyerProgram;

    @Updatable
    @DefaultBool(false)
    private boolean canBuyFromCashdesk;

    @ConverterProperties(createField = true, createGetter = false, createSetter = false)
    @Updatable
    @DefaultBool(false)
    private boolean isNotInStoreMovement;

    @DefaultNull
    @Updatable @Nullable
    private User invoiceSupplier;

    @Updatable
    @DefaultBool(true)
    @XmlElement
    private boolean prechequePrintable = true;

    @Updatable
    @DefaultBool(true)
    @XmlElement
    private boolean chequePrintable = true;

    @Updatable
    @DefaultBool(false)
    private boolean useBalanceForInventory = false;

    @Updatable
    @DefaultBool(false)
    @XmlElement
    private boolean useBalanceForSell = false;

    @Updatable @DefaultBool(false)
    private boolean useRangeForInvoices = false;

    @Updatable @DefaultBool(false)
    private boolean isTimePayProduct = false;

    /**
     * Баркоды вида <Код из преставления <-> значение в базе>
     */
    @Updatable @DefaultNull @Nullable
    private Map<String, BarcodeContainer> barcodes;

    /**
     * Длительность срока хранения относительно середины суток
     */
    @Updatable @DefaultNull @Nullable
    private Long expirationDate;

    @DefaultNull @Nullable
    private Date assemblyChartModified;

    // Готовится вместе с основным блюдом; если нет, должно быть задано место приготовления
    @Updatable
    @DefaultBool(true)
    private boolean cookWithMainDish = true;


    @Updatable @DefaultNull
    private SourceNature sourceNature;

    @Updatable
    @DefaultNull
    private RateSchedule rateSchedule = null;

    @DefaultBool(false)
    @Updatable
    private boolean relativeRateSchedule = false;

    @Updatable @DefaultNull @Nullable
    private Integer minimumTimePayProductDurationMinutes;

    @Updatable @DefaultNumber(1)
    private int timePayProductDurationStepMinutes = 1;

    @Updatable
    @DefaultBool(false)
    private boolean printOnAdd = false;

    @Updatable @NotNull @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal coldLossPercent = Decimal.ZERO;

    @Updatable @NotNull @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal hotLossPercent = Decimal.ZERO;

    @Updatable @DefaultBool(false)
    private boolean amountIndependentOfParentAmount = false;

    @Updatable @DefaultNull @XmlElement @Nullable
    private String nameKitchen;

    @Updatable @DefaultNull @Nullable
    private Long cookingTimeNormal;

    @Updatable @DefaultNull @Nullable
    private Long cookingTimePeak;

    @Updatable @DefaultBool(true)
    private boolean useDefaultCookingTime = true;

    @Updatable @DefaultBool(false)
    private boolean canSetOpenPrice = false;

    @Updatable @DefaultBool(false)
    private boolean canChangeAmountCookedDish = false;

    @XmlElement
    @Updatable
    private @Nullable  Set<AllergenGroup> allergenGroups;

    @Updatable @DefaultNull
    private @Nullable  Set<ProductTag> productTags;

    @XmlElement
    @Updatable @XmlIDREF
    private @Nullable ProductItemCategory itemCategory;

    @XmlElement
    @Updatable
    private @Nullable  ProductTransferType transferType;

    @Updatable @NotNull @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal percentageOfAlcohol = Decimal.ZERO;

    @DefaultBool(false)
    @Updatable
    private boolean isPercentageOfAlcoholApplicable = false;

    @Updatable @DefaultNull @Nullable
    private Set<ProductDisabledField> disabledFields;

    // Returned by the getDefaultColor and getDefaultFontColor overrides below in place of the
    // superclass defaults.
    private static final RGBColor DEFAULT_FONT_COLOR = new RGBColor(0x00, 0x00, 0x00);
    private static final RGBColor DEFAULT_COLOR = new RGBColor(0xAA, 0xAA, 0xAA);

    // Leaves type and mainUnit unset, so methods that read them (toStringOverride, getModifiers,
    // validate, getUnitWeight) need the fields filled in before they are called; getMainUnit
    // throws rather than return null.
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Product() {
        this.type = null;
    }

    // Takes an existing id and does not call save(), unlike the id-less constructor below; code
    // starts as an empty string and the main unit and type come straight from the arguments.
    public Product(Guid id, @org.jetbrains.annotations.NotNull ProductType type, String name,
            @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num) {
        super(id, name);
        this.type = type;
        this.mainUnit = mainUnit;
        this.num = num;
        this.code = "";
        this.isCalculateUnitWeight = true;
    }

    // Lets the superclass create the identity and then calls save() immediately, so the product is
    // stored as soon as it is built; all three factory methods below go through this constructor.
    public Product(@org.jetbrains.annotations.NotNull ProductType type, String name,
            @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num) {
        super(name);
        this.type = type;
        this.mainUnit = mainUnit;
        this.num = num;
        this.code = "";
        this.isCalculateUnitWeight = true;
        save();
    }

    // Creates a DISH that is included in menus by default, with the given default price and
    // cooking place; a price-list item can still override both the price and the inclusion for
    // each department.
    public static Product createDish(String name, @org.jetbrains.annotations.NotNull MeasureUnit mainUnit, String num, BigDecimal defaultSalesPrice, CookingPlaceType placeType) {
        Product p = new Product(ProductType.DISH, name, mainUnit, num);
        p.defaultSalePrice = defaultSalesPrice;
        p.placeType = placeType;
        p.defaultIncludedInMenu = true;
        return p;
    }

    // Prepared items start excluded from menus; a price-list item can still include them for a
    // department.
    public static Product createPrepared(String name, MeasureUnit mainUnit, String num) {
        Product p = new Product(ProductType.PREPARED, name, mainUnit, num);
        p.defaultIncludedInMenu = false;
        return p;
    }

    // Goods keep the field default for menu inclusion, which is false, and have no default price
    // beyond zero.
    public static Product createAccountable(String name, MeasureUnit mainUnit, String num) {
        return new Product(ProductType.GOODS, name, mainUnit, num);
    }

    // Adds to the set returned by the superclass the image id that SavedImageUtil extracts from
    // each product image; images that yield no id are skipped, and a null images list adds
    // nothing.
    @Override
    public Set<Guid> getImageIds() {
        Set<Guid> result = super.getImageIds();
        if(images != null) {
            images.forEach(productImage -> {
                Guid imageId = SavedImageUtil.extractImageId(productImage.getImage());
                if (imageId != null) {
                    result.add(imageId);
                }
            });
        }
        return result;
    }


    @Nullable
    public String getGtin() {
        return gtin;
    }

    public void setGtin(@Nullable String gtin) {
        this.gtin = gtin;
    }

    @Nullable
    public Long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(@Nullable Long expirationDate) {
        updating();
        this.expirationDate = expirationDate;
        update();
    }

    public int getInventoryPeriodDays() {
        return inventoryPeriodDays;
    }

    public void setInventoryPeriodDays(int inventoryPeriodDays) {
        updating();
        this.inventoryPeriodDays = inventoryPeriodDays;
        update();
    }

    // Delegates entirely to the product type, so changing the type through setType also changes
    // accountability.
    public boolean isAccountable() {
        return type.isAccountable();
    }

    @org.jetbrains.annotations.NotNull
    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(@org.jetbrains.annotations.NotNull List<Container> containers) {
        updating();
        this.containers = containers;
        update();
    }

    // A modifier schema, when present, supplies the scale and the product's own productScale is
    // ignored; getMainNutritionValue uses this to find the default size.
    @Nullable
    public ProductScale getProductScaleActive() {
        return getModifierSchema() == null ? productScale : getModifierSchema().getProductScale();
    }

    @Nullable
    public ProductScale getProductScale() {
        return productScale;
    }

    public void setProductScale(@Nullable ProductScale productScale) {
        this.productScale = productScale;
    }

    @Nullable
    public ProductSizeFactors getProductSizeFactors() {
        return productSizeFactors;
    }

    public void setProductSizeFactors(@Nullable ProductSizeFactors productSizeFactors) {
        this.productSizeFactors = productSizeFactors;
    }

    @Nullable
    public Set<Guid> getDisabledProductSizes() {
        return disabledProductSizes;
    }

    public void setDisabledProductSizes(@Nullable Set<Guid> disabledProductSizes) {
        this.disabledProductSizes = disabledProductSizes;
    }

    @Nullable
    public String getFullNameEnglish() {
        return fullNameEnglish;
    }

    public void setUseBalanceForSell(boolean useBalanceForSell) {
        updating();
        this.useBalanceForSell = useBalanceForSell;
        update();
    }

    public boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    public void setFullNameEnglish(@Nullable String fullNameEnglish) {
        updating();
        this.fullNameEnglish = fullNameEnglish;
        update();
    }

    /**
     * Возвращает список секций, где данное блюдо не используется
     *
     * @return секции в которых блюдо не показывается
     */
    @Nullable
    public Set<RestaurantSection> getExcludedSections() {
        // Returns a read-only view of the stored set, not a copy, so later changes made through
        // the set passed to setExcludedSections still show through; null is passed through
        // unchanged.
        return excludedSections == null ? null : Collections.unmodifiableSet(excludedSections);
    }

    /**
     * Задаёт список секций, где данное блюдо не используется
     *
     * @param excludedSections список секций
     */
    public void setExcludedSections(@Nullable Set<RestaurantSection> excludedSections) {
        updating();
        this.excludedSections = excludedSections;
        update();
    }

    /**
     * Цена на блюдо по умолчанию.
     *
     * @return sale price
     */
    public BigDecimal getDefaultSalePrice() {
        return defaultSalePrice;
    }

    public void setDefaultSalePrice(BigDecimal defaultSalePrice) {
        updating();
        this.defaultSalePrice = defaultSalePrice;
        update();
    }

    // Runs the lookup inside a transaction obtained from the EntityManager;
    // getSalePriceNotTransacted instead calls the plain variant directly, without opening a
    // transaction.
    @Nullable
    private PriceListItem getPriceListItemFor(@Nullable DepartmentEntity department) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> getPriceListItemForNotTransacted(department)
        );
    }

    // Only a Department can key a lookup: null or any other DepartmentEntity yields null, which
    // every caller treats as "no override" and answers from the product's own fields. The item is
    // chosen by this product, the department and the terminal session operation date, so the
    // answer can change from one operation date to the next.
    @Nullable
    private PriceListItem getPriceListItemForNotTransacted(@Nullable DepartmentEntity department) {
        if(department instanceof Department) {
            return PriceListTable.getInstance().getByDate(
                    new PriceListItemKey(this, department),
                    TerminalSessionImpl.getOpDate()
            );
        } else {
            return null;
        }
    }

    /**
     * Цена на блюдо из прайс листа в департаменте.
     * Если для департамента не настроена цена, то берется цена по умолчанию.
     *
     * @param department - департамент
     * @return цена на блюдо
     */
    public BigDecimal getSalePrice(@Nullable DepartmentEntity department) {
        // Opens a transaction for the price-list lookup; the logic itself is shared with
        // getSalePriceNotTransacted through getSalePriceImpl.
        return getSalePriceImpl(department, this::getPriceListItemFor);
    }

    public BigDecimal getSalePriceNotTransacted(DepartmentEntity department) {
        return getSalePriceImpl(department, this::getPriceListItemForNotTransacted);
    }

    // Starts from the default price and lets a price-list item replace it. Example: a default of
    // 100 with an item priced 120 gives 120, and no item gives 100. Never returns null.
    private BigDecimal getSalePriceImpl(
            @Nullable DepartmentEntity department,
            @org.jetbrains.annotations.NotNull Function<DepartmentEntity, PriceListItem> getPriceListItemFor
    ) {
        BigDecimal price = getDefaultSalePrice();

        // An item's price replaces the default even when that price is null, and the null check
        // below then turns it into zero rather than going back to the default.
        PriceListItem priceListItem = getPriceListItemFor.apply(department);
        if (priceListItem != null) {
            price = priceListItem.getPrice();
        }

        if (price == null) {
            price = BigDecimal.ZERO;
        }
        return price;
    }

    /**
     * Если получение налоговой категории из прайс-листа не лицензировано, то налоговая категория берется
     * из карточки продукта. Если лицензировано, то ищется в прайс-листе.
     */
    @Nullable
    public TaxCategory getTaxCategoryFromPriceListOrDefault(@Nullable DepartmentEntity department,
                                                            boolean isTaxCategoryFromPriceListLicensed) {
        // When licensed, the price-list switchable decides, with the product's own tax category as
        // the fallback passed to getOrElse; when not licensed, the price list is never consulted
        // and no transaction is opened.
        return isTaxCategoryFromPriceListLicensed ? getTaxCategorySwitchableFromPriceList(department).getOrElse(getTaxCategory()) :
                getTaxCategory();

    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategorySwitchableFromPriceList(@Nullable DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);

        // A missing item yields CachedSwitchable.disabled(null) instead of null, so the result can
        // always have getOrElse called on it.
        return priceListItem == null ? CachedSwitchable.disabled(null) : priceListItem.getTaxCategory();
    }

    // An explicit receiptsSum wins. Otherwise the department from
    // ReplicationDao.getRmsDepartment() is priced through getSalePrice, which opens its own
    // transaction and falls back to the default sale price. The DAO is fetched on every call, even
    // when receiptsSum is set.
    public BigDecimal getReceiptsSum() {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        return receiptsSum != null ? receiptsSum : getSalePrice(dao.getRmsDepartment());
    }

    public void setReceiptsSum(@Nullable BigDecimal receiptsSum) {
        updating();
        this.receiptsSum = receiptsSum;
        update();
    }

    /**
     * Возвращает место, куда надо печатать блюдо
     *
     * @return place type код
     */
    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return placeType;
    }

    /**
     * Задаёт доп. единицу измерения и коэффициент перевода.
     *
     * @param unit дополнительная единицы измерения
     * @param multiplier   коэффициент перевода количества из основной единицы
     *                     в дополнительную. Если 1 кг <m>= 1.5</m> фунта, то
     *                     requested multiplier это <m>1.5</m>
     */
    public void addUnit(@org.jetbrains.annotations.NotNull MeasureUnit unit,
            @org.jetbrains.annotations.NotNull BigDecimal multiplier) {
        updating();
        // Adding a unit that is already present replaces its multiplier. The main unit needs no
        // entry because getAmountInUnit returns amounts in the main unit unchanged.
        additionalUnits.put(unit, multiplier);
        update();
    }

    /**
     * Значение поля "Включено в меню по умолчанию".
     */
    public boolean isDefaultIncludedInMenu() {
        return defaultIncludedInMenu;
    }

    public void setDefaultIncludedInMenu(boolean defaultIncludedInMenu) {
        updating();
        this.defaultIncludedInMenu = defaultIncludedInMenu;
        update();
    }

    // A price-list item for the department decides inclusion when one exists; otherwise the
    // product-wide default flag answers.
    public boolean isIncludedInMenu(@Nullable DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);

        if (priceListItem != null) {
            return priceListItem.isIncluded();
        }

        return isDefaultIncludedInMenu();
    }

    /**
     * Получить доп. единицы измерения и их коэффициенты перехода
     *
     * @return неизменяемые отображение, составленное как единица измерения-коэффициент
     */
    public Map<MeasureUnit, BigDecimal> getAdditionalUnits() {
        // Read-only view over the live map, so units added later through addUnit appear in a view
        // obtained earlier.
        return Collections.unmodifiableMap(additionalUnits);
    }

    @Nullable
    public String getNameEnglish() {
        return nameEnglish;
    }

    public void setNameEnglish(@Nullable String nameEnglish) {
        this.nameEnglish = nameEnglish;
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    public void setFullName(@Nullable String fullName) {
        this.fullName = fullName;
    }

    @Nullable
    public String getDescriptionEnglish() {
        return descriptionEnglish;
    }

    public void setDescriptionEnglish(@Nullable String descriptionEnglish) {
        this.descriptionEnglish = descriptionEnglish;
    }

    @org.jetbrains.annotations.NotNull
    public MeasureUnit getMainUnit() {
        // Guards the case left by the no-argument constructor, so callers relying on the not-null
        // contract fail with the product id rather than a later NullPointerException.
        if (mainUnit == null) {
            throw new IllegalStateException("method Product.getMainUnit must not return null: " + getId());
        }
        return mainUnit;
    }

    /**
     * Возвращает количество продукта в заданной единице измерения
     *
     * @param amountInMain значение в главной единице измерения
     * @param unit         единица измерения
     * @return amount of product in <tt>unit</tt>. Если <tt>unit</tt> является
     *         главной единицей измерения, то <tt>amountInMain</tt> is returned
     * @throws RestoException если продукт не поддерживает единицу измерения <tt>unit</tt>
     */
    public BigDecimal getAmountInUnit(BigDecimal amountInMain, MeasureUnit unit) {
        // Compared by reference, so the shortcut applies only to the very same unit instance; any
        // other object is looked up in additionalUnits.
        if (unit == mainUnit) {
            return amountInMain;
        }

        // Example: a unit registered with multiplier 1000 turns 0.25 main units into 250. A unit
        // missing from the map throws RestoException instead of returning a default.
        BigDecimal multiplier = additionalUnits.get(unit);
        if (multiplier == null) {
            throw RestoException.format("Unit is not supported for product %s: %s", this, unit);
        }
        return amountInMain.multiply(multiplier);
    }

    @Override
    protected String toStringOverride() {
        // Reads type directly, so it needs the type to be set; the no-argument constructor leaves
        // it null.
        return getName() + " (" + type.name() + ")";
    }

    @SuppressWarnings("unused")
    public BigDecimal getEstimatedPurchasePrice() {
        return estimatedPurchasePrice;
    }

    @SuppressWarnings("unused")
    public void setEstimatedPurchasePrice(BigDecimal estimatedPurchasePrice) {
        updating();
        this.estimatedPurchasePrice = estimatedPurchasePrice;
        update();
    }

    @Nullable
    public CookingPlaceType getPlaceType() {
        return placeType;
    }

    public @org.jetbrains.annotations.NotNull ProductType getType() {
        return type;
    }

    /**
     * Задаёт главную единицу измерения.
     *
     * @param mainUnit главная измерительная единица
     */
    public void setMainUnit(@org.jetbrains.annotations.NotNull MeasureUnit mainUnit) {
        updating();
        this.mainUnit = mainUnit;
        update();
    }

    // Only fills a missing main unit; an existing one is never replaced, and when it is filled the
    // change goes through setMainUnit with its updating() and update() calls.
    @Deprecated
    public void setMainUnitIfNull(@org.jetbrains.annotations.NotNull MeasureUnit newMainUnit) {
        if (this.mainUnit == null) {
            setMainUnit(newMainUnit);
        }
    }

    public void setPlaceType(@Nullable CookingPlaceType placeType) {
        updating();
        this.placeType = placeType;
        update();
    }

    public void setType(@org.jetbrains.annotations.NotNull ProductType type) {
        updating();
        this.type = type;
        update();
    }

    /**
     * Возвращает вес единицы(штуки) продукта в килограммах (1 = кг., 0.2 = 200г.).
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitWeight() {
        // When the main unit reports isMainUnit(), the stored weight must equal 1 and anything
        // else throws; validate() checks the same rule but records it as an error instead.
        if (mainUnit.isMainUnit() && !DecimalUtils.areEqual(BigDecimal.ONE, this.unitWeight)) {
            throw Exceptions.illegalState("Unit weight must be '1' for product %s", this);
        }
        return unitWeight;
    }

    public void setUnitWeight(@org.jetbrains.annotations.NotNull BigDecimal unitWeight) {
        updating();
        this.unitWeight = unitWeight;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitCapacity() {
        return unitCapacity;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getUnitCapacityEffective() {
        // The system name is compared case-insensitively with the LT constant's name; a match
        // always gives 1 whatever unitCapacity holds, which is also why validate() only logs a
        // capacity other than 1 for such products.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(getMainUnit().getSystemName())){
            return BigDecimal.ONE;
        }
        return getUnitCapacity();
    }

    public void setUnitCapacity(@org.jetbrains.annotations.NotNull BigDecimal unitCapacity) {
        updating();
        this.unitCapacity = unitCapacity;
        update();
    }

    @Nullable
    public ProductTypeForCooking getProductTypeForCooking() {
        return productTypeForCooking;
    }

    public void setProductTypeForCooking(@Nullable ProductTypeForCooking productTypeForCooking) {
        updating();
        this.productTypeForCooking = productTypeForCooking;
        update();
    }

    @Nullable
    public CookingType getCookingType() {
        return cookingType;
    }

    public void setCookingType(@Nullable CookingType cookingType) {
        updating();
        this.cookingType = cookingType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<NutritionValue> getNutritionValues() {
        // Read-only view of the live list; validateNutritionValue and getMainNutritionValue read
        // the field directly.
        return Collections.unmodifiableList(nutritionValues);
    }

    public void setNutritionValues(@org.jetbrains.annotations.NotNull List<NutritionValue> nutritionValues) {
        updating();
        this.nutritionValues = nutritionValues;
        update();
    }

    // если общего значения нет, берется значение для размера продукта по умолчанию
    @org.jetbrains.annotations.NotNull
    public NutritionValue getMainNutritionValue() {
        // With no values at all, zero is returned without calling ProductHelper.
        if(nutritionValues.isEmpty()) {
            return NutritionValue.ZERO;
        }

        // First asks ProductHelper with both filter arguments null. Only if that finds nothing is
        // the default size of the active scale tried, and a missing scale, a missing default size
        // or a second miss all end in zero.
        NutritionValue nutritionValue = ProductHelper.tryFindNutritionValue(this, null, null);

        if(nutritionValue == null) {
            ProductSize defaultProductSize =
                    getProductScaleActive() == null ? null : getProductScaleActive().getDefaultProductSize();
            if(defaultProductSize != null) {
                nutritionValue = ProductHelper.tryFindNutritionValue(this, null, defaultProductSize);
            }
        }

        return nutritionValue == null ? NutritionValue.ZERO : nutritionValue;
    }

    public boolean isNutritionValueAutoCalculated() {
        return isNutritionValueAutoCalculated;
    }

    public void setNutritionValueAutoCalculated(boolean nutritionValueAutoCalculated) {
        updating();
        isNutritionValueAutoCalculated = nutritionValueAutoCalculated;
        update();
    }

    public List<ProductImage> getImages() {
        return images;
    }

    public void setImages(List<ProductImage> images) {
        this.images = images;
    }

    // The product's own flag is used only when no price-list item exists; when an item exists its
    // value is used, and if that value is null the result is false rather than the product flag.
    public boolean isDishOfDay(DepartmentEntity department) {
        Boolean dishOfDay = isDishOfDay;
        PriceListItem priceListItem = getPriceListItemFor(department);
        if(priceListItem != null) {
            dishOfDay = priceListItem.isDishOfDay();
        }
        if(dishOfDay == null) {
            dishOfDay = false;
        }
        return dishOfDay;
    }

    public boolean isDishOfDay() {
        return isDishOfDay;
    }

    public void setDishOfDay(boolean isDishOfDay) {
        updating();
        this.isDishOfDay = isDishOfDay;
        update();
    }

    public void setFlyerProgram(boolean isFlyerProgram) {
        updating();
        this.isFlyerProgram = isFlyerProgram;
        update();
    }

    // A price-list item for the department decides when present; otherwise the product-wide flag
    // answers.
    public boolean isFlyerProgram(DepartmentEntity department) {
        PriceListItem priceListItem = getPriceListItemFor(department);
        return priceListItem != null ? priceListItem.isFlyerProgram() : isFlyerProgram;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram;
    }

    public void setCanBuyFromCashdesk(boolean canBuyFromCashdesk) {
        updating();
        this.canBuyFromCashdesk = canBuyFromCashdesk;
        update();
    }

    public boolean isCanBuyFromCashdesk() {
        return canBuyFromCashdesk;
    }

    public void setInvoiceSupplier(@Nullable User supplier) {
        updating();
        this.invoiceSupplier = supplier;
        update();
    }

    public User getInvoiceSupplier() {
        return invoiceSupplier;
    }

    public boolean isPrechequePrintable() {
        return prechequePrintable;
    }

    public void setPrechequePrintable(boolean prechequePrintable) {
        this.prechequePrintable = prechequePrintable;
    }

    public boolean isChequePrintable() {
        return chequePrintable;
    }

    public void setChequePrintable(boolean chequePrintable) {
        this.chequePrintable = chequePrintable;
    }

    @Override
    protected RGBColor getDefaultColor() {
        return DEFAULT_COLOR;
    }

    @Override
    protected RGBColor getDefaultFontColor() {
        return DEFAULT_FONT_COLOR;
    }

    @Override
    public List<ChoiceBinding> getModifiers() {
        // MODIFIER products never expose modifiers and get a fresh empty list. DISH products
        // filter the superclass's full binding list as described below. Every other type gets the
        // superclass result unchanged.
        if (getType() == ProductType.MODIFIER) {
            return new ArrayList<>();
        } else if (getType() == ProductType.DISH) {
            ArrayList<ChoiceBinding> modifiers = new ArrayList<>();
            // Walks getAllModifiers rather than the superclass getModifiers. For a single binding
            // the modifier is cast to Product, so it must be one or a ClassCastException follows.
            for(ChoiceBinding binding: super.getAllModifiers()) {
                // у блюда оставляем групповые привязки и одиночные привязки к блюдам или модификаторам
                if ((binding.isSingleModifier() && canBeModifier((Product)binding.getModifier()))
                        || binding.isGroupModifier()) {
                    modifiers.add(binding);
                }

            }

            return modifiers;
        } else {
            return super.getModifiers();
        }
    }

    // Searches every binding, including those that getModifiers hides for dishes, and compares
    // modifiers by reference, so an equal but distinct instance is not found.
    public boolean containsModifier(Product modifier) {
        List<ChoiceBinding> allModifiers = getAllModifiers();
        if (allModifiers.isEmpty()) {
            return false;
        }

        for (ChoiceBinding item : allModifiers) {
            if (item.getModifier() == modifier) {
                return true;
            }
        }

        return false;
    }

    // Used only by the dish filter in getModifiers: a single binding survives only when its target
    // is a DISH or a MODIFIER.
    private static boolean canBeModifier(@org.jetbrains.annotations.NotNull Product product) {
        return product.getType() == ProductType.DISH || product.getType() == ProductType.MODIFIER;
    }

    @Nullable
    public ChoiceBinding findModifier(@org.jetbrains.annotations.NotNull ProductTreeEntity entity) {
        // A modifier schema's bindings replace the product's own when present; otherwise
        // getModifiers applies, so for a dish a single binding to a product of any other type is
        // never found. Matching uses equals and the first hit is returned.
        List<ChoiceBinding> choiceBindings = getModifierSchema() != null ? getModifierSchema().getModifiers() : getModifiers();
        for(ChoiceBinding binding: choiceBindings) {
            if(entity.equals(binding.getModifier())) return binding;
        }
        return null;
    }

    public boolean isTimePayProduct() {
        return isTimePayProduct;
    }

    public void setTimePayProduct(boolean timePayProduct) {
        isTimePayProduct = timePayProduct;
    }

    @Nullable
    public Map<String, BarcodeContainer> getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(@Nullable Map<String, BarcodeContainer> barcodes) {
        this.barcodes = barcodes;
    }

    public boolean isCookWithMainDish() {
        return cookWithMainDish;
    }

    public void setCookWithMainDish(boolean cookWithMainDish) {
        this.cookWithMainDish = cookWithMainDish;
    }


    public RateSchedule getRateSchedule() {
        return rateSchedule;
    }

    public void setRateSchedule(RateSchedule rateSchedule) {
        updating();
        this.rateSchedule = rateSchedule;
        update();
    }

    public boolean isPrintOnAdd() {
        return printOnAdd;
    }

    public void setPrintOnAdd(boolean printOnAdd) {
        this.printOnAdd = printOnAdd;
    }

    public boolean isAmountIndependentOfParentAmount() {
        return amountIndependentOfParentAmount;
    }

    public void setAmountIndependentOfParentAmount(boolean amountIndependentOfParentAmount) {
        this.amountIndependentOfParentAmount = amountIndependentOfParentAmount;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        super.validate(validationInfo);

        // A product that is not cooked with its main dish needs its own place to cook; OUTER
        // products are exempt from this rule.
        if (getType() != ProductType.OUTER && !isCookWithMainDish() && getPlaceType() == null) {
            validationInfo.error("placeType must be specified when cookWithMainDish is false.", null);
        }

        // The same rule getUnitWeight enforces by throwing; here it becomes a collected error so
        // that validation can report everything at once.
        if (mainUnit.isMainUnit() && !DecimalUtils.areEqual(BigDecimal.ONE, unitWeight)) {
            validationInfo.error("Unit weight must be 1: " + unitWeight, null);
        }

        // A liter main unit with a capacity other than 1 is not an error here: it is only logged,
        // and getUnitCapacityEffective reports 1 regardless.
        if (SystemMeasureUnit.LT.name().equalsIgnoreCase(mainUnit.getSystemName()) && !DecimalUtils.areEqual(BigDecimal.ONE, unitCapacity) && LOG.isDebugEnabled()) {
            LOG.debug("Unit capacity must be 1.000 for measureUnit=lt: " + unitCapacity);
        }

        // StringUtils.hasText rejects null, empty and whitespace-only names, since it needs at
        // least one non-whitespace character.
        if(!StringUtils.hasText(getName())) {
            validationInfo.error("product name should not be null or empty");
        }

        validateNutritionValue(validationInfo);
    }

    // Runs three independent checks and adds at most a few errors per check: restrictions for
    // products that cannot have assembly charts, no negative amounts, and no more than one value
    // per department and size.
    private void validateNutritionValue(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        // продукт без техкарт может иметь только одно значение пищевой ценности без версий
        if (!mayHaveAssemblyCharts()) {

            if (isNutritionValueAutoCalculated) {
                validationInfo.error("NutritionValue can't be auto calculated for product without assembly chart: " +
                        "type=" + getType() + ", isNutritionValueAutoCalculated=" + isNutritionValueAutoCalculated);
            }

            if (nutritionValues.size() > 1) {
                validationInfo.error("Product without assembly chart must have single NutritionValue" +
                        "type=" + getType() + ", nutritionValues=" + nutritionValues);
            }

            nutritionValues.forEach(nutritionValue -> {
                if (nutritionValue.getDepartments() != null || nutritionValue.getProductSize() != null) {
                    validationInfo.error("Product without assembly chart must not have NutritionValue with versions" +
                            "type=" + getType() + ", NutritionValue=" + nutritionValue);
                }
            });
        }

        // Negative amounts from all values are joined into one error rather than one error per
        // value. Example: energy -5 in one value and a component at -1 in another produce a single
        // message made of two parts.
        List<String> valueLessThanZeroMessages = new ArrayList<>();
        for (NutritionValue nutritionValue : nutritionValues) {
            if (nutritionValue.getEnergyAmount().compareTo(BigDecimal.ZERO) < 0) {
                valueLessThanZeroMessages.add("Energy amount is less than 0, value=" + nutritionValue);
            }

            for(Map.Entry<NutritionComponent, BigDecimal> entry: nutritionValue.getNutritionComponents().entrySet()) {
                if (entry.getValue().compareTo(BigDecimal.ZERO) < 0) {
                    valueLessThanZeroMessages.add( entry.getKey() + " amount is less than 0, value=" + nutritionValue);
                }
            }
        }
        if (!valueLessThanZeroMessages.isEmpty()) {
            validationInfo.error(String.join(", ", valueLessThanZeroMessages));
        }

        List<String> departmentUsageMessages = new ArrayList<>();
        // Sizes are wrapped in Optional because Collectors.groupingBy rejects null keys; values
        // without a size form the Optional.empty() group.
        Map<Optional<ProductSize>, List<NutritionValue>> mapBySize = nutritionValues.stream()
                .collect(Collectors.groupingBy(nutritionValue -> Optional.ofNullable(nutritionValue.getProductSize())));

        mapBySize.forEach((productSize, values) -> {
            // HashMap accepts the null key, which here stands for values with no department list.
            // Such values count against each other but not against values for specific
            // departments. Example: two values for size S that both list department D give D a
            // count of 2 and one message, while one general value and one D-specific value for S
            // pass.
            HashMap<DepartmentEntity, Integer> departmentUsageCount = new HashMap<>();
            for (NutritionValue nutritionValue : values) {
                if (nutritionValue.getDepartments() == null) {
                    departmentUsageCount.merge(null, 1, Integer::sum);
                } else {
                    nutritionValue.getDepartments().forEach(department ->
                            departmentUsageCount.merge(department, 1, Integer::sum));
                }
            }

            // Each department counted more than once adds its own message, and all messages are
            // joined into a single error after every size group is processed.
            for (Map.Entry<DepartmentEntity, Integer> departmentEntry : departmentUsageCount.entrySet()) {
                if (departmentEntry.getValue() > 1) {  // department is used more than once for this size
                    departmentUsageMessages
                            .add("department=" + departmentEntry.getKey() + ", productSize=" + productSize.orElse(null));
                }
            }
        });

        if (!departmentUsageMessages.isEmpty()) {
            validationInfo.error("Duplicate nutrition values for " + String.join("; ", departmentUsageMessages));
        }
    }

    // The first container with a given num owns it; each later one with the same num is reported
    // against the first one's name. Example: nums 1, 2, 1 yield one error naming the first and
    // third containers. An empty num is reported but never registered, so two empty nums give two
    // empty-num errors and no duplicate error. Deleted containers are checked as well.
    public void validateContainerNums(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        final Map<String, Container> containerMap = Maps.newHashMap();
        for (Container container : containers) {
            if (container.getNum().isEmpty()) {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerWithEmptyNum,
                        container.getName(), container.getNum()));

            } else if (containerMap.containsKey(container.getNum())) {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.ContainerWithSuchNumExists,
                        containerMap.get(container.getNum()).getName(), container.getName(), container.getNum()));
            } else {
                containerMap.put(container.getNum(), container);
            }
        }
    }

    public boolean isCalculateUnitWeight() {
        return isCalculateUnitWeight;
    }

    public void setCalculateUnitWeight(boolean calculateUnitWeight) {
        this.isCalculateUnitWeight = calculateUnitWeight;
    }

    @Nullable
    public Long getCookingTimeNormal() {
        return cookingTimeNormal;
    }

    public void setCookingTimeNormal(@Nullable Long cookingTimeNormal) {
        this.cookingTimeNormal = cookingTimeNormal;
    }

    @Nullable
    public Long getCookingTimePeak() {
        return cookingTimePeak;
    }

    public void setCookingTimePeak(@Nullable Long cookingTimePeak) {
        this.cookingTimePeak = cookingTimePeak;
    }

    public boolean isUseDefaultCookingTime() {
        return useDefaultCookingTime;
    }

    public void setUseDefaultCookingTime(boolean useDefaultCookingTime) {
        this.useDefaultCookingTime = useDefaultCookingTime;
    }

    public boolean isCanSetOpenPrice() {
        return canSetOpenPrice;
    }

    public void setCanSetOpenPrice(boolean canSetOpenPrice) {
        this.canSetOpenPrice = canSetOpenPrice;
    }

    @org.jetbrains.annotations.NotNull
    public List<Container> getContainersByNameSorted(@org.jetbrains.annotations.NotNull String containerName) {
        // Num is compared as a string, so "10" sorts before "2"; containers with equal nums are
        // then ordered by id, which keeps the order fixed from one call to the next.
        final List<Container> containersByName = containers.stream().filter(
                c -> !c.isDeleted() && containerName.equals(c.getName())

        ).sorted(
                Comparator.comparing(Container::getNum).thenComparing((Function<Container, Guid>) Entity::getId)
        ).collect(Collectors.toList());

        return containersByName;
    }

    // Delegates to the type; validateNutritionValue relies on this answer to decide whether
    // nutrition values may have versions or be auto-calculated.
    public boolean mayHaveAssemblyCharts() {
        return type.mayHaveAssemblyCharts();
    }

    public boolean isOuter() {
        return type == ProductType.OUTER;
    }

    @Nullable
    public Container getContainerById(@org.jetbrains.annotations.NotNull Guid containerId) {
        // Linear scan in list order that also returns deleted containers; null is returned when
        // nothing matches.
        for (Container container : containers) {
            if (containerId.equals(container.getId())) {
                return container;
            }
        }
        return null;
    }

    @Nullable
    public Container getContainerByOriginalId(@org.jetbrains.annotations.NotNull Guid containerId) {
        // A container matches either by its franchise original id or by its own id, and the first
        // match in list order wins, so an own-id match earlier in the list beats an original-id
        // match further down.
        Optional<Container> containerOptional = containers
                .stream()
                .filter(c -> containerId.equals(c.getFranchiseOriginalId()) || containerId.equals(c.getId()))
                .findFirst();
        return containerOptional.isPresent() ? containerOptional.get() : null;
    }

    @Nullable
    public Container getContainerByNum(@org.jetbrains.annotations.NotNull String containerNum) {
        // Returns the first container with that num, deleted or not; uniqueness of nums is checked
        // only by validateContainerNums.
        for (Container container : containers) {
            if (Objects.equals(container.getNum(), containerNum)) {
                return container;
            }
        }
        return null;
    }

    // Appends without checking the num or id against existing containers; nextContainerNum can
    // supply a free num beforehand.
    public void addContainer(Container container) {
        updating();
        containers.add(container);
        update();
    }

    // Null containers are skipped, and only nums matching DecimalUtils.PATTERN_NUMBER count.
    // Example: if the matching nums parse to 2 and 5, the result is 6; if none match, max() is
    // empty and the result is 0 + 1 = 1.
    public int nextContainerNum() {
        return getContainers().stream()
                .filter(Objects::nonNull)
                .map(Container::getNum)
                .filter(num -> DecimalUtils.PATTERN_NUMBER.matcher(num).matches())
                .mapToInt(Integer::valueOf).max().orElse(0) + 1;
    }

    // The stored flag counts only for SERVICE products; for every other type the answer is false
    // whatever the flag holds, while isNotInStoreMovement returns the raw flag.
    public boolean checkIsNotInStoreMovement() {
        return type == ProductType.SERVICE && isNotInStoreMovement();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getColdLossPercent() {
        return coldLossPercent;
    }

    public void setColdLossPercent(@org.jetbrains.annotations.NotNull Decimal coldLossPercent) {
        updating();
        this.coldLossPercent = coldLossPercent;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getHotLossPercent() {
        return hotLossPercent;
    }

    public String getNameKitchen() {
        return nameKitchen;
    }

    public void setNameKitchen(String nameKitchen) {
        this.nameKitchen = nameKitchen;
    }

    public void setHotLossPercent(@org.jetbrains.annotations.NotNull Decimal hotLossPercent) {
        updating();
        this.hotLossPercent = hotLossPercent;
        update();
    }

    @Nullable
    public Guid getDefaultContainerId() {
        return defaultContainerId;
    }

    public void setDefaultContainerId(@Nullable Guid defaultContainerId) {
        updating();
        this.defaultContainerId = defaultContainerId;
        update();
    }

    @Nullable
    public Set<AllergenGroup> getAllergenGroups() {
        return allergenGroups;
    }

    public void setAllergenGroups(@Nullable Set<AllergenGroup> allergenGroups) {
        updating();
        this.allergenGroups = allergenGroups;
        update();
    }

    @Nullable
    public Set<ProductTag> getProductTags() {
        return productTags;
    }

    public void setProductTags(@Nullable Set<ProductTag> productTags) {
        updating();
        this.productTags = productTags;
        update();
    }

    @Nullable
    public ProductItemCategory getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(@Nullable ProductItemCategory itemCategory) {
        updating();
        this.itemCategory = itemCategory;
        update();
    }

    @Nullable
    public ProductTransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(@Nullable ProductTransferType transferType) {
        updating();
        this.transferType = transferType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getPercentageOfAlcohol() {
        return percentageOfAlcohol;
    }

    public void setPercentageOfAlcohol(@org.jetbrains.annotations.NotNull Decimal percentageOfAlcohol) {
        updating();
        this.percentageOfAlcohol = percentageOfAlcohol;
        update();
    }

    public boolean getIsPercentageOfAlcoholApplicable(){
        return isPercentageOfAlcoholApplicable;
    }

    public void setIsPercentageOfAlcoholApplicable(boolean isPercentageOfAlcoholApplicable) {
        updating();
        this.isPercentageOfAlcoholApplicable = isPercentageOfAlcoholApplicable;
        update();
    }

    public Set<ProductDisabledField> getDisabledFields() {
        return disabledFields;
    }

    public void setDisabledFields(Set<ProductDisabledField> disabledFields) {
        this.disabledFields = disabledFields;
    }

    public Date getAssemblyChartModified(){
        return assemblyChartModified;
    }

    public void setAssemblyChartModified(@Nullable Date assemblyChartModified) {
        updating();
        this.assemblyChartModified = assemblyChartModified;
        update();
    }

    public boolean isNotInStoreMovement() {
        return isNotInStoreMovement;
    }

    public void setNotInStoreMovement(boolean notInStoreMovement) {
        this.isNotInStoreMovement = notInStoreMovement;
    }

    @Override
    public boolean isProduct() {
        return true;
    }
}
