/*
 * Holds the persisted settings of one restaurant group and exposes them to the rest of the server.
 * The settings cover its department, cash register, terminals and printers, its restaurant
 * sections and their tables and stores, how cooking is routed and overridden per product, which
 * points of sale take which dishes, taxation, and which payment and order types are excluded. Most
 * mutators wrap a change in the inherited updating() and update() calls. Some setters and all
 * fiscal-map mutators assign directly without that bracket. Both constructors persist the group
 * immediately with save().
 */
package resto.config;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityList;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.PrinterDevice;
import resto.devices.Terminal;
import resto.front.payment.PaymentType;
import resto.front.print.PrinterChain;
import resto.front.setup.PreliminaryCookedProductsSettings;
import resto.localization.LocalizedMessages;

/**
 * Группа ресторанов.
 */
@RootCachedEntity(
        loader = PersistedEntityLoader.class
)
@ObsoleteFields({"pointOfSaleId"})
public class Group extends LocalizableNamePersistedEntity implements DepartmentableEntity {

    // Nullable link read and written through the DepartmentableEntity contract; its setter assigns
    // without the updating()/update() bracket.
    @Updatable
    @DefaultNull
    private DepartmentEntity department;

    /** Касса группы */
    @Updatable
    private CashRegister cashRegister;

    // May be null, as getMainTerminal declares; no setter here falls back to a standby terminal.
    @Updatable
    @DefaultNull
    private Terminal mainTerminal;

    // Final list that getStandbyTerminals hands out directly, so callers change the standby set by
    // mutating this list in place.
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final List<Terminal> standbyTerminals = new ArrayList<Terminal>();

    // Set by both constructors, but @DefaultNull allows null after loading; isFastFoodMode then
    // returns false.
    @Updatable
    @DefaultNull
    private GroupServiceMode serviceMode;

    // Always written through setDefaultPrinter, which stores PrinterChain.getMainPrinter of the
    // argument rather than the argument itself.
    @Updatable
    @IgnoreParseError
    private IPrinterDevice defaultPrinter;

    // Set semantics mean adding the same section twice keeps one entry; getTables and
    // getUsedStores both iterate this set, so their order follows hash order.
    @OldName("restorauntSections")
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final Set<RestaurantSection> restaurantSections = new HashSet<RestaurantSection>();

    /**
     * Спрашивать ли кассира при оплате на несколько касс
     */
    @Updatable
    @DefaultBool(false)
    private final boolean askCashierForMultiCashRegisterPayment = false;

    /**
     * Мапа по умолчанию - куда отправлять приготовление исходя из типа места приготовления
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, CookingPlaceTypeSettings> defaultCookingPlaceMap = Maps.newHashMap();

    /**
     * Переопределение мест приготовления для товаров конкретной группы
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride = Maps.newHashMap();

    /**
     * Разрешенное переопределение касс для блюд
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private FiscalGroupOverrideType allowOverrideFiscalGroup = FiscalGroupOverrideType.UNSPECIFIED;

    /**
     * Переопределение касс для блюд
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, List<PointOfSale>> fiscalGroupOverride = Maps.newHashMap();

    /**
     * Переопределение касс для блюд по типу заказа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, List<PointOfSale>> fiscalGroupOverrideByOrderType = Maps.newHashMap();

    /**
     * Переопределение систем налогообложения
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystemsSettings taxationSystemsSettings = new TaxationSystemsSettings();

    /**
     * Секции по местам приготовления
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CookingPlaceType, Integer> fiscalSectionMap = new HashMap<CookingPlaceType, Integer>();

    /** Обслуживание столиков (стол по умолчанию) */
    @OldName("defaultFastFoodTable")
    @Updatable
    private Table defaultTable;

    /**
     * Обслуживание столиков (не показывать напечатанной удаленные продукты)
     */
    @Updatable
    @DefaultBool(false)
    private boolean hidePrintedDeletedProducts = false;

