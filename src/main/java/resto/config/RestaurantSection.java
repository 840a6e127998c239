/*
 * Holds the stored settings of one restaurant section: its printers, default store, group,
 * terminals, tables, kitchen cooking scenario and many front-end flags. Cooking places are found
 * in two levels, first in this section's own type-to-settings map and then in the group's default
 * map. getStoreByPlace builds on that lookup to reach the chosen section's default store. Most
 * setters wrap the change in updating() and update(), and the public constructors call save() only
 * after every field has been set. Terminal links are kept on both sides, so adding or removing a
 * terminal also updates the terminal's own section set.
 */
package resto.config;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.sales.OrderType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.config.tableseditor.RestaurantSectionSchema;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.front.CookingPlaceSource;
import resto.front.print.PrinterChain;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.utils.RGBColor;

/**
 * The obsolete field names and the old class name are given to the persistence layer as
 * annotations, so they must stay listed here even though no field or class in the code uses them.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = {"width"
                        ,"height"
                        ,"objects"
                        ,"colorBack"
                        ,"colorUnoccupiedTable"
                        ,"colorOccupiedTable"
                        ,"colorTableNumber"
                        ,"colorPrechekedTable"
                        ,"schema"
                        ,"cookingPlaceTypes"
                        ,"showPlaces"})
@OldName("RestorauntSection")
public class RestaurantSection extends LocalizableNamePersistedEntity  {

    // Leaves kitchenProductCookingScenario and group unset, so an instance built this way relies
    // on its fields being filled in later; applyPackedStatus needs the scenario to be non-null.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected RestaurantSection() {
    }

    public RestaurantSection(Guid id, String name, @Nullable Group group) {
        super(id, name);
        this.group = group;
        // The default cooking scenario is built here with names taken from the current
        // localization, so a section created under a different language keeps those names until
        // applyPackedStatus or another edit renames them.
        this.kitchenProductCookingScenario = getDefaultCookingScenario();
        // save() comes last so that group and the cooking scenario are already assigned when it
        // runs; moving it above either assignment would run it on a half-built section.
        save();
    }

    public RestaurantSection(Guid id, LocalizedMessages resourceId, @Nullable Group group) {
        super(id, resourceId);
        this.group = group;
        // Same order as the name-based constructor: the group and the scenario are set before
        // save().
        this.kitchenProductCookingScenario = getDefaultCookingScenario();
        save();
    }

    @Nullable
    public IPrinterDevice getBillPrinter() {
		return billPrinter;
	}

	public void setBillPrinter(@Nullable IPrinterDevice billPrinter) {
        updating();
		// Stores whatever PrinterChain.getMainPrinter returns for the argument, not necessarily
		// the argument itself, so reading the printer back may give a different device object from
		// the one passed in.
		this.billPrinter = PrinterChain.getMainPrinter(billPrinter);
        update();
	}

    @Nullable
	public IPrinterDevice getDishPrinter() {
		return dishPrinter;
	}

    public void setDishPrinter(@Nullable IPrinterDevice dishPrinter) {
        updating();
        // Uses the same main-printer lookup as the bill printer before the value is stored.
        this.dishPrinter = PrinterChain.getMainPrinter(dishPrinter);
        update();
    }

    @Nullable
    public IPrinterDevice getSecondDishPrinter() {
        return secondDishPrinter;
    }

    public void setSecondDishPrinter(@Nullable IPrinterDevice dishPrinter) {
        updating();
        // The parameter is named dishPrinter but sets only secondDishPrinter; the first dish
        // printer is left unchanged.
        this.secondDishPrinter = PrinterChain.getMainPrinter(dishPrinter);
        update();
    }

    @Nullable
    public IPrinterDevice getBarcodePrinter() {
        return barcodePrinter;
    }

    public void setBarcodePrinter(@Nullable IPrinterDevice barcodePrinter) {
        updating();
        // Goes through the same main-printer lookup as the other printer setters.
        this.barcodePrinter = PrinterChain.getMainPrinter(barcodePrinter);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<CookingPlaceType, CookingPlaceTypeSettings> getCookingPlaceMap() {
        // Returns the live map and not a copy, so entries a caller puts into it become part of
        // this section without going through updating() and update().
        return cookingPlaceMap;
    }

    public boolean isCookingPlaceDefined(CookingPlaceType cookingPlaceType) {
        // Uses the same two lookup levels as getCookingPlaceByType: true if this section maps the
        // type, or, when the section has a group, if the group's default map has it. With no
        // group, only the own map counts.
        return this.cookingPlaceMap.containsKey(cookingPlaceType)
                || this.group != null && this.group.getDefaultCookingPlaceMap().containsKey(cookingPlaceType);
    }

    @Nullable
    public RestaurantSection getCookingPlaceByType(CookingPlaceType cookingPlaceType){
        // A type missing from the own map, or mapped to null, gives null here and falls through to
        // the group lookup.
        CookingPlaceTypeSettings cptSettings = this.cookingPlaceMap.get(cookingPlaceType);
        if (cptSettings == null) {
            // Without a group there is no second level, so a type not found locally resolves to
            // null at once.
            if (group == null) {
                return null;
            }
            cptSettings = group.getDefaultCookingPlaceMap().get(cookingPlaceType);
        }
        // Null either when neither level knows the type or when the group's entry is null;
        // otherwise the result is the section held in the settings. Example: if the type is
        // missing locally and the group maps it to settings for section K, K is returned.
        return cptSettings == null ? null : cptSettings.getCookingPlace();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, CookingPlaceTypeSettings> getCookingPlaceOverride() {
        return cookingPlaceOverride;
    }

    public void setCookingPlaceOverride(@org.jetbrains.annotations.NotNull Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride) {
        updating();
        // Stores the given map itself and makes no copy, so later edits to the caller's map show
        // up in this section.
        this.cookingPlaceOverride = cookingPlaceOverride;
        update();
    }

    @Nullable
    public Store getStoreByPlace(CookingPlaceType placeType){
        RestaurantSection placeByType = getCookingPlaceByType(placeType);
        // Chains the two-level cooking-place lookup to that section's default store. The result is
        // null if no cooking place is found or if the section found has no default store.
        return placeByType == null ? null : placeByType.getDefaultStore();
    }

	@Override
	protected String toStringOverride() {
		// Group is printed by name, or by the literal "null" when there is none; index is a
		// primitive int, so %d always has a value.
		return String.format("%s {name='%s', group='%s', index=%d}",
                Entity.defaultToString(this),
                getName(),
                group == null ? "null" : group.getName(),
                index);
	}

    public boolean hasTerminal( Terminal t ) {
        return terminals.contains( t );
    }

    public void addTerminal( Terminal t ) {
        // The contains check makes a repeated call a no-op, so the terminal's side is updated at
        // most once for each new link.
        if( !terminals.contains( t ) ) {
            updating();
            terminals.add( t );
            // Records the link on the terminal as well, so each side can find the other.
            t.addRestaurantSection( this );
            update();
        }
    }

    public void removeTerminal( Terminal t ) {
        // remove returns false for a terminal that was never linked, in which case nothing else
        // happens and the terminal is not touched.
        if( terminals.remove( t ) ) {
            updating();
            t.removeRestaurantSection( this );
            update();
        }
    }

    /**
     * Удаляет все связи с терминалами.
     */
    public void removeTerminals() {
        // Iterates over a copy because removeTerminal removes from terminals; looping over the
        // live set while it is changed would throw ConcurrentModificationException.
        for( Terminal t : new HashSet<>( terminals ) ) {
            removeTerminal( t );
        }
     }

    @org.jetbrains.annotations.NotNull
    public Set<Terminal> getTerminals() {
        // Returns the live set; changing it directly skips the terminal-side updates done by
        // addTerminal and removeTerminal.
        return terminals;
    }

    // Guava Function that maps a section to its default store and also accepts a null section, for
    // which it returns null instead of throwing.
    public static final Function<RestaurantSection, Store> FUNCTION_DEFAULT_STORE = section -> section == null ? null : section.getDefaultStore();

    public boolean isShowCourses() {
        return showCourses;
    }

    public void setShowCourses(boolean showCourses) {
        this.showCourses = showCourses;
    }

    public boolean isMixEnbaled() {
        return mixEnabled;
    }

    public void setMixEnabled(boolean mixEnabled) {
        this.mixEnabled = mixEnabled;
    }

    public boolean isOrderItemCommentEnabled() {
        return orderItemCommentEnabled;
    }

    public void setOrderItemCommentEnabled(boolean orderItemCommentEnabled) {
        this.orderItemCommentEnabled = orderItemCommentEnabled;
    }

    public boolean isOrderItemCommentInCheque() {
        return orderItemCommentInCheque;
    }

    public void setOrderItemCommentInCheque(boolean orderItemCommentInCheque) {
        this.orderItemCommentInCheque = orderItemCommentInCheque;
    }

    public boolean payWithoutPrechequeAllowed() {
        return payWithoutPrechequeAllowed;
    }

    public void setPayWithoutPrechequeAllowed(boolean payWithoutPrechequeAllowed) {
        this.payWithoutPrechequeAllowed = payWithoutPrechequeAllowed;
    }

    public boolean getConfirmPrechequePrint() {
        return confirmPrechequePrint;
    }

    public void setConfirmPrechequePrint(boolean confirmPrechequePrint) {
        this.confirmPrechequePrint = confirmPrechequePrint;
    }

    @org.jetbrains.annotations.NotNull
    public AutoServicePrintTimeOption getAutoServicePrintOnPay() {
        return autoServicePrintOnPay;
    }

    public void setAutoServicePrintOnPay(@org.jetbrains.annotations.NotNull AutoServicePrintTimeOption autoServicePrintTimeOption) {
        updating();
        autoServicePrintOnPay = autoServicePrintTimeOption;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public OrderItemsGroupingType getOrderItemsGrouping() {
        return orderItemsGrouping;
    }

    public void setOrderItemsGrouping(@org.jetbrains.annotations.NotNull OrderItemsGroupingType orderItemsGroupingType) {
        updating();
        orderItemsGrouping = orderItemsGroupingType;
        update();
    }

    public boolean getKeepAdditionalOrder() {
        return keepAdditionalOrder;
    }

    public void setKeepAdditionalOrder(boolean keepAdditionalOrder) {
        this.keepAdditionalOrder = keepAdditionalOrder;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Table> getTables() {
        // Read-only view: any attempt to change it throws UnsupportedOperationException, so
        // callers must add tables through addTable.
        return Collections.unmodifiableCollection(tables);
    }

    @Deprecated
    public void setTables(@org.jetbrains.annotations.NotNull Collection<Table> tables) {
        updating();
        // Adds to the tables already held and never replaces them, so a table already present in
        // the set stays only once.
        this.tables.addAll(tables);
        // Clears the caller's collection after copying it; an unmodifiable argument makes this
        // call throw after the tables were already added.
        tables.clear();
        update();
    }

    public void addTable(@org.jetbrains.annotations.NotNull Table t) {
        updating();
        tables.add(t);
        update();
    }

	@Nullable
	public Store getDefaultStore() {
		return defaultStore;
	}

	public void setDefaultStore(@Nullable Store store) {
        updating();
		this.defaultStore = store;
        update();
	}

    @Nullable
	public Group getGroup() {
		return group;
	}

	public void setGroup(@Nullable Group group) {
        updating();
		this.group = group;
        update();
	}

    public Integer getIndex() {
        // Boxes the primitive index, so the result is never null.
        return index;
    }

    public void setIndex(int index) {
        updating();
        this.index = index;
        update();
    }

    @Nullable
    public RestaurantSectionSchema getSectionSchema() {
        return sectionSchema;
    }

    public void setSectionSchema(@Nullable RestaurantSectionSchema sectionSchema) {
        this.sectionSchema = sectionSchema;
    }

    public boolean isWaiterCanOpenOthersOrders() {
        return waiterCanOpenOthersOrders;
    }

    public void setWaiterCanOpenOthersOrders(boolean waiterCanOpenOthersOrders) {
        updating();
        this.waiterCanOpenOthersOrders = waiterCanOpenOthersOrders;
        update();
    }

    public boolean isRoundTablesInSectionSchema() {
        return roundTablesInSectionSchema;
    }

    public void setRoundTablesInSectionSchema(boolean roundTablesInSectionSchema) {
        updating();
        this.roundTablesInSectionSchema = roundTablesInSectionSchema;
        update();
    }

    public boolean isSeparateDishesWhenPrinting() {
        return separateDishesWhenPrinting;
    }

    public void setSeparateDishesWhenPrinting(boolean separateDishesWhenPrinting) {
        updating();
        this.separateDishesWhenPrinting = separateDishesWhenPrinting;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public PrintKitchenBarcodeType getPrintKitchenBarcodeType() {
        return printKitchenBarcodeType;
    }

    public void setPrintKitchenBarcodeType(@org.jetbrains.annotations.NotNull PrintKitchenBarcodeType printKitchenBarcodeType) {
        updating();
        this.printKitchenBarcodeType = printKitchenBarcodeType;
        update();
    }

    @Nullable
    public IPrinterDevice getReservePrinter() {
        return reservePrinter;
    }

    public void setReservePrinter(@Nullable IPrinterDevice reservePrinter) {
        updating();
        this.reservePrinter = PrinterChain.getMainPrinter(reservePrinter);
        update();
    }

    public boolean isShowOrdersForAllTerminals() {
        return showOrdersForAllTerminals;
    }

    public void setShowOrdersForAllTerminals(boolean showOrdersForAllTerminals) {
        updating();
        this.showOrdersForAllTerminals = showOrdersForAllTerminals;
        update();
    }

    @Nullable
    public ClientPriceCategory getDefaultPriceCategory() {
        return defaultPriceCategory;
    }

    public void setDefaultPriceCategory(@Nullable ClientPriceCategory defaultPriceCategory) {
        updating();
        this.defaultPriceCategory = defaultPriceCategory;
        update();
    }

    @Nullable
    public CookingPlaceSource getCookingPlaceSource() {
        return cookingPlaceSource;
    }

    // The field starts as SECTION_TABLE, but null is accepted here and then returned by the
    // getter.
    public void setCookingPlaceSource(@Nullable CookingPlaceSource cookingPlaceSource) {
        this.cookingPlaceSource = cookingPlaceSource;
    }

    @org.jetbrains.annotations.NotNull
    public ChequeReceiveType getChequeReceiveType() {
        return chequeReceiveType;
    }

    public void setChequeReceiveType(@org.jetbrains.annotations.NotNull ChequeReceiveType chequeReceiveType) {
        updating();
        this.chequeReceiveType = chequeReceiveType;
        update();
    }

    @Nullable
    public String getChequeReceiveDefaultEmail() {
        return chequeReceiveDefaultEmail;
    }

    public void setChequeReceiveDefaultEmail(@Nullable String chequeReceiveDefaultEmail) {
        updating();
        this.chequeReceiveDefaultEmail = chequeReceiveDefaultEmail;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAdjacentSections() {
        return adjacentSections;
    }

    public void setAdjacentSections(@org.jetbrains.annotations.NotNull Set<RestaurantSection> adjacentSections) {
        updating();
        // Keeps the given set itself, like setCookingPlaceOverride. Nothing here checks it for
        // this section itself.
        this.adjacentSections = adjacentSections;
        update();
    }

    @Nullable
    public OrderType getDefaultOrderType() {
        return defaultOrderType;
    }

    public void setDefaultOrderType(@Nullable OrderType orderType) {
        updating();
        defaultOrderType = orderType;
        update();
    }

    @Nullable
    public OrderAlertSettings getOrderAlertSettings() {
        return orderAlertSettings;
    }

    public void setOrderAlertSettings(@Nullable OrderAlertSettings orderAlertSettings) {
        updating();
        this.orderAlertSettings = orderAlertSettings;
        update();
    }

    public void applyPackedStatus(boolean packedStatusEnabled){
        String cooking4Name, completedName;
        // With the packed status on, the COOKING_4 step takes the label used for completed and the
        // COMPLETED step takes the packed label; with it off, both get their default labels back.
        // Only these two steps are renamed.
        if (packedStatusEnabled){
            cooking4Name = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed);
            completedName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_packed);
        } else {
            cooking4Name = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking4);
            completedName = LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed);
        }
        // The renaming goes through the updating() and update() pair because it changes objects
        // inside kitchenProductCookingScenario and not a field of this class.
        updating();
        // Throws NullPointerException if the scenario was never set, for example on an instance
        // built by the no-argument constructor and not filled in later.
        this.kitchenProductCookingScenario.getCooking4Settings().setName(cooking4Name);
        this.kitchenProductCookingScenario.getCompletedSettings().setName(completedName);
        update();
    }

    // Builds a new scenario each time it is called, with eight status settings whose names are
    // looked up when it runs; every one is built with true as its third argument.
    private KitchenProductCookingScenario getDefaultCookingScenario(){
        KitchenProductCookingStatusSettings queuedSettings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.QUEUED,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_queued),
                true);
        KitchenProductCookingStatusSettings readyForCookingSettings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.READY_FOR_COOKING,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_readyForCooking),
                true);
        KitchenProductCookingStatusSettings cookingSettings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.COOKING_1,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking1),
                true);
        KitchenProductCookingStatusSettings cooking2Settings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.COOKING_2,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking2),
                true);
        KitchenProductCookingStatusSettings cooking3Settings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.COOKING_3,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking3),
                true);
        KitchenProductCookingStatusSettings cooking4Settings = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.COOKING_4,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_cooking4),
                true);
        KitchenProductCookingStatusSettings completed = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.COMPLETED,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_completed),
                true);
        KitchenProductCookingStatusSettings served = new KitchenProductCookingStatusSettings(
                KitchenProductCookingStatus.SERVED,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_kitchen_product_cooking_status_served),
                true);
        // Arguments are passed by position, so this order from queued to served must match the
        // constructor's parameter order, or the statuses would end up in the wrong slots.
        return new KitchenProductCookingScenario(queuedSettings,
                readyForCookingSettings,
                cookingSettings,
                cooking2Settings,
                cooking3Settings,
                cooking4Settings,
                completed,
                served);
    }

    @Updatable
    @Nullable
    private RestaurantSectionSchema sectionSchema;

    @Updatable
    @Nullable
    private Store defaultStore = null;

	// Bill and dish printers carry @IgnoreParseError while the second-dish and barcode printers
	// carry @DefaultNull; all of them start as null.
	@Updatable @IgnoreParseError
    @Nullable
	private IPrinterDevice billPrinter = null;

	@Updatable @IgnoreParseError
    @Nullable
	private IPrinterDevice dishPrinter = null;

    @Updatable @DefaultNull
    @Nullable
    private IPrinterDevice secondDishPrinter = null;

    @Updatable @DefaultNull
    @Nullable
    private IPrinterDevice reportPrinter = null;

    @Updatable @IgnoreParseError
    @Nullable
    private IPrinterDevice reservePrinter = null;

    @Updatable @DefaultNull
    @Nullable
    private IPrinterDevice barcodePrinter = null;  //Принтер для печати этикеток на позиции

    @Updatable
    @Nullable
    private Group group;

    @Updatable @DefaultNull
    @Nullable
    @SuppressWarnings("unused")
    private RGBColor kitchenColor; //цвет для выделения визуального на экране для заказа по кухне

    @Updatable @DefaultBool(false)
    @SuppressWarnings("unused")
    private boolean isKitchen; //Эта секция является кухней

    // Per-type cooking place settings for this section; this map is the first level of the
    // cooking-place lookup, and the group's default map is the second.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, CookingPlaceTypeSettings> cookingPlaceMap = new HashMap<>();

    // Per-product settings keyed by Product; nothing in this class reads it except its getter.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, CookingPlaceTypeSettings> cookingPlaceOverride = new HashMap<>();

    // Set only by the public constructors and changed in place by applyPackedStatus.
    @Updatable
    private KitchenProductCookingScenario kitchenProductCookingScenario;

    /**
     * Признак автоматического перевода состояния заказной позиции в статус "Готово"
     */
    @Updatable @DefaultBool(false)
    private boolean cookingAutoComplete = false;

    // Mirrors the section links kept on each Terminal; addTerminal and removeTerminal keep both
    // sides in step.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Terminal> terminals = new HashSet<>();

    // Printed by toStringOverride; getIndex returns it boxed.
    @Updatable
    private int index;

    // Filled through addTable and setTables and exposed only as a read-only view.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Table> tables = new HashSet<>();

    @Updatable @DefaultBool(false)
    private boolean waiterCanOpenOthersOrders;

    /** Rounds tables in section schema. */
    @Updatable @DefaultBool(false)
    private boolean roundTablesInSectionSchema;

    // Starts true, matching its @DefaultBool(true).
    @Updatable @DefaultBool(true)
    private boolean showOrdersForAllTerminals = true;

    @Updatable @DefaultBool(true)
    private boolean showCourses = true;

    @Updatable @DefaultBool(true)
    private boolean mixEnabled = true;

    @Updatable @DefaultBool(false)
    private boolean orderItemCommentEnabled = false;

    @Updatable @DefaultBool(false)
    private boolean orderItemCommentInCheque = false;

    @Updatable @DefaultBool(false)
    private boolean separateDishesWhenPrinting = false;

    // Starts as NEVER; the setter requires a non-null value.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private PrintKitchenBarcodeType printKitchenBarcodeType = PrintKitchenBarcodeType.NEVER;

    @Updatable @DefaultBool(true)
    private boolean payWithoutPrechequeAllowed = true;

    @Updatable @DefaultBool(false)
    private boolean confirmPrechequePrint;

    // Starts as NEVER and is changed only through the setter, which wraps it in updating() and
    // update().
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private AutoServicePrintTimeOption autoServicePrintOnPay = AutoServicePrintTimeOption.NEVER;

    // Starts as GUESTS.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private OrderItemsGroupingType orderItemsGrouping = OrderItemsGroupingType.GUESTS;

    // Если флаг true - дополнительные позиции будут включены в заказ (с сохранением счета и гостя),
    // если false - дополнительные позиции сохраняются в отдельных заказах и отображаются в гриде
    @Updatable @DefaultBool(false)
    private boolean keepAdditionalOrder;

    // Null when the section has no default price category of its own.
    @Updatable @DefaultNull
    @Nullable
    private ClientPriceCategory defaultPriceCategory;

    @Updatable @DefaultBool(false)
    private boolean summaryServiceCheque = false;

    @Updatable @DefaultBool(false)
    private boolean includeInSummaryServiceCheque = false;

    /**
     * Источник данных о месте приготовления
     * (@see resto.front.CookingPlaceSource)
     */
    @Updatable @DefaultNull
    @Nullable
    private CookingPlaceSource cookingPlaceSource = CookingPlaceSource.SECTION_TABLE;

    @Updatable @DefaultBool(true)
    private boolean enterGuestCountInNewOrder = true;

    @Updatable @DefaultBool(true)
    private boolean showGuestsInOrder = true;

    /**
     * Определяет пробивать ли фискальный чек при включении выбора "Закрыть чеком" в предчеке
     */
    @Updatable @DefaultBool(false)
    private boolean fiscalChequeBeforeClosing = false;

    /**
     * Определяет, печатать ли предчек, когда включено фискальное закрытие через предчек
     * (также требует, чтобы fiscalChequeBeforeClosing == true)
     */
    @Updatable @DefaultBool(false)
    private boolean printBillWithFiscalChequeBeforeClosing = false;

    // Null when the section has no default order type.
    @Updatable @DefaultNull
    @Nullable
    private OrderType defaultOrderType;

    // Starts empty; the setter replaces the whole set instead of merging.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSection> adjacentSections = new HashSet<>();

    // Starts as a new OrderAlertSettings, not null, although the field is annotated @DefaultNull
    // and the setter accepts null.
    @Updatable @DefaultNull
    @Nullable
    private OrderAlertSettings orderAlertSettings = new OrderAlertSettings();

    // Starts as PRINT.
    @Updatable @NotNull
    @org.jetbrains.annotations.NotNull
    private ChequeReceiveType chequeReceiveType = ChequeReceiveType.PRINT;

    // Null until a default email is set.
    @Updatable @DefaultNull
    @Nullable
    private String chequeReceiveDefaultEmail;

    @Updatable @DefaultBool(false)
    private boolean commodityMarkDelayedScan;
}
