/*
 * Builds the export form of a menu, checks it, and turns it back into internal entities on import.
 * Each static export entry point (toExternal, getCurrentPriceList, getPriceListWithKeys,
 * getPriceListForDepartments) starts from a fresh result made by createExternalMenu or the
 * constructor. It collects products, groups, categories and cooking places, then fills payment
 * types, removal types, fast menu pages and discount info, and calls validate last. The price-list
 * paths first gather a closed set of entities through the recursive addEntityToPriceList and then
 * convert that set in putEntitiesToMenu. The instance update* methods go the other way, converting
 * each held entry with an ImportResolvingStrategy.
 */
package resto.transfer.menu;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductGroupType;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.dbsetup.DbSetupImpl;
import resto.front.CafeSetup;
import resto.front.ChoiceBinding;
import resto.front.order.RemovalType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.setup.QuickLabels;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.UsesDB;
import resto.transfer.ClientInfo;
import resto.transfer.ExportContext;
import resto.transfer.ExportContextFactory;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.MappingExportContext;
import resto.transfer.discount.ExternalDiscountInfo;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Экспортное представление меню. Здесь лежат не только продукты, но и типы оплаты,
 * типы удаления, места приготовления, категории, быстрое меню и параметры скидок.
 */
@DataClass
public class ExternalMenu {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Resolved once, when the class is loaded, through DbSetupImpl; getPlastekPaymentSystem hands
     * out this same value on every call.
     */
    private static final PaymentSystem PLASTEK_PAYMENT_SYSTEM = DbSetupImpl.getPlastekPaymentSystem();

    /**
     * Set to the moment of export by createExternalMenu, or to the start of the requested range by
     * getPriceListForDepartments.
     */
    private Date dateFrom;
    private String priceListNumber;
    /**
     * Filled from CafeSetup only outside chain edition, or from the first given department in
     * getPriceListForDepartments; otherwise it stays null.
     */
    private String departmentId;
    /**
     * Copied from the request into the result. It selects the export path in toExternal, switches
     * key checks on in validate, and lets putEntitiesToMenu drop keyless groups and products
     * instead of throwing.
     */
    @DefaultNull
    private String clientType = null;
    /**
     * Copied unchanged from the request by createExternalMenu; nothing shown here reads it except
     * toString.
     */
    @DefaultNull
    private Boolean idAsExternalKey = null;
    /**
     * True when the cafe has no NDS account. It is set only outside chain edition, so in chain
     * exports it stays null.
     */
    @DefaultNull
    private Boolean notAccountNds;
    /**
     * A null skip flag reads as false through its shouldSkip method, so an absent flag means the
     * section is included. Export methods overwrite the flags in the result to record which
     * sections they actually left out.
     */
    @DefaultNull
    private Boolean skipNomenclature;

    /**
     * Each list starts empty and non-null. Export methods append to the instance held here, and
     * the setters replace the reference with the caller's list.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalMenuGroup> menuGroups = new ArrayList<>();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalMenuItem> menuItems = new ArrayList<>();
    @DefaultNull
    private Boolean skipCookingPlaceTypes;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalCookingPlace> cookingPlaces = new ArrayList<>();
    @DefaultNull
    private Boolean skipPaymentTypes;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalPaymentType> paymentTypes = new ArrayList<>();
    @DefaultNull
    private Boolean skipRemovalTypes;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalRemovalType> removalTypes = new ArrayList<>();
    @DefaultNull
    private Boolean skipProductCategories;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalProductCategory> productCategories = new ArrayList<>();
    @DefaultNull
    private Boolean skipFastMenu;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalFastMenuPage> fastMenuPages = new ArrayList<>();
    /**
     * Unlike the other sections, this flag guards a single object, discountInfo, rather than a
     * list.
     */
    @DefaultNull
    @Nullable
    private Boolean skipDiscountInfo;
    /**
     * Filled only by fillExtraMenuValues when the request does not skip discount info; otherwise
     * it stays null.
     */
    @DefaultNull
    private ExternalDiscountInfo discountInfo;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ExternalPaymentTypeDiscountConstraint> paymentDiscountConstraints = new ArrayList<>();
    private int paymentDiscountConstraintImportType;

    private String conceptionCode;
    private String conceptionName;