    // GroupsListener bumps this payment type's revision whenever the group is created or updated.
    @Updatable
    @DefaultNull
    private PaymentType defaultPaymentType;

    /**
     * Точки продаж группы; может быть null, создается при первом добавлении
     */
    @DefaultNull
    private Set<PointOfSale> pointsOfSale = Sets.newHashSet();

    // Kept as a string; the initializer and @DefaultString give the same default, so new and
    // loaded groups agree.
    @Updatable
    @DefaultString("0")
    private String locationId = "0";

    /** Исключенные виды оплаты */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Set<PaymentType> excludedPaymentTypes = Sets.newHashSet();

    /** Исключенные типы заказа */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Set<OrderType> excludedOrderTypes = Sets.newHashSet();

    @Updatable
    @DefaultNull
    private TableServiceSettings tableServiceSettings = new TableServiceSettings();

    /**
     * Сервисная печать при выходе из заказа.
     */
    @Updatable
    @DefaultBool(false)
    private boolean servicePrintOnOrderExit = false;

    @Updatable
    @DefaultBool(false)
    private boolean printArticleOnCheque = false;

    @Updatable
    @DefaultBool(false)
    private boolean useTerminalMenu = false;

    // May stay null; a group can instead point at a master group via
    // preliminaryCookedProductsMasterGroup.
    @Updatable
    @DefaultNull
    private PreliminaryCookedProductsSettings preliminaryCookedProductsSettings;

    //Мастер-группа, если используются предготовки другой группы
    @Updatable
    @DefaultNull
    private Group preliminaryCookedProductsMasterGroup;

    /** Режим поиска покупателей */
    @Updatable
    @DefaultNull
    private CustomerSearchMode searchMode = CustomerSearchMode.ALL;

    @Updatable
    @DefaultBool(false)
    private boolean isTabMode = false;

    // Leaves serviceMode null and, unlike the public constructors, does not call save().
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Group() {
    }

    // Service mode is assigned before save() so the first persisted state already carries it.
    public Group(final Guid id, final GroupServiceMode serviceMode) {
        super(id, "");
        this.serviceMode = serviceMode;
        save();
    }

    // Same order as the other constructor: name from a localized message, service mode, then
    // save().
    public Group(final Guid id, final LocalizedMessages resourceId, final GroupServiceMode serviceMode) {
        super(id, resourceId);
        this.serviceMode = serviceMode;
        save();
    }