    public Date getDateFrom() {
        return dateFrom;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public boolean shouldSkipNomenclature() {
        return skipNomenclature == null ? false : skipNomenclature.booleanValue();
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalMenuGroup> getMenuGroups() {
        return menuGroups;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalMenuItem> getMenuItems() {
        return menuItems;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalCookingPlace> getCookingPlaces() {
        return cookingPlaces;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalFastMenuPage> getFastMenuPages() {
        return fastMenuPages;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalPaymentType> getPaymentTypes() {
        return paymentTypes;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalRemovalType> getRemovalTypes() {
        return removalTypes;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalProductCategory> getProductCategories() {
        return productCategories;
    }

    public void setMenuGroups(@org.jetbrains.annotations.NotNull List<ExternalMenuGroup> menuGroups) {
        this.menuGroups = menuGroups;
    }

    public void setMenuItems(@org.jetbrains.annotations.NotNull List<ExternalMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void setCookingPlaces(@org.jetbrains.annotations.NotNull List<ExternalCookingPlace> cookingPlaces) {
        this.cookingPlaces = cookingPlaces;
    }

    public void setPaymentTypes(@org.jetbrains.annotations.NotNull List<ExternalPaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public void setRemovalTypes(@org.jetbrains.annotations.NotNull List<ExternalRemovalType> removalTypes) {
        this.removalTypes = removalTypes;
    }

    public void setFastMenuPages(@org.jetbrains.annotations.NotNull List<ExternalFastMenuPage> fastMenuPages) {
        this.fastMenuPages = fastMenuPages;
    }

    public void setProductCategories(@org.jetbrains.annotations.NotNull List<ExternalProductCategory> productCategories) {
        this.productCategories = productCategories;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public Boolean getNotAccountNds() {
        return notAccountNds;
    }

    public void setNotAccountNds(Boolean notAccountNds) {
        this.notAccountNds = notAccountNds;
    }
    
    public boolean shouldSkipPaymentTypes() {
        return skipPaymentTypes == null ? false : skipPaymentTypes.booleanValue();
    }

    public void setSkipPaymentTypes(boolean skipPaymentTypes) {
        this.skipPaymentTypes = skipPaymentTypes;
    }

    public boolean shouldSkipRemovalTypes() {
        return skipRemovalTypes == null ? false : skipRemovalTypes.booleanValue();
    }

    public void setSkipRemovalTypes(boolean skipRemovalTypes) {
        this.skipRemovalTypes = skipRemovalTypes;
    }

    public boolean shouldSkipProductCategories() {
        return skipProductCategories == null ? false : skipProductCategories.booleanValue();
    }

    public void setSkipProductCategories(Boolean skipProductCategories) {
        this.skipProductCategories = skipProductCategories;
    }
    
    public boolean shouldSkipFastMenu() {
        return skipFastMenu == null ? false : skipFastMenu.booleanValue();
    }

    public void setSkipFastMenu(Boolean skipFastMenu) {
        this.skipFastMenu = skipFastMenu;
    }
    
    public String getClientType() {
        return clientType;
    }

    public Boolean isIdAsExternalKey() {
        return idAsExternalKey;
    }

    public boolean shouldSkipCookingPlaceTypes() {
        return skipCookingPlaceTypes == null ? false : skipCookingPlaceTypes.booleanValue();
    }

    public void setSkipCookingPlaceTypes(Boolean skipCookingPlaceTypes) {
        this.skipCookingPlaceTypes = skipCookingPlaceTypes;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * The Boolean.FALSE branch is unboxed into the primitive result, so null reads as false here
     * too.
     */
    public boolean shouldSkipDiscountInfo() {
        return skipDiscountInfo == null ? Boolean.FALSE : skipDiscountInfo;
    }

    public void setSkipDiscountInfo(@Nullable Boolean skipDiscountInfo) {
        this.skipDiscountInfo = skipDiscountInfo;
    }

    public ExternalDiscountInfo getDiscountInfo() {
        return discountInfo;
    }

    public void setDiscountInfo(ExternalDiscountInfo discountInfo) {
        this.discountInfo = discountInfo;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalPaymentTypeDiscountConstraint> getPaymentDiscountConstraints() {
        return paymentDiscountConstraints;
    }

    public int getPaymentDiscountConstraintImportType() {
        return paymentDiscountConstraintImportType;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public void setConceptionCode(String conceptionCode) {
        this.conceptionCode = conceptionCode;
    }

    /**
     * Starts a result that inherits only clientType and idAsExternalKey from the request; every
     * skip flag and list keeps its default for the caller to fill. menuInfo may be null here, in
     * which case both fields stay null.
     */
    private static ExternalMenu createExternalMenu(ExportContext mapping, ExternalMenu menuInfo) {
        ExternalMenu extMenu = new ExternalMenu();
        if (menuInfo != null) {
            extMenu.clientType = menuInfo.clientType;
            extMenu.idAsExternalKey = menuInfo.idAsExternalKey;
        }
        // Always the current time; any dateFrom in the request is ignored.
        extMenu.dateFrom = new Date();
        
        if (mapping.getConception() != null) {
            extMenu.conceptionCode = mapping.getConception().getCode();
            extMenu.conceptionName = mapping.getConception().getName();
        }

        // In chain edition departmentId and notAccountNds both stay null.
        if (!EditionManager.INSTANCE.current().isChain()) {
            extMenu.departmentId = CafeSetup.getDepartmentId();
            extMenu.notAccountNds = CafeSetup.getCafe().getNdsAccount() == null;
        }
        return extMenu;
    }

    /**
     * Превращает внутреннее представление меню в экспортное.
     * @return экспортное меню
     */
    @UsesDB
    public static ExternalMenu toExternal(ExternalMenu menuInfo, boolean isTaxCategoryFromPriceListLicensed) {
        // Two client types are routed to the narrower price-list exports before anything is
        // loaded, and all others get the full export below. On the full path menuInfo is read for
        // its skip flags, so it must not be null. The result is always passed through validate,
        // which may throw a DisplayableException instead of returning.
        if (LOG.isInfoEnabled()) {
            LOG.info("toExternal: " + menuInfo);
        }
        ClientInfo clientInfo = new ClientInfo(menuInfo);
        if (MappingConst.R_KEEPER_EXPORT_END_DAY_MENU_CLIENT.getName().equals(clientInfo.getClientType())) {
            return getCurrentPriceList(menuInfo);
        }
        if (MappingConst.R_KEEPER_EXPORT_MENU_WITH_KEYS_CLIENT.getName().equals(clientInfo.getClientType())) {
            return getPriceListWithKeys(menuInfo);
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);
        ExternalMenu extMenu = createExternalMenu(mapping, menuInfo);

        // Products and groups come from em.getAll, while cooking places, payment types and removal
        // types use getAllNotDeletedCopy. Any entity whose conversion returns null is left out
        // without an error.
        for (Product product : em.getAll(Product.class)) {
            ExternalMenuItem item = ExternalMenuItem.toExternal(product, mapping, isTaxCategoryFromPriceListLicensed);
            if (item != null) {
                extMenu.menuItems.add(item);
            }
        }
        for (ProductGroup group : em.getAll(ProductGroup.class)) {
            ExternalMenuGroup e = ExternalMenuGroup.toExternal(group, mapping);
            if (e != null) {
                extMenu.menuGroups.add(e);
            }
        }

        // The result flag starts as skipped and is cleared only when the request's flag is not
        // exactly TRUE, so a null request flag includes cooking places.
        extMenu.skipCookingPlaceTypes = true;
        if (! Boolean.TRUE.equals(menuInfo.skipCookingPlaceTypes)) {
            extMenu.skipCookingPlaceTypes = false;
            for (CookingPlaceType cookingPlace : em.getAllNotDeletedCopy(CookingPlaceType.class)) {
                ExternalCookingPlace cookingPlace1 = ExternalCookingPlace.toExternal(cookingPlace, mapping);
                if (cookingPlace1 != null) {
                    extMenu.cookingPlaces.add(cookingPlace1);
                }
            }
        }
                                
        // Categories are always exported on this path, whatever the request's
        // skipProductCategories says.
        extMenu.skipProductCategories = false;
        for (ProductCategory productCategory : em.getAll(ProductCategory.class)) {
            ExternalProductCategory category = ExternalProductCategory.toExternal(productCategory, mapping);
            if (category != null) {
                extMenu.productCategories.add(category);
            }
        }
              
        // Extras are filled before validate, which checks only the final group and item lists
        // built above.
        fillExtraMenuValues(menuInfo, extMenu, mapping);
        extMenu.validate();
        return extMenu;
    }
    
    /**
     * Reads the current department and all non-deleted products within one transaction. It returns
     * a view that keeps only the products whose isIncludedInMenu accepts that department.
     * Iterables.filter gives a lazy view, so the predicate runs each time the result is iterated,
     * not inside the transaction.
     */
    public static Iterable<Product> getProductsOfCurrentDepartment(){
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ReplicationDao serverDao = RestoServiceLocator.get(ReplicationDao.class);
            return em.callTransacted(() -> {
                DepartmentEntity currentDepurtment = serverDao.getRmsDepartment();
                Collection<Product> allProducts = em.getAllNotDeletedCopy(Product.class);
                return Iterables.filter(allProducts, product -> product.isIncludedInMenu(currentDepurtment));
            });
    }
    
    /**
     * Exports only the current department's products, together with the groups, categories,
     * cooking places and modifiers they reach. When the request's skipNomenclature is TRUE, only
     * the extras from fillExtraMenuValues are exported, and the three nomenclature flags stay true
     * in the result.
     */
    @UsesDB
    public static ExternalMenu getCurrentPriceList(ExternalMenu menuInfo) {
        LOG.info("export price list only");
        ClientInfo clientInfo = new ClientInfo(menuInfo);

        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);
        ExternalMenu extMenu = createExternalMenu(mapping, menuInfo);
        boolean isRKeeper = mapping.isRKeeper();
        extMenu.skipProductCategories = true;
        extMenu.skipNomenclature = true;
        extMenu.skipCookingPlaceTypes = true;            
        if (! Boolean.TRUE.equals(menuInfo.skipNomenclature)) {
            extMenu.skipProductCategories = false;
            extMenu.skipNomenclature = false;
            extMenu.skipCookingPlaceTypes = false;
            // Every product goes through addEntityToPriceList with no filter. The shared set grows
            // to hold parents, categories, cooking places and modifiers, and each entity appears
            // in it once even when several products reach it.
            Iterable<Product> productsOfCurrentDepartment = getProductsOfCurrentDepartment();
            Set<PersistedEntity> allEntites = Sets.newHashSet();
            for (Product product : productsOfCurrentDepartment) {
                addEntityToPriceList(product, allEntites, isRKeeper, null);
            }
            boolean isTaxCategoryFromPriceListLicensed = LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
            // A null price map means menu items keep whatever prices ExternalMenuItem.toExternal
            // gave them.
            putEntitiesToMenu(allEntites, extMenu, mapping, null, isTaxCategoryFromPriceListLicensed);
        }

        fillExtraMenuValues(menuInfo, extMenu, mapping);
        extMenu.validate();
        return extMenu;
    }
    
    /**
     * Works like getCurrentPriceList, but over all non-deleted products rather than the current
     * department's, and with a filter that drops every entity lacking an external key in the
     * mapping.
     */
    public static ExternalMenu getPriceListWithKeys(ExternalMenu menuInfo) {
        LOG.info("export price list with keys");
        ClientInfo clientInfo = new ClientInfo(menuInfo);

        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);
        ExternalMenu extMenu = createExternalMenu(mapping, menuInfo);
        boolean isRKeeper = mapping.isRKeeper();
        extMenu.skipProductCategories = true;
        extMenu.skipNomenclature = true;
        extMenu.skipCookingPlaceTypes = true;
        if (!Boolean.TRUE.equals(menuInfo.skipNomenclature)) {
            extMenu.skipProductCategories = false;
            extMenu.skipNomenclature = false;
            extMenu.skipCookingPlaceTypes = false;
            Set<PersistedEntity> allEntites = Sets.newHashSet();
            for (Product product : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class)) {
                // A rejected entity is returned from before it is added, so its parent chain and
                // modifiers are not followed from it either. Non-modifier products must also have
                // a key for their cooking place type, while modifiers pass without one. Cooking
                // place types taken from a product need a key of their own.
                addEntityToPriceList(product, allEntites, isRKeeper, new ExportFilter() {
                    @Override
                    public boolean includeEntity(PersistedEntity entity) {
                        if (mapping.getExternalKey(entity, ExportNotFoundBehavior.RETURN_NULL) == null) {
                            return false;
                        }
                        if (entity instanceof Product) {
                            Product product = (Product) entity;
                            if (product.getType() != ProductType.MODIFIER) {
                                return mapping.getExternalKey(product.getPlaceType(), ExportNotFoundBehavior.RETURN_NULL) != null;
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean includeCookingPlaceType(CookingPlaceType cookingPlaceType) {
                        return mapping.getExternalKey(cookingPlaceType, ExportNotFoundBehavior.RETURN_NULL) != null;
                    }
                });
            }

            boolean isTaxCategoryFromPriceListLicensed = LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
            putEntitiesToMenu(allEntites, extMenu, mapping, null, isTaxCategoryFromPriceListLicensed);
            // After conversion every modifier item is marked as not included in the menu, whatever
            // its product said.
            for (ExternalMenuItem item : extMenu.menuItems) {
                if (item.getType() == MappingConst.EXTERNAL_MENU_ITEM_TYPE_MODIFIER.getId()) {
                    item.setIncludedInMenu(false);
                }
            }
        }

        fillExtraMenuValues(menuInfo, extMenu, mapping);
        extMenu.validate();
        return extMenu;
    }

    /**
     * Each section is first marked skipped in the result and filled only when the request's flag
     * is not exactly TRUE. fillPaymentTypes and fillRemovalTypes clear the flag themselves; the
     * fast menu and discount blocks clear it inline.
     */
    private static void fillExtraMenuValues(ExternalMenu menuInfo, ExternalMenu extMenu, ExportContext mapping) {
        // Типы оплаты
        extMenu.skipPaymentTypes = true;
        if (!Boolean.TRUE.equals(menuInfo.skipPaymentTypes)) {
            fillPaymentTypes(mapping, extMenu, false);
        }
        
        // Типы удаления блюд
        extMenu.skipRemovalTypes = true;
        if (! Boolean.TRUE.equals(menuInfo.skipRemovalTypes)) {
            fillRemovalTypes(mapping, extMenu, false);
        }

        // Быстрое меню
        extMenu.skipFastMenu = true;
        if (! Boolean.TRUE.equals(menuInfo.skipFastMenu)) {
            extMenu.skipFastMenu = false;
            // In chain edition quickLabels stays null and is passed to
            // ExternalFastMenuPage.toExternal as null. Outside chain edition the labels come from
            // the department of the current server node.
            QuickLabels quickLabels = null;
            if (!EditionManager.INSTANCE.current().isChain()) {
                EntityManager em = RestoServiceLocator.get(EntityManager.class);
                DepartmentEntity department = em.getSingleton(ServerInstance.class).getCurrentNode().getRmsDepartment();
                quickLabels = QuickLabels.getInstance(department, null, false);
            }
            extMenu.fastMenuPages = ExternalFastMenuPage.toExternal(quickLabels, mapping);
        }
        
        // Параметры скидок
        extMenu.skipDiscountInfo = true;
        if (!Boolean.TRUE.equals(menuInfo.skipDiscountInfo)) {
            extMenu.skipDiscountInfo = false;
            extMenu.discountInfo = ExternalDiscountInfo.toExternal(mapping);
        }
    }

    /**
     * Appends to the result's existing list rather than replacing it, so two calls on one result
     * give duplicate entries. includeDeleted chooses getAll over getAllNotDeletedCopy, and every
     * caller shown passes false. Entries whose conversion returns null are dropped.
     */
    private static void fillRemovalTypes(ExportContext mapping, ExternalMenu extMenu, boolean includeDeleted) {
        extMenu.skipRemovalTypes = false;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<RemovalType> types = includeDeleted ? em.getAll(RemovalType.class) : em.getAllNotDeletedCopy(RemovalType.class);
        for (RemovalType removalType : types) {
            ExternalRemovalType e = ExternalRemovalType.toExternal(removalType, mapping);
            if (e != null) {
                extMenu.removalTypes.add(e);
            }
        }
    }

    /**
     * Same pattern as fillRemovalTypes, applied to payment types: the flag is cleared first, and
     * non-null conversions are appended to the existing list.
     */
    private static void fillPaymentTypes(ExportContext mapping, ExternalMenu extMenu, boolean includeDeleted) {
        extMenu.skipPaymentTypes = false;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<PaymentType> types = includeDeleted ? em.getAll(PaymentType.class) : em.getAllNotDeletedCopy(PaymentType.class);
        for (PaymentType paymentType : types) {
            ExternalPaymentType e = ExternalPaymentType.toExternal(paymentType, mapping);
            if (e != null) {
                extMenu.paymentTypes.add(e);
            }
        }
    }

    /**
     * Chain-only export of price-list items for the given departments between dateFrom and dateTo.
     * Products from the items, plus everything addEntityToPriceList reaches from them, are
     * converted, and each item's price and flags override the converted menu item. Payment and
     * removal types are always filled, the fast menu is always marked skipped, and discount info
     * is never filled.
     */
    @UsesDB
    public static ExternalMenu getPriceListForDepartments(ExportContext mapping, Date dateFrom, Date dateTo,
                                                          List<DepartmentEntity> departments)
    {
        ExternalMenu extMenu = new ExternalMenu();

        extMenu.setDateFrom(dateFrom);

        if (!EditionManager.INSTANCE.current().isChain()) {
            throw Exceptions.illegalState("Method should be called only in Chain edition");
        }

        // An empty department list leaves departmentId null; with several departments, only the
        // first one's id is recorded.
        if (!departments.isEmpty()) {
            extMenu.departmentId = departments.get(0).getDepartmentId();
        }

        extMenu.skipFastMenu = true;
        fillPaymentTypes(mapping, extMenu, false);
        fillRemovalTypes(mapping, extMenu, false);

        Set<PersistedEntity> allEntites = new HashSet<>();
        // When two price-list items name the same product, the later put wins, so that product's
        // price and flags come from whichever item is iterated last.
        Map<Product, PriceListItem> productToPriceList = Maps.newHashMap();
        Map<PriceListItemKey, List<PriceListItem>> items =
                                        ProductsService.getPriceListItems(dateFrom, dateTo, departments, false);
        boolean isRKeeper = mapping.isRKeeper();
        for (Map.Entry<PriceListItemKey, List<PriceListItem>> item : items.entrySet()) {
            for (PriceListItem priceListItem : item.getValue()) {
                Product product = priceListItem.getProduct();
                productToPriceList.put(product, priceListItem);
                addEntityToPriceList(product, allEntites, isRKeeper, null);
            }
        }
        // These flags are set to true before conversion. putEntitiesToMenu does not read them and
        // still appends any categories and cooking places found in the set.
        extMenu.skipProductCategories = true;
        extMenu.skipCookingPlaceTypes = true;

        boolean isTaxCategoryFromPriceListLicensed =
                LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
        putEntitiesToMenu(allEntites, extMenu, mapping, productToPriceList, isTaxCategoryFromPriceListLicensed);
        extMenu.validate();
        return extMenu;
    }

    /**
     * Converts each collected entity by its runtime type and appends it to the matching list. The
     * set is a HashSet, so output order follows hashing, not the product tree. A cooking place
     * without a key always throws. A group or product without a key throws unless allowNullKeys is
     * set, in which case it is dropped. A category without a key is always dropped silently. Any
     * other entity type throws UnknownTypeForExport.
     */
    @UsesDB
    private static void putEntitiesToMenu(Set<PersistedEntity> allEntites, ExternalMenu extMenu, ExportContext mapping,
                                          @Nullable Map<Product, PriceListItem> productToPriceListItem,
                                          boolean isTaxCategoryFromPriceListLicensed) {

        // Compares the result's clientType, which createExternalMenu copied from the request, so
        // only the keyed price-list client tolerates missing keys.
        boolean allowNullKeys = MappingConst.R_KEEPER_EXPORT_MENU_WITH_KEYS_CLIENT.getName().equals(extMenu.clientType);
        boolean isRKeeper = mapping.isRKeeper();
        for (PersistedEntity entity : allEntites) {
            if (entity instanceof ProductCategory) {
                ExternalProductCategory c = ExternalProductCategory.toExternal((ProductCategory) entity, mapping);
                if (c != null) {
                    extMenu.productCategories.add(c);
                }
            } else if (entity instanceof CookingPlaceType) {
                ExternalCookingPlace cp = ExternalCookingPlace.toExternal((CookingPlaceType) entity, mapping);
                if (cp == null) {
                    throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NoKeySpecifiedObject), entity));
                }
                extMenu.cookingPlaces.add(cp);
            } else if (entity instanceof ProductGroup) {
                ExternalMenuGroup e = ExternalMenuGroup.toExternal((ProductGroup) entity, mapping);
                if (e != null) {
                    // For a modifier group, the parent id is cleared after conversion. This
                    // matches addEntityToPriceList, which does not collect that parent when
                    // isRKeeper is true.
                    if (isRKeeper && e.getType() == MappingConst.EXTERNAL_MENU_GROUP_TYPE_MODIFIER.getId()) {
                        // Для R-keeper группы модификаторов выгружаются без родителя
                        e.setParentId(null);
                    }
                    extMenu.menuGroups.add(e);
                } else if (!allowNullKeys) {
                    throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NoKeySpecifiedObject), entity));
                }
            } else if (entity instanceof Product) {
                Product product = (Product) entity;
                ExternalMenuItem menuItem = ExternalMenuItem.toExternal(product, mapping, isTaxCategoryFromPriceListLicensed);
                if (menuItem != null) {
                    // Products absent from the map keep their converted values. For a product
                    // found in the map, the price is overridden only when the item has one, while
                    // the included, dish-of-day and flyer flags are always copied from the item.
                    if (productToPriceListItem != null) {
                        PriceListItem priceItem = productToPriceListItem.get(product);
                        if (priceItem != null) {
                            if (priceItem.getPrice() != null) {
                                menuItem.setPrice(priceItem.getPrice());
                            }
                            menuItem.setIncludedInMenu(priceItem.isIncluded());
                            menuItem.setDishOfDay(priceItem.isDishOfDay());
                            menuItem.setFlyerProgram(priceItem.isFlyerProgram());
                        }
                    }
                    extMenu.menuItems.add(menuItem);
                } else if (!allowNullKeys) {
                    throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.NoKeySpecifiedObject), entity));
                }
            } else {
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnknownTypeForExport), entity.getClass().getName()));
            }
        }
    }

    /**
     * Recursively adds an entity and everything it depends on to allEntites: its parent chain and,
     * for products, their category, cooking place type and modifiers. The contains check removes
     * duplicates and also stops endless recursion when modifiers lead back to entities already
     * seen. Chain root groups, null entities and entities rejected by exportFilter are neither
     * added nor followed. As a side effect it can change stored group types through
     * changeGroupType.
     */
    public static void addEntityToPriceList(ProductTreeEntity entity, Set<PersistedEntity> allEntites,
                                            boolean isRKeeper, @Nullable ExportFilter exportFilter) {
        if (entity == null) {
            return;
        }
        if (allEntites.contains(entity)) {
            return;
        }
        if (entity instanceof ProductGroup && ((ProductGroup)entity).isChainRoot()) {
            return;
        }
        if (exportFilter != null && !exportFilter.includeEntity(entity)) {
            return;
        }
        // The entity is added before recursing, so any later path back to it stops at the contains
        // check.
        allEntites.add(entity);
        // When isRKeeper is true, a group of type MODIFIERS stops the upward walk; products and
        // other groups always climb. Example: a modifier product sits in MODIFIERS group G under
        // group D. The product adds G, but D is never reached from G.
        if (entity.getParent() != null) {
            // Для R-keeper родитель группы модификаторов не добавляется
            if (!isRKeeper || !(entity instanceof ProductGroup)
                    || ((ProductGroup)entity).getType() != ProductGroupType.MODIFIERS) {
                addEntityToPriceList(entity.getParent(), allEntites, isRKeeper, exportFilter);
            }
        }

        // Categories and cooking place types are added directly, bypassing the contains,
        // chain-root and includeEntity checks; cooking places pass only through
        // includeCookingPlaceType. When isRKeeper is true, modifier products contribute neither.
        if (!(entity instanceof ProductGroup) && entity instanceof Product){
            Product product = (Product)entity;
            if (product.getCategory() != null &&
                    (product.getType() != ProductType.MODIFIER || !isRKeeper)) {
                allEntites.add(product.getCategory());
            }
            if (product.getPlaceType() != null &&
                    (product.getType() != ProductType.MODIFIER || !isRKeeper)) {
                if (exportFilter == null || exportFilter.includeCookingPlaceType(product.getPlaceType())) {
                    allEntites.add(product.getPlaceType());
                }
            }
            // The parent group's stored type is set from the product: MODIFIERS for a modifier,
            // PRODUCTS otherwise. A group holding both kinds therefore ends up with the type of
            // the product processed last.
            if (product.getParent() != null) {
                changeGroupType(product.getParent(), product.getType() == ProductType.MODIFIER ?
                        ProductGroupType.MODIFIERS : ProductGroupType.PRODUCTS);
            }

            if (product.getAllModifiers() != null && !product.getAllModifiers().isEmpty()) {
                for (ChoiceBinding choice : product.getAllModifiers()) {
                    // For a group modifier, the group and its direct child groups are set to
                    // MODIFIERS, and its direct child products and groups are walked. The group
                    // itself is then added by the call after this block, just like a single
                    // modifier product.
                    if (choice.isGroupModifier()) {
                        ProductGroup modifierGroup = (ProductGroup)(choice.getModifier());
                        changeGroupType(modifierGroup, ProductGroupType.MODIFIERS);
                        for (Product mod : modifierGroup.getChildProducts()) {
                            addEntityToPriceList(mod, allEntites, isRKeeper, exportFilter);
                        }
                        for (ProductGroup gr : modifierGroup.getChildGroups()) {
                            changeGroupType(gr, ProductGroupType.MODIFIERS);
                            addEntityToPriceList(gr, allEntites, isRKeeper, exportFilter);
                        }
                    }
                    addEntityToPriceList(choice.getModifier(), allEntites, isRKeeper, exportFilter);
                }
            }
        }
    }

    /**
     * Writes the new type only when it differs. Outside a transaction the change runs in its own
     * transaction through runTransacted; inside one, it joins the caller's transaction and is
     * committed or rolled back with it.
     */
    private static void changeGroupType(ProductGroup group, ProductGroupType type) {
        if (group.getType() != type) {
            if (!RestoServiceLocator.get(EntityManager.class).isInsideTransaction()) {
                // Вне транзакции тип меняется в отдельной транзакции
                (RestoServiceLocator.get(EntityManager.class)).runTransacted(() -> group.setType(type));
            } else {
                group.setType(type);
            }
        }
    }

    public void setSkipNomenclature(Boolean skipNomenclature) {
        this.skipNomenclature = skipNomenclature;
    }

    /**
     * Returns one internal cooking place per held entry, in list order, as produced by toInternal
     * with the given strategy; an empty list gives an empty result.
     */
    @org.jetbrains.annotations.NotNull
    public List<CookingPlaceType> updateCookingPlaces(ImportResolvingStrategy resolvingStrategy) {
        List<CookingPlaceType> cookingPlaceUpdateList = Lists.newArrayList();
        for (ExternalCookingPlace extCookingPlace : getCookingPlaces()) {
            CookingPlaceType cookingPlaceType = extCookingPlace.toInternal(resolvingStrategy);
            cookingPlaceUpdateList.add(cookingPlaceType);
        }
        return cookingPlaceUpdateList;
    }

    /**
     * Same one-to-one conversion for product categories, each through its own toInternal with the
     * given strategy.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductCategory> updateProductCategories(ImportResolvingStrategy resolvingStrategy) {
        List<ProductCategory> categoryUpdateList = Lists.newArrayList();
        for (ExternalProductCategory category : getProductCategories()) {
            ProductCategory productCategory = category.toInternal(resolvingStrategy);
            categoryUpdateList.add(productCategory);
        }
        return categoryUpdateList;
    }

    /**
     * Same one-to-one conversion for menu items into products, keeping list order.
     */
    @org.jetbrains.annotations.NotNull
    public List<Product> updateMenuItems(ImportResolvingStrategy resolvingStrategy) {
        List<Product> productUpdateList = Lists.newArrayList();
        for (ExternalMenuItem menuItem : getMenuItems()) {
            Product product = menuItem.toInternal(resolvingStrategy);
            productUpdateList.add(product);
        }
        return productUpdateList;
    }

    /**
     * Groups are converted through the static ExternalMenuGroup.toInternal, one result per held
     * group, in list order.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductGroup> updateMenuGroups(ImportResolvingStrategy resolvingStrategy) {
        List<ProductGroup> productGroupUpdateList = Lists.newArrayList();
        for (ExternalMenuGroup menuGroup : getMenuGroups()) {
            ProductGroup productGroup = ExternalMenuGroup.toInternal(menuGroup, resolvingStrategy);
            productGroupUpdateList.add(productGroup);
        }
        return productGroupUpdateList;
    }

    /**
     * Payment types are converted through the static ExternalPaymentType.toInternal, one result
     * per entry.
     */
    @org.jetbrains.annotations.NotNull
    public List<PaymentType> updatePaymentTypes(ImportResolvingStrategy resolvingStrategy) {
        List<PaymentType> paymentUpdateList = Lists.newArrayList();
        for (ExternalPaymentType extPaymentType : getPaymentTypes()) {
            PaymentType type = ExternalPaymentType.toInternal(extPaymentType, resolvingStrategy);
            paymentUpdateList.add(type);
        }
        return paymentUpdateList;
    }

    /**
     * Calls ExternalMenuItem.setModifiers for every held menu item and returns nothing, so its
     * whole effect lies in that method.
     */
    public void updateModifiers(ImportResolvingStrategy resolvingStrategy) {
        for (ExternalMenuItem menuItem : getMenuItems()) {
            ExternalMenuItem.setModifiers(menuItem, resolvingStrategy);
        }
    }

    /**
     * When the fast menu is not skipped (a null flag counts as not skipped), all held pages are
     * converted together in a single call to ExternalFastMenuPage.toInternal.
     */
    public void updateFastMenu(ImportResolvingStrategy resolvingStrategy) {

        List<QuickLabels> quickLabelUpdateList = Lists.newArrayList();
        if (!shouldSkipFastMenu()) {
            quickLabelUpdateList.add(ExternalFastMenuPage.toInternal(getFastMenuPages(), resolvingStrategy));
        }
    }

    /**
     * Same one-to-one conversion for removal types through the static
     * ExternalRemovalType.toInternal.
     */
    public List<RemovalType> updateRemovalTypes(ImportResolvingStrategy resolvingStrategy) {
        List<RemovalType> removalUpdateList = Lists.newArrayList();
        for (ExternalRemovalType remType : getRemovalTypes()) {
            removalUpdateList.add(ExternalRemovalType.toInternal(remType, resolvingStrategy));
        }
        return removalUpdateList;
    }

    /**
     * Logged at the start of toExternal. It lists the request-level fields and raw skip flags,
     * where null shows as null rather than false, and leaves out the lists.
     */
    @Override
    public String toString() {
        return "ExternalMenu, departmentId: " + departmentId + ", clientType: " + clientType + ", " +
                "conception: " + conceptionCode + ", idAsExternalKey: " + idAsExternalKey +
                ", skipNomenclature: " + skipNomenclature +
                ", skipCookingPlaceTypes: " + skipCookingPlaceTypes + ", skipPaymentTypes: " + skipPaymentTypes +
                ", skipRemovalTypes: " + skipRemovalTypes + ", skipProductCategories: " + skipProductCategories +
                ", skipFastMenu: " + skipFastMenu + ", skipDiscountInfo: " + skipDiscountInfo;
    }

    /**
     * Runs only when MappingExportContext.isRKeeper accepts clientType; otherwise it returns at
     * once. Groups and items share one key space per kind: dish groups with dish items, and
     * modifier groups with modifier items. Example: a dish group with id 5 and a dish item with id
     * 5 fail as duplicates, while a modifier item with id 5 beside them passes.
     */
    public void validate() {
        if (!MappingExportContext.isRKeeper(clientType)) {
            return;
        }

        Map<Integer, ExternalMenuGroup> dishGroups = Maps.newHashMap();
        Map<Integer, ExternalMenuGroup> modifierGroups = Maps.newHashMap();
        Map<Integer, String> dishes = Maps.newHashMap();
        Map<Integer, String> modifiers = Maps.newHashMap();
        // Groups are registered first, so the items' checkParent calls below can find them in
        // dishGroups and modifierGroups.
        for (ExternalMenuGroup item : getMenuGroups()) {
            if (item.getType() == MappingConst.EXTERNAL_MENU_GROUP_TYPE_MODIFIER.getId()) {
                putKey(modifiers, item.getId(), item.getName(), item.getParentId(), MappingConst.R_KEEPER_MODIFIER.getName());
                modifierGroups.put(item.getId(), item);
            } else {
                putKey(dishes, item.getId(), item.getName(), item.getParentId(), MappingConst.R_KEEPER_DISH.getName());
                dishGroups.put(item.getId(), item);
            }
        }
        // An item's group must be a group of the same kind. A dish item pointing at a modifier
        // group fails, because that group is missing from dishGroups.
        for (ExternalMenuItem item : getMenuItems()) {
            if (item.getType() == MappingConst.EXTERNAL_MENU_ITEM_TYPE_MODIFIER.getId()) {
                putKey(modifiers, item.getId(), item.getName(), item.getGroupId(), MappingConst.R_KEEPER_MODIFIER.getName());
                checkParent(modifierGroups, item.getId(), item.getName(), item.getGroupId(), MappingConst.R_KEEPER_MODIFIER.getName());
            } else {
                putKey(dishes, item.getId(), item.getName(), item.getGroupId(), MappingConst.R_KEEPER_DISH.getName());
                checkParent(dishGroups, item.getId(), item.getName(), item.getGroupId(), MappingConst.R_KEEPER_DISH.getName());
            }
        }

        // Проверка на отсутствие циклической зависимости в группах
        for (ExternalMenuGroup item : getMenuGroups()) {
            // Each group is checked only against groups of its own kind, so a dish group whose
            // parent is a modifier group fails with FailedFindParentForGroup.
            if (item.getType() == MappingConst.EXTERNAL_MENU_GROUP_TYPE_MODIFIER.getId()) {
                validateObsession(item, modifierGroups);
            } else {
                validateObsession(item, dishGroups);
            }
        }
    }

    /**
     * A null parent means the item is at top level and passes. Otherwise the parent id must name a
     * group in the given map, and the error carries the table name, key, item name and parent id.
     */
    private static void checkParent(@org.jetbrains.annotations.NotNull Map<Integer, ExternalMenuGroup> groups, int key, @Nullable String name,
                                    Integer parentId, @org.jetbrains.annotations.NotNull String tableName) {
        if (parentId == null) {
            return;
        }
        ExternalMenuGroup group = groups.get(parentId);
        if (group == null) {
            LOG.error.format("Not found parent for table: %s, key: %d", tableName, key);
            throw DisplayableException.error(RestoServerErrors.NotFoundParentForTable, tableName, key, name, parentId);
        }
    }

    /**
     * Throws when the key was already registered with a non-null name, or when an entry names
     * itself as parent, for example key 7 with parentId 7. The map is updated before these checks,
     * so on failure the new name has already replaced the old one.
     */
    private static void putKey(@org.jetbrains.annotations.NotNull Map<Integer, String> keys, int key, @Nullable String name, Integer parentId,
                               @org.jetbrains.annotations.NotNull String tableName) {
        String oldName = keys.put(key, name);
        if (oldName != null) {
            LOG.error.format("Found key duplication for table: %s, key: %d", tableName, key);
            throw DisplayableException.error(RestoServerErrors.FoundKeyDuplicationForTable, tableName, key, name, oldName);
        }
        if (parentId != null && key == parentId) {
            LOG.error.format("Item: %d, name: %s have same parent", key, name);
            throw DisplayableException.error(RestoServerErrors.HaveSameParent, key, name);
        }
    }

    /**
     * Walks up from item through parent ids in the same-kind map and ends normally at a group with
     * a null parent. It throws when a parent id has no group, or when the walk returns to item or
     * to a group it has already passed.
     * For groups 1→2 and 2→1, starting at 1: the first step reaches 2, the next finds parent 1,
     * which equals item, and it throws.
     */
    private static void validateObsession(@org.jetbrains.annotations.NotNull ExternalMenuGroup item,
                                          @org.jetbrains.annotations.NotNull Map<Integer, ExternalMenuGroup> groups) {
        ExternalMenuGroup group = item;
        Set<Integer> visited = new HashSet<>();
        while (group.getParentId() != null) {
            ExternalMenuGroup parentGroup = groups.get(group.getParentId());
            if (parentGroup == null) {
                LOG.error.format("Failed find parent for group: %d, name: %s", group.getId(), group.getName());
                throw DisplayableException.error(RestoServerErrors.FailedFindParentForGroup, group.getId(), group.getName());
            }
            if (parentGroup.getId() == item.getId() || !visited.add(parentGroup.getId())) {
                LOG.error.format("Find obsession for group: %d, name: %s", group.getId(), group.getName());
                throw DisplayableException.error(RestoServerErrors.FindObsessionForGroup, group.getId(), group.getName());
            }
            group = parentGroup;
        }
    }

    /**
     * Returns the value cached at class load, with no database lookup on each call.
     */
    @org.jetbrains.annotations.NotNull
    public static PaymentSystem getPlastekPaymentSystem() {
        return PLASTEK_PAYMENT_SYSTEM;
    }
}