    @Nullable
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable final DepartmentEntity department) {
        this.department = department;
    }

    public CashRegister getCashRegister() {
        return cashRegister;
    }

    /**
     * @return список всех зарегистрированных в сервере касс
     */
    public List<CashRegister> getAvailableCashRegisters() {
        // Queries the EntityManager through the service locator for every CashRegister, so the
        // result does not depend on this group's state.
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(CashRegister.class);
    }

    public EntityList<Table> getTables() {
        // Concatenates each section's tables into a fresh list; with no sections the result is
        // empty, never null.
        EntityList<Table> tableList = new EntityList<Table>();
        for (RestaurantSection rs : restaurantSections) {
            tableList.addAll(rs.getTables());
        }
        return tableList;
    }

    /**
     * @return список всех зарегистрированных в сервере принтеров
     */
    public List<PrinterDevice> getAvailablePrinters() {
        // Like getAvailableCashRegisters, reads all PrinterDevice entities regardless of group.
        return RestoServiceLocator.get(EntityManager.class).getAllCopy(PrinterDevice.class);
    }

    @Override
    protected String toStringOverride() {
        // With no cash register the second slot prints as null, giving e.g. "{...,
        // cashRegister={null}}".
        return String.format(
                "{%s, cashRegister={%s}}",
                super.toStringOverride(),
                cashRegister == null ? null : cashRegister.defaultToString()
        );
    }

    public Set<Store> getUsedStores() {
        // Sections sharing one default store contribute one entry; a section whose default store
        // is null adds a null element, which HashSet accepts.
        Set<Store> res = new HashSet<Store>();
        for (RestaurantSection rs : restaurantSections) {
            res.add(rs.getDefaultStore());
        }
        return res;
    }

    public void addRestorauntSection(final RestaurantSection section) {
        // The section joins the set and gets its back-reference to this group inside one
        // updating()/update() bracket, so both sides change together.
        updating();
        restaurantSections.add(section);
        section.setGroup(this);
        update();
    }

    public Collection<RestaurantSection> getRestaurantSections() {
        // Read-only view backed by the live set, so it reflects later additions.
        return Collections.unmodifiableCollection(restaurantSections);
    }

    @Deprecated
    public void setRestaurantSections(final Collection<RestaurantSection> restaurantSections) {
        // Unlike addRestorauntSection, does not call setGroup on the new sections. The argument
        // must not be this group's own view, because clear() would empty it before addAll runs.
        updating();
        this.restaurantSections.clear();
        this.restaurantSections.addAll(restaurantSections);
        update();
    }

    public boolean getHidePrintedDeletedProducts() {
        return hidePrintedDeletedProducts;
    }

    // Assigns without the updating()/update() bracket.
    public void setHidePrintedDeletedProducts(boolean hidePrintedDeletedProducts) {
        this.hidePrintedDeletedProducts = hidePrintedDeletedProducts;
    }

    public void setCashRegister(final CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    public void setDefaultPrinter(final IPrinterDevice defaultPrinter) {
        updating();
        // The stored printer is the chain's main printer, so a later getDefaultPrinter may differ
        // from what was passed in.
        this.defaultPrinter = PrinterChain.getMainPrinter(defaultPrinter);
        update();
    }

    public IPrinterDevice getDefaultPrinter() {
        return defaultPrinter;
    }

    /**
     * Получить мапу по умолчанию - куда отправлять приготовление исходя из типа места приготовления
     *
     * @return мапа
     */
    @org.jetbrains.annotations.NotNull
    public Map<CookingPlaceType, CookingPlaceTypeSettings> getDefaultCookingPlaceMap() {
        // Returns the live map; writing to it directly skips the updating()/update() bracket that
        // addDefaultCookingPlace applies.
        return defaultCookingPlaceMap;
    }

    public void addDefaultCookingPlace(
            final CookingPlaceType placeType,
            final CookingPlaceTypeSettings cookingPlaceTypeSettings) {
        updating();
        // put replaces any settings already mapped to that place type.
        this.defaultCookingPlaceMap.put(placeType, cookingPlaceTypeSettings);
        update();
    }

    public void removeDefaultCookingPlace(final CookingPlaceType cookingPlaceType) {
        updating();
        // Removing an absent type still runs the full updating()/update() bracket.
        this.defaultCookingPlaceMap.remove(cookingPlaceType);
        update();
    }

    /**
     * Получить переопределение конкретных блюд из настроек места приготовления данной группы
     *
     * @return мапа
     */
    @org.jetbrains.annotations.NotNull
    public Map<Product, CookingPlaceTypeSettings> getCookingPlaceOverride() {
        return cookingPlaceOverride;
    }

    // Stores the caller's map by reference, so the caller's later edits change this group's
    // overrides.
    public void setCookingPlaceOverride(Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride) {
        updating();
        this.cookingPlaceOverride = cookingPlaceOverride;
        update();
    }

    // pointsOfSale may be null after loading because of @DefaultNull; mutators call this first to
    // avoid a NullPointerException.
    private void initPointsOfSale() {
        if (pointsOfSale == null) {
            pointsOfSale = Sets.newHashSet();
        }
    }

    @org.jetbrains.annotations.NotNull
    public Set<PointOfSale> getPointsOfSale() {
        // When the field is null, returns an empty read-only set without creating the field's own
        // set.
        return Collections.unmodifiableSet(pointsOfSale == null ? Sets.<PointOfSale>newHashSet() : pointsOfSale);
    }

    public void addPointOfSale(final PointOfSale pointOfSale) {
        updating();
        // Must run before add, since the set may be null on a freshly loaded group.
        initPointsOfSale();
        this.pointsOfSale.add(pointOfSale);
        update();
    }

    @Deprecated
    public void setPointsOfSale(final Collection<PointOfSale> pointsOfSale) {
        updating();
        // Initialization comes before clear(), which would otherwise fail on a null set.
        initPointsOfSale();
        this.pointsOfSale.clear();
        this.pointsOfSale.addAll(pointsOfSale);
        update();
    }

    /**
     * Вернет true, если сервис группы предполагает фаст-фуд.
     */
    public boolean isFastFoodMode() {
        // A null service mode compares unequal, so the answer is false.
        return getServiceMode() == GroupServiceMode.FAST_FOOD;
    }

    public GroupServiceMode getServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(GroupServiceMode serviceMode) {
        // Assigns without the updating()/update() bracket, unlike setCashRegister.
        this.serviceMode = serviceMode;
    }

    public boolean hasCashRegister() {
        // Only null counts as absent; no other state of the register is checked.
        return cashRegister != null;
    }

    public Table getDefaultTable() {
        return defaultTable;
    }

    public void setDefaultTable(Table defaultTable) {
        updating();
        this.defaultTable = defaultTable;
        update();
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public PaymentType getDefaultPaymentType() {
        return defaultPaymentType;
    }

    public void setDefaultPaymentType(PaymentType defaultPaymentType) {
        this.defaultPaymentType = defaultPaymentType;
    }

    /**
     * Разрешенное переопределение касс для блюд
     *
     * @return разрешенное переопределение касс для блюд
     */
    public FiscalGroupOverrideType getAllowOverrideFiscalGroup() {
        return allowOverrideFiscalGroup;
    }

    public void setAllowOverrideFiscalGroup(FiscalGroupOverrideType allowOverrideFiscalGroup) {
        this.allowOverrideFiscalGroup = allowOverrideFiscalGroup;
    }

    /**
     * Переопределение касс для блюд
     *
     * @return переопределение касс для блюд
     */
    public ImmutableMap<CookingPlaceType, List<PointOfSale>> getFiscalGroupOverride() {
        // Immutable snapshot of the keys, but each value is the same mutable list held here.
        // ImmutableMap.copyOf throws NullPointerException if any key or value is null.
        return ImmutableMap.copyOf(fiscalGroupOverride);
    }

    public PointOfSale addFiscalGroupOverride(CookingPlaceType cookingPlaceType, PointOfSale pointOfSale) {
        // Creates the list on first use: two calls for the same place type with points A and B
        // leave one list [A, B]. Returns the argument and does not call updating()/update().
        List<PointOfSale> points = fiscalGroupOverride.get(cookingPlaceType);
        if (points == null) {
            points = new ArrayList<PointOfSale>();
            fiscalGroupOverride.put(cookingPlaceType, points);
        }
        points.add(pointOfSale);
        return pointOfSale;
    }

    public void addFiscalGroupOverrides(Map<CookingPlaceType, List<PointOfSale>> newFiscalGroupOverride) {
        // putAll replaces whole lists rather than merging: type X mapped to [A], then given X
        // mapped to [B], ends as [B].
        this.fiscalGroupOverride.putAll(newFiscalGroupOverride);
    }

    public void clearFiscalGroupOverride() {
        // Empties the map directly, with no updating()/update() bracket.
        this.fiscalGroupOverride.clear();
    }

    /**
     * Переопределение касс для блюд по типу заказа
     *
     * @return переопределение касс для блюд по типу заказа
     */
    public ImmutableMap<OrderType, List<PointOfSale>> getFiscalGroupOverrideByOrderType() {
        // Same snapshot rules as getFiscalGroupOverride: the lists are shared and null keys or
        // values make copyOf throw.
        return ImmutableMap.copyOf(fiscalGroupOverrideByOrderType);
    }

    public void addFiscalGroupOverridesByOrderType(Map<OrderType, List<PointOfSale>> newFiscalGroupOverrideByOrderType) {
        // Replaces the list for every order type present in the argument and leaves other order
        // types untouched.
        this.fiscalGroupOverrideByOrderType.putAll(newFiscalGroupOverrideByOrderType);
    }

    public void clearFiscalGroupOverrideByOrderType() {
        this.fiscalGroupOverrideByOrderType.clear();
    }

    /**
     * Получить секции по местам приготовления
     *
     * @return мапа
     */
    @org.jetbrains.annotations.NotNull
    public Map<CookingPlaceType, Integer> getFiscalSectionMap() {
        // Declared as Map but immutable, so put on the result throws
        // UnsupportedOperationException; use addFiscalSectionMap instead.
        return ImmutableMap.copyOf(fiscalSectionMap);
    }

    public void addFiscalSectionMap(Map<CookingPlaceType, Integer> newFiscalSectionMap) {
        // Existing section numbers for the given place types are overwritten.
        this.fiscalSectionMap.putAll(newFiscalSectionMap);
    }

    public void clearFiscalSectionMap() {
        this.fiscalSectionMap.clear();
    }

    @Nullable
    public TaxationSystemsSettings getTaxationSystemsSettings() {
        // Returns whatever setTaxationSystemsSettings last stored, including null.
        return this.taxationSystemsSettings;
    }

    public void setTaxationSystemsSettings(@Nullable TaxationSystemsSettings settings) {
        this.taxationSystemsSettings = settings;
    }

    /**
     * Исключенные виды оплаты
     *
     * @return исключенные виды оплаты
     */
    public Set<PaymentType> getExcludedPaymentTypes() {
        // Live set; GroupsListener iterates it after create and update to bump each payment type's
        // revision.
        return excludedPaymentTypes;
    }

    public void setExcludedPaymentTypes(Set<PaymentType> excludedPaymentTypes) {
        // Keeps the caller's set by reference.
        this.excludedPaymentTypes = excludedPaymentTypes;
    }

    /**
     * Исключенные типы заказа
     *
     * @return исключенные типы заказа
     */
    @org.jetbrains.annotations.NotNull
    public Set<OrderType> getExcludedOrderTypes() {
        return excludedOrderTypes;
    }

    public void setExcludedOrderTypes(@org.jetbrains.annotations.NotNull Set<OrderType> excludedOrderTypes) {
        // Keeps the caller's set by reference, so later edits to it show through
        // getExcludedOrderTypes.
        this.excludedOrderTypes = excludedOrderTypes;
    }

    public boolean isUseTerminalMenu() {
        return useTerminalMenu;
    }

    public Group getPreliminaryCookedProductsMasterGroup() {
        return preliminaryCookedProductsMasterGroup;
    }

    public void setPreliminaryCookedProductsMasterGroup(Group preliminaryCookedProductsMasterGroup) {
        // Stored without validation; any group reference, or null, is accepted.
        this.preliminaryCookedProductsMasterGroup = preliminaryCookedProductsMasterGroup;
    }

    public PreliminaryCookedProductsSettings getPreliminaryCookedProductsSettings() {
        return preliminaryCookedProductsSettings;
    }

    public void setPreliminaryCookedProductsSettings(PreliminaryCookedProductsSettings preliminaryCookedProductsSettings) {
        this.preliminaryCookedProductsSettings = preliminaryCookedProductsSettings;
    }

    public CustomerSearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(CustomerSearchMode searchMode) {
        this.searchMode = searchMode;
    }

    /** Резервные терминалы. */
    @org.jetbrains.annotations.NotNull
    public List<Terminal> getStandbyTerminals() {
        // Returns the mutable field itself, not a copy.
        return standbyTerminals;
    }

    /** Основной терминал. */
    @Nullable
    public Terminal getMainTerminal() {
        return mainTerminal;
    }

    public void setMainTerminal(@Nullable Terminal mainTerminal) {
        this.mainTerminal = mainTerminal;
    }
}
