/*
 * Holds the single stored set of venue-wide settings: cheque templates, kitchen timing, barcode
 * prefixes, cheque and open-price limits, prepay accounting targets and many feature flags. It
 * also seeds a new database with the admin role, the system and administrator users, the service
 * accounts and four EDI systems. The seeding constructor runs these steps in a fixed order, saves
 * itself, and then creates each service account through createSystemUser, which needs adminRole to
 * be set already. Other code reaches the stored instance through getCafe. Most setters place the
 * assignment between updating() and update(). Validation checks that the operational day close
 * time falls after the business day start, and that the VAT and local tax settings agree.
 */
package resto.front;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.ChartOfAccounts;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.localTax.LocalTax;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.reports.export1c.Export1CMapping;
import resto.back.store.DocumentSettings;
import resto.back.store.ProductItemCategory;
import resto.back.store.ReportOfQualitySettings;
import resto.back.store.TaxCategory;
import resto.back.store.TimePeakInterval;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.TerminalsSettings;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.maintenance.BackupSettings;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.delivery.DeliverySettings;
import resto.front.orderman.OrdermanSettings;
import resto.front.print.cheque.ChequePrintSettings;
import resto.front.sessionSettings.CafeSessionOperationalDayAdjustmentSetup;
import resto.front.sessionSettings.CafeSessionSettings;
import resto.front.setup.ReservesSettings;
import resto.front.vat.OverrideTaxCategory;
import resto.licensing.IikoBizRegistrationInfo;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.licensing.hardware.HardwareIdHelper;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.pbx.PbxSettings;
import resto.pbx.TapiSettings;
import resto.replication.ServerInstance;
import resto.security.passwords.DefaultPasswords;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.DayTime;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

import static java.lang.Math.min;
import static resto.db.PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID;
import static resto.db.PredefinedGuids.EDI_SYSTEM_INTERNAL_GUID;
import static resto.db.PredefinedGuids.EDI_SYSTEM_KONTUR_GUID;
import static resto.db.PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID;
import static resto.db.PredefinedGuids.ROLE_ADMIN;
import static resto.db.PredefinedGuids.USER_ADMIN;
import static resto.db.PredefinedGuids.USER_API_IMPORT;
import static resto.db.PredefinedGuids.USER_AUTOMATIC_OPERATIONS;
import static resto.db.PredefinedGuids.USER_DELIVERY;
import static resto.db.PredefinedGuids.USER_IIKO;
import static resto.db.PredefinedGuids.USER_IIKOMINI;
import static resto.db.PredefinedGuids.USER_PLUGIN_DEFAULT;
import static resto.db.PredefinedGuids.USER_SYSTEM;
import static resto.db.PredefinedGuids.USER_SYSTEM_INTEGRATION;
import static resto.db.PredefinedGuids.USER_SYSTEM_REMOTE;
import static resto.db.PredefinedGuids.USER_TRANSPORT;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_api_user;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_bill_footer;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_iiko_user;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_tax_id;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_automatic_operations;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_delivery;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_iikoBiz;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_iikomini;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_intergation;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_plugin_default;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_remote;
import static resto.localization.generated.RestoDbSetupResources.DBSetup_user_transport;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_EdiSystemNameExternalApiDefault;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_EdiSystemNameInternalDefault;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_EdiSystemNameKonturDefault;
import static resto.localization.generated.RestoDbSetupResources.DbSetup_EdiSystemNameUnspecifiedApiDefault;
import static resto.utils.DateUtils.MIN_DATE;
import static resto.utils.DateUtils.copyDate;

/**
 * Root cached entity loaded by PersistedEntityLoader and read back through getCafe. For most flag
 * and number fields, the value in the default annotation matches the Java initializer, so a fresh
 * object and the annotation describe the same starting state.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({
    "mapEntity2Camera",
    "terminalPasswordHash",
    "menu",
    "dummyCashRegister",
    "sessionClosePenaltyType",
    "allowAnonymous",
    "pointOfSaleId",
    "sessionCloseBonusType",
    "cashShortagePenaltyType",
    "ndsDistinguished",
    "quickLabels",
    "ordermanSettings"
})
public class CafeSetup extends PersistedEntity implements Validatable, WithSavedImage {
    // Used in this class only by createSystemUser, to warn when a predefined account cannot be
    // created because its id or login name is already taken.
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Built by the seeding constructor from the main chart id. It supplies the three default
    // accounts assigned right after it. getAccounts and getChartOfAccounts both return this same
    // object.
    private ChartOfAccounts chartOfAccounts;

    // Declared non-null and created on construction; the setter's parameter is also marked
    // non-null, so callers must not pass null.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CleanEventsSettings cleanEventsSettings = new CleanEventsSettings();

    // Has no initializer. The seeding constructor creates it, and getTerminalsSettings creates a
    // fresh one on first read if it is still null.
    @Updatable
    private TerminalsSettings terminalsSettings;
    // Marked DefaultNull, yet the seeding constructor always fills it. The setter allows it to be
    // replaced later.
    @DefaultNull
    private PenaltyOrBonusType inventoryShortagePenaltyType;
    // Assigned only in the seeding constructor and has no setter, so it is fixed once the entity
    // is created.
    private PenaltyOrBonusType deletionOfPrintedItemsPenaltyType;
    // Final, so it can be assigned only in a constructor: the no-argument one sets it to null and
    // the seeding one builds it from the header and footer templates. There is no setter, so
    // changes go through the object returned by getChequePrintSettings.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ChequePrintSettings chequePrintSettings;

    // The business day starts at 06:00 by default. validateOperationalDayTimes uses this start
    // time as the lower bound for the close time.
    @Updatable
    private BusinessDateSettings businessDateSettings = new BusinessDateSettings(DayTime.of(6, 0));

    // Its close time must be strictly later than the business day start, or validation reports an
    // error.
    @Updatable
    private OperationalDaySettings operationalDaySettings = new OperationalDaySettings(OperationalDaySettings.DEFAULT_CLOSE_TIME, true);

    // The seeding constructor saves a default mapping before the entity itself is saved, so the
    // reference points to a stored object.
    private Export1CMapping export1CMapping;

    // Created by the seeding constructor with local id 1 and the admin role. There is no setter in
    // this class.
    private User administrator;

    // Every account made by createSystemUser gets this role as both an extra role and its main
    // role. It must therefore be non-null before any of the create methods run.
    private Role adminRole;

    // Starts at MIN_DATE. The setter stores the result of copyDate rather than the caller's
    // argument.
    private Date periodStartDate = MIN_DATE;

    // A boxed Integer, so unlike the primitive settings it can hold null. Its default is 60 days.
    @Updatable
    private Integer periodLengthDays = 60;

    // Non-null and has no setter. Callers change reservation settings through the object returned
    // by getReservesSettings.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ReservesSettings reservesSettings = new ReservesSettings(60, 60, DayTime.of(19, 0));

    // The one image this entity owns. getImageIds reports its id through SavedImageUtil.
    @Updatable
    private SavedImageInfo restoImage;

    @Updatable
    private int minimalPinLength = 3;

    @Updatable
    @NotNull
    @OldName("documentsSettings")
    @org.jetbrains.annotations.NotNull
    private ReportOfQualitySettings reportOfQualitySettings = new ReportOfQualitySettings(1, "1", "", "");

    // The default for all three after-print and after-payment actions is to go back to the
    // previous page. Each action has its own setter.
    @Updatable
    private ActionAfterPrintType afterPrecheckTack = ActionAfterPrintType.PREVIOUSPAGE;

    @Updatable
    private ActionAfterPrintType afterPrintTack = ActionAfterPrintType.PREVIOUSPAGE;

    @Updatable
    private ActionAfterPaymentType afterPaymentTack = ActionAfterPaymentType.PREVIOUS_PAGE;

    // Barcode prefixes per kind of goods: 20 for weighed goods, 21 for piece goods and 29 for
    // service cheques by default. Each setter stores the value as given.
    @Updatable
    private int prefixBarcodeWeightGoods = 20;

    @Updatable
    private int prefixBarcodePieceGoods = 21;

    @Updatable
    private int prefixBarcodeServiceCheques = 29;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentSettings docSettings = new DocumentSettings();

    // This flag has a getter but no setter in this class, so it stays true unless it is loaded
    // with another value.
    @Updatable
    @DefaultBool(true)
    private boolean warnOnNegativeBalances = true;

    // Stop-list behaviour: strict mode and applying the stop list to groups both start off.
    @Updatable
    @DefaultBool(false)
    private boolean stopListIsStrict = false;
    @Updatable
    @DefaultBool(false)
    private boolean useStopListForGroup = false;
    @Updatable
    @DefaultBool(true)
    private boolean preventOrderEditAfterBill = true;
    @Updatable
    @DefaultBool(false)
    private boolean allowChangePaymentTypeForPartialRefund = false;

    @Updatable
    @DefaultBool(false)
    private boolean doNotAuthorizeBillCancellation = false;

    @Updatable
    @DefaultBool(false)
    private boolean useForeignNameForMenuAndBills = false;

    // May be null, so callers must check for null before comparing. minimalChequeSum, by contrast,
    // starts at zero.
    @Updatable
    @DefaultNull
    private BigDecimal maximalChequeSum;
    @Updatable
    @DefaultNumber(0)
    private BigDecimal minimalChequeSum = BigDecimal.ZERO;
    // Nullable like maximalChequeSum. Read and written through the paired accessors.
    @Updatable
    @DefaultNull
    private BigDecimal encashmentWarningSum;

    @Updatable
    @DefaultNumber(5)
    private final int maxInitialRealGuestCount = 5;

    @Updatable
    private BlockPageType blockPageType;
    @Updatable
    private BackupSettings backupSettings = new BackupSettings();
    // Compatibility flags for exchange with other systems. The first starts off and the second
    // starts on.
    @Updatable
    @DefaultBool(false)
    private boolean compatibilityWithRKeeper = false;
    @Updatable
    @DefaultBool(true)
    private boolean compatibilityWith1C = true;

    /**
     * Категория налога для категории предоплаты
     */
    @Updatable
    @Nullable
    private TaxCategory prepayTaxCategory;
    
    // Both item categories start as null and are set only through their setters, so readers must
    // expect null.
    @Updatable
    private ProductItemCategory prepayItemCategory;
    
    @Updatable
    private ProductItemCategory paymentItemCategory;
    
    @Updatable
    @DefaultBool(false)
    private boolean closeWindowAfterPrepay = false;

    @Updatable
    @DefaultBool(false)
    private boolean resetOrdersCounterAfterCafeSessionClose = false;

    @Updatable
    @DefaultBool(false)
    private boolean throughInputEnabled = false;

    @Updatable
    @DefaultBool(true)
    private boolean serveDishesAsFastAsPossible = true; // Подавать блюда как подговтавливаются

    // Course timing defaults: courses 2, 3 and 4 have delays of 20, 40 and 60 minutes, and the
    // high-course interval is also 20 minutes.
    @Updatable
    private CourseDishesCookingMode courseDishesCookingMode = CourseDishesCookingMode.START_COOKING_AFTER_DELAY;

    @Updatable
    @DefaultBool(true)
    private boolean autoServeCompletedDishes = true;   // подание по завершению на готовку

    @Updatable
    @DefaultBool(false)
    private boolean groupKitchenProdutsByCookingPlace = false;

    @Updatable
    @DefaultBool(false)
    private boolean showFullKitchenProductComment = false;

    @Updatable
    @DefaultBool(false)
    private boolean orderKitchenModifiersByFastCode = false;

    @Updatable
    @DefaultNumber(20)
    private int course2PrintToCookingDelayMinutes = 20;

    @Updatable
    @DefaultNumber(40)
    private int course3PrintToCookingDelayMinutes = 40;

    @Updatable
    @DefaultNumber(60)
    private int course4PrintToCookingDelayMinutes = 60;

    @Updatable
    @DefaultNumber(20)
    private int highCourseDelayIntervalMinutes = 20;

    // The overdue threshold is given in seconds: 90 seconds is a minute and a half.
    @Updatable
    @DefaultNumber(90)
    private int dishesOverdueIntervalSeconds = 90;

    /**
     * Уведомлять ли официантов о завершении приготовления блюда
     */
    @Updatable
    @DefaultBool(true)
    private boolean notifyWaitersOnCookingComplete = true;

    /**
     * Доступен ли дополнительный статус приготовленности блюда "упаковано"
     */
    @Updatable
    @DefaultBool(false)
    private boolean packedStatusOnCookingEnabled = false;

    // The PBX and TAPI settings are non-null and have no setters. They are changed through the
    // objects their getters return.
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private PbxSettings pbxSettings = new PbxSettings();

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private TapiSettings tapiSettings = new TapiSettings();

    // The default way of picking dishes is a short click with a popup.
    @Updatable
    private DishesSelectionMode dishesSelectionMode = DishesSelectionMode.SHORT_CLICK_WITH_POPUP;
    @Updatable
    @DefaultBool(true)
    private boolean allowChangeStatusSpecificDishByClickingName = true;

    // Non-null settings objects with no accessor in this class.
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private OrdermanSettings ordermanSettings = new OrdermanSettings();
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private WaiterDebtSettings waiterDebtSettings = new WaiterDebtSettings();
    // When this flag is false, validateLocalTaxes rejects any local tax marked as included in the
    // price.
    @Updatable
    @DefaultBool(true)
    private boolean includeNdsInDishPrice = true;

    @Updatable
    @DefaultBool(false)
    private boolean incomingInvoiceIsInvoiceRequired = false;

    // Built by the seeding constructor with local id 0. setSystemUser can replace it.
    private User systemUser;

    // Initialised with a new object even though the annotation is DefaultNull. A setter allows it
    // to be swapped.
    @Updatable
    @DefaultNull
    @OldName("closeCafeSessionSetup")
    private CafeSessionSettings cafeSessionSetup = new CafeSessionSettings();

    @Updatable
    private CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup
            = CafeSessionOperationalDayAdjustmentSetup.BY_CLOSE_TIME;

    // Defaults to true. Instances built for tests set it to false in the seeding constructor.
    @Updatable
    @DefaultBool(true)
    private boolean allowProcessSalesDocumentsThatBringsToNegativeBalances = true;
    @Updatable
    @DefaultBool(true)
    private boolean requirePrepayConfirmation = true;

    // The seeding constructor saves this object on its own before saving the entity.
    @Updatable
    @DefaultNull
    private DeliverySettings deliverySettings = new DeliverySettings();

    @Updatable
    @DefaultString("")
    private String loginScreenCustomerDisplayText = "";

    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnOrderStorno = false;

    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnPayInPayOut = false;

    // The country phone code is kept as text, with "7" as the default.
    @Updatable
    @DefaultString("7")
    private String countryPhoneCode = "7";

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    // Non-null, mutable list of peak time intervals, empty by default.
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<TimePeakInterval> timePeakIntervals = new ArrayList<>();

    @Updatable
    @DefaultNumber(900) // 15 минут по умолчанию
    private int beforeTimePeakModeChangeIntervalSeconds = 15 * 60;

    @Updatable
    @DefaultNumber(0)
    private int autoServicePrintDelaySeconds = 0;

    @Updatable
    @DefaultNumber(0)
    private int kitchenPrintDelaySeconds = 0;

    // A final, non-null set that starts empty, so entries can be added or removed but the set
    // itself cannot be replaced.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<OverrideTaxCategory> overrideTaxes = new HashSet<>();

    // Order type and requisite entry start as not required. The VAT invoice counter is never reset
    // by default.
    @Updatable
    private OrderTypeFillRequirements orderTypeFillRequirements = OrderTypeFillRequirements.NOT_REQUIRED;

    @Updatable
    private InputRequisitesType inputRequisitesType = InputRequisitesType.NOT_REQUIRED;

    @Updatable    
    private VatInvoiceNumberCounterResetPeriodType vatInvoiceNumberCounterResetPeriodType = VatInvoiceNumberCounterResetPeriodType.NEVER;

    @Updatable
    @DefaultBool(false)
    private boolean useCashDrawersMapping = false;

    @Updatable
    @DefaultBool(true)
    private boolean neverConfirmPermission = true;

    // Both cash flow categories may be null. Only the prepay one has accessors here.
    @DefaultNull
    @Updatable
    private CashFlowCategory defaultCashFlowCategory;

    @Updatable
    @Nullable
    @DefaultNull
    private CashFlowCategory prepayCashFlowCategory;

    // The seeding constructor fills these three accounts from the chart: cash assets for prepay
    // returns, revenues for invoice revenue, and cost of goods sold as the invoice target.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account prepayReturnAccount;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account defaultInvoiceRevenueAccount;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account defaultInvoiceAccountTo;

    @Updatable
    @DefaultBool(true)
    private boolean prepayReturnInAnotherCafeSession = true;

    @Updatable
    @DefaultBool(false)
    private boolean displayWaiterRevenueByDishes = false;

    // Unlike its neighbours, this flag carries no @Updatable mark.
    @DefaultBool(true)
    private boolean employeeSalaryDepartmentsEnabled = true;

    @Updatable
    private FractionalProductAmountMode fractionalProductAmountMode = FractionalProductAmountMode.ALLOWED;

    @Updatable
    @DefaultBool(false)
    private boolean closePersonalSessionWithOrdersForbidden = false;

    @Updatable
    @DefaultBool(false)
    private boolean shouldPrintServiceChequeOnOrderChangeTableOrItems = false;

    @Updatable
    @DefaultBool(false)
    private boolean editOrderIfFullPrepay = false;

    @Updatable
    @DefaultBool(false)
    private boolean hideZeroMutexModifiers = false;

    @Updatable
    @DefaultBool(false)
    private boolean displayRelativeNumberOfModifiers = false;

    @Updatable
    @DefaultBool(false)
    private boolean printVatInvoice = false; 

    // May be null at the annotation level, but the seeding constructor sets it to 1,000,000. The
    // lower limit starts at zero and is never null.
    @Updatable
    @Nullable
    @DefaultNull
    private BigDecimal maxOpenPriceLimit;
   
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private BigDecimal minOpenPriceLimit = BigDecimal.ZERO;

    // No-argument constructor marked with ConstructorWithoutArgs. Because chequePrintSettings is
    // final, this constructor must assign it, and it sets it to null. All other fields keep their
    // declared initializers.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CafeSetup() {
        chequePrintSettings = null;
    }

    // Seeds a new entity. When forTests is true, it also turns off processing of sales documents
    // that lead to negative balances, and it makes the admin role use the BYSESSION schedule.
    public CafeSetup(Guid id, boolean forTests) {
        super(id);
        // The three default accounts are taken from the freshly built chart, so the chart must
        // exist first.
        chartOfAccounts = new ChartOfAccounts(ChartOfAccounts.ID_MAIN_CHART);
        prepayReturnAccount = chartOfAccounts.getCashAssets();
        defaultInvoiceRevenueAccount = chartOfAccounts.getRevenuesAccount();
        defaultInvoiceAccountTo = chartOfAccounts.getCostOfGoodsSold();
        terminalsSettings = new TerminalsSettings();
        // The default mapping is saved before this entity refers to it.
        this.export1CMapping = Export1CMapping.createDefault();
        this.export1CMapping.save();

        if(forTests) {
            this.allowProcessSalesDocumentsThatBringsToNegativeBalances = false;
        }

        // Both penalty types are built with a Guid.named id, zero amount and localized full and
        // short names.
        deletionOfPrintedItemsPenaltyType = new PenaltyOrBonusType(
            Guid.named("deletionOfPrintedItemsPenaltyType"),
            RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems,
            true,
            RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems_short,
            BigDecimal.ZERO,
            null,
            true);
        
        inventoryShortagePenaltyType = new PenaltyOrBonusType(Guid.named("inventoryShortagePenaltyType"),
                RestoDbSetupResources.DBSetup_penalty_inventoryShortage, true, RestoDbSetupResources.DBSetup_penalty_inventoryShortage_short, BigDecimal.ZERO, null, true);
        // The admin role gets its schedule type from getRoleScheduleType and is saved before it is
        // stored in adminRole.
        Role role = new Role(ROLE_ADMIN.getId(), RestoDbSetupResources.DBSetup_role_admin, ROLE_ADMIN.getSystemName(), getRoleScheduleType(forTests));
        role.setAdministrator(true);
        role.save();
        adminRole = role;
        // Creates the four EDI systems. Each is saved as soon as it is built.
        createEdiSystems();

        systemUser = new User(
                USER_SYSTEM.getId(),
                "System",
                null, null, null, false, false, false, true);
        // по умолчанию системному пользователю назначим id = 0
        systemUser.setLocalId(0);

        // The administrator gets the admin role as both an extra role and its main role, plus the
        // default admin password hash.
        administrator = new User(USER_ADMIN.getId(), RestoDbSetupResources.DBSetup_user_admin, null, null, null, false, false, true, true);
        administrator.setAdministrator(true);
        administrator.setLoginName(USER_ADMIN.getSystemName());
        administrator.setPasswordHash(DefaultPasswords.ADMIN.getSha1Hash());
        // по умолчанию администратору назначим id = 1
        administrator.setLocalId(1);
        administrator.addRole(adminRole);
        administrator.setMainRole(adminRole);

        // Настройки для печати
        String lineSeparator = System.getProperty("line.separator", "\r\n");
        StringBuilder bld = new StringBuilder();
        // The bill header template holds the ${CompanyName}, ${LegalName} and ${TaxId}
        // placeholders between two rows of asterisks. The tax id label is localized.
        bld.append("******************************************").append(lineSeparator);
        bld.append("${CompanyName} ----- ${LegalName}         ").append(lineSeparator);
        bld.append(LocalizationUtil.getMessage(DBSetup_tax_id)).append(" ${TaxId}                              ").append(lineSeparator);
        bld.append("******************************************").append(lineSeparator);
        final String billHeader = bld.toString();

        // The bill footer is a single localized line.
        bld = new StringBuilder();
        bld.append(LocalizationUtil.getMessage(DBSetup_bill_footer)).append(lineSeparator);
        final String billFooter = bld.toString();

        // The report header carries ${LegalName} and ${TaxId} between rows of dashes.
        bld = new StringBuilder();
        bld.append("------------------------------------------").append(lineSeparator);
        bld.append("${LegalName}                              ").append(lineSeparator);
        bld.append(LocalizationUtil.getMessage(DBSetup_tax_id)).append(" ${TaxId}                              ").append(lineSeparator);
        bld.append("------------------------------------------").append(lineSeparator);
        final String reportHeader = bld.toString();

        // All three templates are ready at this point, so the final field can be assigned.
        chequePrintSettings = new ChequePrintSettings(
            billHeader,
            billFooter,
            reportHeader
        );
        maxOpenPriceLimit = new BigDecimal(1000000);
        // Delivery settings are saved before the entity, and the entity is saved before the
        // service accounts below are created.
        deliverySettings.save();
        save();

        // Each of these calls goes through createSystemUser and gets the next free local id. Their
        // order therefore sets the ids: if only 0 and 1 were taken, the integration user would get
        // 2, the remote user 3, and so on.
        createSystemIntegrationUser();
        createSystemRemoteUser();
        createDeliveryUser();
        createTransportUser();
        createApiImportUser();
        createIikoUser();
        createIikoMiniUser();
        createPluginUserDefault();
        createAutomaticOperationsUser();
    }

    // Builds and saves one EDI system per predefined id, each with its own type and localized
    // default name. Unlike createSystemUser, this method does not check whether an id already
    // exists.
    private void createEdiSystems() {
        new EdiSystem(
                        EDI_SYSTEM_INTERNAL_GUID.getId(),
                        EdiSystemType.INTERNAL_EDI_SYSTEM,
                        DbSetup_EdiSystemNameInternalDefault
                ).save();
                
        new EdiSystem(
                        EDI_SYSTEM_KONTUR_GUID.getId(),
                        EdiSystemType.KONTUR_EDI_SYSTEM,
                        DbSetup_EdiSystemNameKonturDefault
                ).save();
        
        new EdiSystem(
                        EDI_SYSTEM_EXTERNAL_API_GUID.getId(),
                        EdiSystemType.EXTERNAL_EDI_SYSTEM,
                        DbSetup_EdiSystemNameExternalApiDefault
                ).save();
        
        new EdiSystem(
                        EDI_SYSTEM_UNSPECIFIED_API_GUID.getId(),
                        EdiSystemType.UNSPECIFIED_EDI_SYSTEM,
                        DbSetup_EdiSystemNameUnspecifiedApiDefault
                ).save();
    }

    // The password comes from this host's MAC addresses, so the same set of addresses always gives
    // the same password. A host with no addresses falls back to the default integration password.
    public void createSystemIntegrationUser() {
        createSystemUser(
                USER_SYSTEM_INTEGRATION.getId(),
                USER_SYSTEM_INTEGRATION.getSystemName(),
                DBSetup_user_intergation,
                generatePasswordByMacAddresses()
        );
    }

    // Passing a null password leaves the new account without a password hash.
    private void createSystemRemoteUser() {
        createSystemUser(
                USER_SYSTEM_REMOTE.getId(),
                USER_SYSTEM_REMOTE.getSystemName(),
                DBSetup_user_remote,
                null
        );
    }

    private void createAutomaticOperationsUser() {
        createSystemUser(
                USER_AUTOMATIC_OPERATIONS.getId(),
                USER_AUTOMATIC_OPERATIONS.getSystemName(),
                DBSetup_user_automatic_operations,
                null
        );
    }

    // createSystemUser returns null when the account already exists, so the plugin flag and PIN
    // are set only on an account created by this call. They are written in a second
    // updating()/update() round after the account is stored.
    public void createDeliveryUser() {
        User user = createSystemUser(
                USER_DELIVERY.getId(),
                USER_DELIVERY.getSystemName(),
                DBSetup_user_delivery,
                DefaultPasswords.DELIVERY.getRaw()
        );
        if (user != null) {
            user.updating();
            user.setPluginUser(true);
            user.setPin("12344321");
            user.update();
        }
    }

    // Same pattern as the delivery user: the plugin flag and PIN are applied only when the account
    // was just created.
    private void createTransportUser() {
        User user = createSystemUser(
                USER_TRANSPORT.getId(),
                USER_TRANSPORT.getSystemName(),
                DBSetup_user_transport,
                DefaultPasswords.TRANSPORT.getRaw()
        );
        if (user != null) {
            user.updating();
            user.setPluginUser(true);
            user.setPin("43821");
            user.update();
        }
    }

    // Creates the API import account with its default password. If the id or login name is already
    // taken, nothing happens.
    public void createApiImportUser() {
        createSystemUser(
                USER_API_IMPORT.getId(),
                USER_API_IMPORT.getSystemName(),
                DBSetup_api_user,
                DefaultPasswords.API_IMPORT.getRaw()
        );
    }

    // Returns the new account, or null if the id or login name is already taken.
    @Nullable
    public User createIikoUser() {
        return createSystemUser(
                USER_IIKO.getId(),
                USER_IIKO.getSystemName(),
                DBSetup_iiko_user,
                null
        );
    }

    // The Guid is derived from the e-mail address, which also serves as the login. A second call
    // with the same e-mail stops at the id check and leaves the existing account as it is. A newly
    // created account has the system flag cleared and gets its name, e-mail and phone from the
    // registration.
    public void createIikoBizUser(IikoBizRegistrationInfo registrationInfo) {
        User user = createSystemUser(
                Guid.named(registrationInfo.getUserEmail()),
                registrationInfo.getUserEmail(),
                DBSetup_user_iikoBiz,
                registrationInfo.getPassword()
        );
        if (user != null) {
            user.updating();
            user.setSystem(false);
            user.setNameLocal(registrationInfo.getUserName());
            user.setEmail(registrationInfo.getUserEmail());
            user.setPhone(registrationInfo.getPhone());
            user.update();
        }
    }

    // Created without a password and without any follow-up changes.
    private void createIikoMiniUser() {
        createSystemUser(
                USER_IIKOMINI.getId(),
                USER_IIKOMINI.getSystemName(),
                DBSetup_user_iikomini,
                null
        );
    }

    // Created without a password. If the account is new, it is then marked as a plugin user.
    private void createPluginUserDefault() {
        User user = createSystemUser(
                USER_PLUGIN_DEFAULT.getId(),
                USER_PLUGIN_DEFAULT.getSystemName(),
                DBSetup_user_plugin_default,
                null
        );
        if (user != null) {
            user.updating();
            user.setPluginUser(true);
            user.update();
        }
    }

    // Creates an administrator-level account with the admin role. It returns null, and logs a
    // warning, when the Guid already exists or another user has exactly the same login name (a
    // case-sensitive equals check). The local id is one more than the highest existing one: with
    // ids 0, 1 and 5 in use, the new account gets 6; with no users at all, the starting value of
    // -1 gives 0.
    @Nullable
    private User createSystemUser(Guid guid, String loginName, LocalizedMessages userNameResId, @Nullable String password) {
        // The id is checked first, so a taken Guid returns before the full user list is loaded.
        if (RestoServiceLocator.get(EntityManager.class).get(User.class, guid) != null) {
            LOG.warn.format("User with id %s already exists. Cannot create user '%s'.", guid, loginName);
            return null;
        }
        // One pass over all users does both the login name check and the search for the highest
        // local id.
        Collection<User> users = RestoServiceLocator.get(EntityManager.class).getAll(User.class);
        int maxLocalId = -1;
        for (User user : users) {
            if (loginName.equals(user.getLoginName())) {
                LOG.warn.format("User with loginName %s already exists. Cannot create user.", loginName);
                return null;
            }
            if (maxLocalId < user.getLocalId()) {
                maxLocalId = user.getLocalId();
            }
        }
        maxLocalId++;
        User user = new User(guid, userNameResId, null, null, null, false, false, true, true);
        user.updating();
        user.setLoginName(loginName);
        // With a null password, no hash is set. Otherwise the raw password is encoded with
        // RestoPasswordEncoder.
        if (password != null) {
            user.setPasswordHash(RestoPasswordEncoder.encodeRaw(password));
        }
        user.setLocalId(maxLocalId);
        user.setAdministrator(true);
        user.addRole(adminRole);
        user.setMainRole(adminRole);
        // The account is stored here. Callers that change it afterwards must open their own
        // updating()/update() round.
        user.mergeSaveOrUpdate();
        return user;
    }

    // The returned set holds at most the id of restoImage, as built by SavedImageUtil.
    @Override
    public Set<Guid> getImageIds() {
        return SavedImageUtil.makeImageIdSet(restoImage);
    }

    private static String generatePasswordByMacAddresses() {
        List<String> availableMacAddresses = HardwareIdHelper.getAvailableMacAddresses();
        return generatePasswordByMacAddresses(availableMacAddresses);
    }

    // Turns a set of MAC addresses into a password of at most ten characters that does not depend
    // on their order. Each address is upper-cased with Locale.ROOT, the list is sorted and
    // concatenated, hashed with SHA-1, and the first ten characters of the hash are kept. For
    // example, "aa-bb" and "11-22" become "11-22AA-BB" before hashing, whichever order they came
    // in.
    private static String generatePasswordByMacAddresses(Collection<String> availableMacAddresses) {
        // A null or empty list cannot be hashed in a meaningful way, so the default integration
        // password is returned instead.
        if (availableMacAddresses == null || availableMacAddresses.isEmpty()) {
            return DefaultPasswords.SYSTEM_INTEGRATION.getRaw();
        }

        List<String> macs = Lists.newArrayList();
        for (String availableMacAddress : availableMacAddresses) {
            macs.add(availableMacAddress.toUpperCase(Locale.ROOT));
        }

        StringBuilder totalMac = new StringBuilder();
        // Sorting after upper-casing means the same addresses in any order, or in any letter case,
        // give the same hash.
        Collections.sort(macs);
        for (String mac : macs) {
            totalMac.append(mac);
        }

        String hash = HashUtils.sha1Hash(totalMac.toString());
        // min keeps substring in bounds if the hash is ever shorter than ten characters.
        return hash.substring(0, min(hash.length(), 10));
    }

    // Test instances and installations licensed for the full edition module get BYSESSION. All
    // others get BYTIME.
    private RoleScheduleType getRoleScheduleType(boolean forTests) {
        return forTests || LicenseService.isModulePresent(ModuleId.FULL_EDITION.getValue()) ?
                RoleScheduleType.BYSESSION : RoleScheduleType.BYTIME;
    }

    // Looks up the single stored CafeSetup through the EntityManager. This is how the
    // rest of the code reaches these settings.
    public static CafeSetup getCafe() {
        return RestoServiceLocator.get(EntityManager.class)
                .getSingleton(CafeSetup.class);
    }

    public BusinessDateSettings getBusinessDateSettings() {
        return businessDateSettings;
    }

    public OperationalDaySettings getOperationalDaySettings() {
        return operationalDaySettings;
    }

    public ChartOfAccounts getAccounts() {
        return chartOfAccounts;
    }

    // Creates a settings object in memory when the field is null. The new object is not wrapped in
    // updating()/update().
    public TerminalsSettings getTerminalsSettings() {
        if (terminalsSettings == null)
            terminalsSettings = new TerminalsSettings();
        return terminalsSettings;
    }

    public Export1CMapping getExport1CMapping() {
        return export1CMapping;
    }

    // The setters from here on follow the same pattern: call updating(), assign the field, then
    // call update().
    public void setExport1CMapping(Export1CMapping export1CMapping) {
        updating();
        this.export1CMapping = export1CMapping;
        update();
    }

    public PenaltyOrBonusType getDeletionOfPrintedItemsPenaltyType() {
        return deletionOfPrintedItemsPenaltyType;
    }

    // Decides the name in three cases. Before the entities are loaded it returns an empty string.
    // In a chain it returns the corporation name. Otherwise it returns the name of the current
    // node's single department, or an empty string when that node has no single department.
    @org.jetbrains.annotations.NotNull
    public static String getCompanyName() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // entities are not loaded yet, just return empty string as stub
        if (!em.isEntitiesLoaded()) {
            return "";
        }
        if (ServerInstance.isChain()) {
            String name = CorporationService.getCorporation().getName();
            return name;
        } else {
            DepartmentEntity department = em.getSingleton(ServerInstance.class).getCurrentNode().getSingleDepartmentOrNull();
            return department != null ? department.getName() : "";
        }
    }

    public User getAdministrator() {
        return administrator;
    }

    // Runs the checks meant for user edits. The cheque header and footer check runs first, through
    // its own method. The day-time and local-tax errors are then collected into one
    // SimpleValidationInfo and passed to assertNoErrors together, so the user sees both kinds of
    // error at once.
    public void validateUserInput() {
        chequePrintSettings.validateHeaderAndFooter();

        SimpleValidationInfo info = new SimpleValidationInfo();

        validateOperationalDayTimes(info);
        validateLocalTaxes(info);

        ValidationInfoUtils.assertNoErrors(info);
    }

    // Compares the business day start time with the operational day close time. A missing close
    // time is one error. A close time that is not strictly later is another: with a start of
    // 06:00, a close of 06:00 or 05:00 is rejected and 06:30 passes.
    private void validateOperationalDayTimes(ValidationInfo info) {
        LocalTime start = this.getBusinessDateSettings().getDayStartTime().toLocalTime();
        LocalTime end = this.getOperationalDaySettings().getDayCloseTime();

        if (end == null) {
            info.error(LocalizationUtil.getMessage(RestoServerErrors.CafeSetup_error_operday_end_time_missed), null);
        }
        else if (!end.isAfter(start)) {
            info.error(LocalizationUtil.getMessage(resto.localization.generated.RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time), null);
        }
    }

    // Applies only when VAT is not included in dish prices. It collects the names of non-deleted
    // local taxes that are included in the price, each in quotes and joined by ", ". For example,
    // taxes A and B give "A", "B" in the message. An empty result adds no error.
    private void validateLocalTaxes(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (!includeNdsInDishPrice) {
            String localTaxesIncludedInPrice = RestoServiceLocator.get(EntityManager.class)
                    .getAllNotDeletedCopy(LocalTax.class)
                    .stream()
                    .filter(LocalTax::isIncludedInPrice)
                    .map(localTax -> String.format("\"%s\"", localTax.getName()))
                    .collect(Collectors.joining(", "));
            if (!localTaxesIncludedInPrice.isEmpty())
                info.error(LocalizationUtil.getMessage(RestoServerErrors.LocalTaxIncludedInPriceButVatIsNotIncludedInPrice, localTaxesIncludedInPrice));
        }
    }

    public User getSystemUser() {
        return systemUser;
    }

    public BigDecimal getEncashmentWarningSum() {
        return encashmentWarningSum;
    }

    public void setEncashmentWarningSum(BigDecimal encashmentWarningSum) {
        updating();
        this.encashmentWarningSum = encashmentWarningSum;
        update();
    }

    public BigDecimal getMaximalChequeSum() {
        return maximalChequeSum;
    }

    public void setMaximalChequeSum(BigDecimal maximalChequeSum) {
        updating();
        this.maximalChequeSum = maximalChequeSum;
        update();
    }

    public BigDecimal getMinimalChequeSum() {
        return minimalChequeSum;
    }

    public void setMinimalChequeSum(BigDecimal minimalChequeSum) {
        updating();
        this.minimalChequeSum = minimalChequeSum;
        update();
    }

    public boolean isStopListIsStrict() {
        return stopListIsStrict;
    }

    public void setStopListIsStrict(boolean stopListIsStrict) {
        updating();
        this.stopListIsStrict = stopListIsStrict;
        update();
    }

    public boolean isUseStopListForGroup() {
        return useStopListForGroup;
    }

    public void setUseStopListForGroup(boolean useStopListForGroup) {
        updating();
        this.useStopListForGroup = useStopListForGroup;
        update();
    }

    public boolean isPreventOrderEditAfterBill() {
        return preventOrderEditAfterBill;
    }

    public void setPreventOrderEditAfterBill(boolean preventOrderEditAfterBill) {
        updating();
        this.preventOrderEditAfterBill = preventOrderEditAfterBill;
        update();
    }

    public boolean isAllowChangePaymentTypeForPartialRefund() {
        return allowChangePaymentTypeForPartialRefund;
    }

    public void setAllowChangePaymentTypeForPartialRefund(boolean allowChangePaymentTypeForPartialRefund) {
        updating();
        this.allowChangePaymentTypeForPartialRefund = allowChangePaymentTypeForPartialRefund;
        update();
    }
    
    public boolean isDoNotAuthorizeBillCancellation() {
        return doNotAuthorizeBillCancellation;
    }
    
    public void setDoNotAuthorizeBillCancellation(boolean doNotAuthorizeBillCancel) {
        this.updating();
        this.doNotAuthorizeBillCancellation = doNotAuthorizeBillCancel;
        this.update();
    }

    public boolean isUseForeignNameForMenuAndBills() {
        return useForeignNameForMenuAndBills;
    }

    public void setUseForeignNameForMenuAndBills(boolean useForeignNameForMenuAndBills) {
        updating();
        this.useForeignNameForMenuAndBills = useForeignNameForMenuAndBills;
        update();
    }

    public void setSystemUser(User systemUser) {
        updating();
        this.systemUser = systemUser;
        update();
    }

    public Role getAdminRole() {
        return adminRole;
    }

    public void setAdminRole(Role adminRole) {
        updating();
        this.adminRole = adminRole;
        update();
    }

    public PenaltyOrBonusType getInventoryShortagePenaltyType() {
        return inventoryShortagePenaltyType;
    }

    public void setInventoryShortagePenaltyType(PenaltyOrBonusType inventoryShortagePenaltyType) {
        updating();
        this.inventoryShortagePenaltyType = inventoryShortagePenaltyType;
        update();
    }

    public SavedImageInfo getRestoImage() {
        return restoImage;
    }

    public void setRestoImage(SavedImageInfo restoImage) {
        this.restoImage = restoImage;
    }

    @org.jetbrains.annotations.NotNull
    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    // The argument must be non-null. The field stores what copyDate returns.
    public void setPeriodStartDate(@org.jetbrains.annotations.NotNull Date periodStartDate) {
        updating();
        this.periodStartDate = copyDate(periodStartDate);
        update();
    }

    public Integer getPeriodLengthDays() {
        return periodLengthDays;
    }

    public void setPeriodLengthDays(Integer periodLengthDays) {
        updating();
        this.periodLengthDays = periodLengthDays;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public ReservesSettings getReservesSettings() {
        return reservesSettings;
    }

    // The legal name, address and tax id are all empty in a chain edition. Otherwise they come
    // from the legal entity in the corporate hierarchy.
    public String getLegalName() {
        if (EditionManager.INSTANCE.current().isChain()) {
            return "";
        } else {
            return CorporationService.getRMSCorporatedHierarchy().getJurPerson().getName();
        }
    }

    public String getLegalAddress() {
        if (EditionManager.INSTANCE.current().isChain()) {
            return "";
        } else {
            return CorporationService.getRMSCorporatedHierarchy().getJurPerson().getAddress();
        }
    }

    public String getTaxId() {
        if (EditionManager.INSTANCE.current().isChain()) {
            return "";
        } else {
            return CorporationService.getRMSCorporatedHierarchy().getJurPerson().getInn();
        }
    }

    public int getMinimalPinLength() {
        return minimalPinLength;
    }

    public void setMinimalPinLength(int minimalPinLength) {
        this.minimalPinLength = minimalPinLength;
    }

    public ActionAfterPrintType getAfterPrecheckTack() {
        return afterPrecheckTack;
    }

    public void setAfterPrecheckTack(ActionAfterPrintType afterPrecheckTack) {
        updating();
        this.afterPrecheckTack = afterPrecheckTack;
        update();
    }

    public ActionAfterPaymentType getAfterPaymentTack() {
        return afterPaymentTack;
    }

    public void setAfterPaymentTack(ActionAfterPaymentType afterPaymentTack) {
        updating();
        this.afterPaymentTack = afterPaymentTack;
        update();
    }

    public ActionAfterPrintType getAfterPrintTack() {
        return afterPrintTack;
    }

    public void setAfterPrintTack(ActionAfterPrintType afterPrintTack) {
        updating();
        this.afterPrintTack = afterPrintTack;
        update();
    }

    public int getPrefixBarcodeWeightGoods() {
        return prefixBarcodeWeightGoods;
    }

    public void setPrefixBarcodeWeightGoods(int prefixBarcodeWeightGoods) {
        updating();
        this.prefixBarcodeWeightGoods = prefixBarcodeWeightGoods;
        update();
    }

    public int getPrefixBarcodePieceGoods() {
        return prefixBarcodePieceGoods;
    }

    public void setPrefixBarcodePieceGoods(int prefixBarcodePieceGoods) {
        updating();
        this.prefixBarcodePieceGoods = prefixBarcodePieceGoods;
        update();
    }

    public int getPrefixBarcodeServiceCheques() {
        return prefixBarcodeServiceCheques;
    }

    public void setPrefixBarcodeServiceCheques(int prefixBarcodeServiceCheques) {
        updating();
        this.prefixBarcodeServiceCheques = prefixBarcodeServiceCheques;
        update();
    }

    public ChartOfAccounts getChartOfAccounts() {
        return chartOfAccounts;
    }

    @org.jetbrains.annotations.NotNull
    public CleanEventsSettings getCleanEventsSettings() {
        return cleanEventsSettings;
    }

    public void setCleanEventsSettings(@org.jetbrains.annotations.NotNull CleanEventsSettings cleanEventsSettings) {
        updating();
        this.cleanEventsSettings = cleanEventsSettings;
        update();
    }

    // Static lookup of the department id from the corporate hierarchy. It does not use any field
    // of this entity.
    public static String getDepartmentId() {
        return CorporationService.getRMSCorporatedHierarchy().getDepartment().getDepartmentId();
    }

    @org.jetbrains.annotations.NotNull
    public ReportOfQualitySettings getReportOfQualitySettings() {
        return reportOfQualitySettings;
    }

    public void setReportOfQualitySettings(@org.jetbrains.annotations.NotNull ReportOfQualitySettings reportOfQualitySettings) {
        this.reportOfQualitySettings = reportOfQualitySettings;
    }

    @org.jetbrains.annotations.NotNull
    public DocumentSettings getDocSettings() {
        return docSettings;
    }

    public void setDocSettings(@org.jetbrains.annotations.NotNull DocumentSettings docSettings) {
        this.docSettings = docSettings;
    }

    public BlockPageType getBlockPageType() {
        return blockPageType;
    }

    public void setBlockPageType(BlockPageType blockPageType) {
        updating();
        this.blockPageType = blockPageType;
        update();
    }

    public BackupSettings getBackupSettings() {
        return backupSettings;
    }

    public void setBackupSettings(BackupSettings backupSettings) {
        updating();
        this.backupSettings = backupSettings;
        update();
    }

    // Returns null in a chain edition. Otherwise it returns the department's VAT accumulator
    // account, so callers must check for null.
    public Account getNdsAccount() {
        if (EditionManager.INSTANCE.current().isChain()) {
            return null;
        } else {
            return CorporationService.getRMSCorporatedHierarchy().getDepartment().getVatAccumulator();
        }
    }

    public boolean isWarnOnNegativeBalances() {
        return warnOnNegativeBalances;
    }

    public boolean isAllowProcessSalesDocumentsThatBringsToNegativeBalances() {
        return allowProcessSalesDocumentsThatBringsToNegativeBalances;
    }

    public void setAllowProcessSalesDocumentsThatBringsToNegativeBalances(boolean flag) {
        updating();
        this.allowProcessSalesDocumentsThatBringsToNegativeBalances = flag;
        update();
    }

    public CafeSessionSettings getCafeSessionSetup() {
        return cafeSessionSetup;
    }

    public void setCafeSessionSetup(CafeSessionSettings cafeSessionSetup) {
        this.cafeSessionSetup = cafeSessionSetup;
    }

    public CafeSessionOperationalDayAdjustmentSetup getCafeSessionOperationalDayAdjustmentSetup() {
        return cafeSessionOperationalDayAdjustmentSetup;
    }

    public void setCafeSessionOperationalDayAdjustmentSetup(
            CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup) {
        this.cafeSessionOperationalDayAdjustmentSetup = cafeSessionOperationalDayAdjustmentSetup;
    }

    // The Validatable hook checks only the operational day times. validateUserInput also checks
    // the cheque header and footer and the local taxes.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        validateOperationalDayTimes(info);
    }

    public boolean isCompatibilityWithRKeeper() {
        return compatibilityWithRKeeper;
    }

    public void setCompatibilityWithRKeeper(boolean compatibilityWithRKeeper) {
        updating();
        this.compatibilityWithRKeeper = compatibilityWithRKeeper;
        update();
    }

    public boolean isCompatibilityWith1C() {
        return compatibilityWith1C;
    }

    public void setCompatibilityWith1C(boolean compatibilityWith1C) {
        updating();
        this.compatibilityWith1C = compatibilityWith1C;
        update();
    }

    @Nullable
    public TaxCategory getPrepayTaxCategory() {
        return prepayTaxCategory;
    }

    public void setPrepayTaxCategory(@Nullable TaxCategory prepayTaxCategory) {
        updating();
        this.prepayTaxCategory = prepayTaxCategory;
        update();
    }

    public ProductItemCategory getPrepayItemCategory() {
        return prepayItemCategory;
    }

    public void setPrepayItemCategory(ProductItemCategory prepayItemCategory) {
        updating();
        this.prepayItemCategory = prepayItemCategory;
        update();
    }

    public ProductItemCategory getPaymentItemCategory() {
        return paymentItemCategory;
    }

    public void setPaymentItemCategory(ProductItemCategory paymentItemCategory) {
        updating();
        this.paymentItemCategory = paymentItemCategory;
        update();
    }

    public boolean isRequirePrepayConfirmation() {
        return requirePrepayConfirmation;
    }

    public void setRequirePrepayConfirmation(boolean requirePrepayConfirmation) {
        this.requirePrepayConfirmation = requirePrepayConfirmation;
    }

    public boolean isCloseWindowAfterPrepay() {
        return this.closeWindowAfterPrepay;
    }

    public void setCloseWindowAfterPrepay(boolean closeWindowAfterPrepay) {
        this.closeWindowAfterPrepay = closeWindowAfterPrepay;
    }

    public boolean isPackedStatusOnCookingEnabled() {
        return packedStatusOnCookingEnabled;
    }

    public void setPackedStatusOnCookingEnabled(boolean packedStatusOnCookingEnabled) {
        this.updating();
        this.packedStatusOnCookingEnabled = packedStatusOnCookingEnabled;
        this.update();
    }

    public DeliverySettings getDeliverySettings() {
        return deliverySettings;
    }

    public void setDeliverySettings(DeliverySettings deliverySettings) {
        this.deliverySettings = deliverySettings;
    }

    public boolean isShouldPrintServiceChequeOnOrderStorno() {
        return shouldPrintServiceChequeOnOrderStorno;
    }

    public void setShouldPrintServiceChequeOnOrderStorno(boolean shouldPrintServiceChequeOnOrderStorno) {
        this.shouldPrintServiceChequeOnOrderStorno = shouldPrintServiceChequeOnOrderStorno;
    }

    public boolean isShouldPrintServiceChequeOnPayInPayOut() {
        return shouldPrintServiceChequeOnPayInPayOut;
    }

    public void setShouldPrintServiceChequeOnPayInPayOut(boolean shouldPrintServiceChequeOnPayInPayOut) {
        this.shouldPrintServiceChequeOnPayInPayOut = shouldPrintServiceChequeOnPayInPayOut;
    }

    // Returns the final object, which is null only on an instance made through the no-argument
    // constructor before the loader fills it.
    @org.jetbrains.annotations.NotNull
    public ChequePrintSettings getChequePrintSettings() {
        return chequePrintSettings;
    }

    @org.jetbrains.annotations.NotNull
    public PbxSettings getPbxSettings() {
        return pbxSettings;
    }

    @org.jetbrains.annotations.NotNull
    public TapiSettings getTapiSettings() {
        return tapiSettings;
    }

    public boolean isIncludeNdsInDishPrice() {
        return includeNdsInDishPrice;
    }

    public void setIncludeNdsInDishPrice(boolean includeNdsInDishPrice) {
        this.includeNdsInDishPrice = includeNdsInDishPrice;
    }

    public boolean isIncomingInvoiceIsInvoiceRequired() {
        return incomingInvoiceIsInvoiceRequired;
    }

    public void setIncomingInvoiceIsInvoiceRequired(boolean incomingInvoiceIsInvoiceRequired) {
        this.incomingInvoiceIsInvoiceRequired = incomingInvoiceIsInvoiceRequired;
    }

    @Nullable
    public CashFlowCategory getPrepayCashFlowCategory() {
        return prepayCashFlowCategory;
    }

    public void setPrepayCashFlowCategory(@Nullable CashFlowCategory prepayCashFlowCategory) {
        this.prepayCashFlowCategory = prepayCashFlowCategory;
    }

    @org.jetbrains.annotations.NotNull
    public Account getDefaultInvoiceRevenueAccount() {
        return defaultInvoiceRevenueAccount;
    }

    public void setDefaultInvoiceRevenueAccount(@org.jetbrains.annotations.NotNull Account defaultInvoiceRevenueAccount) {
        updating();
        this.defaultInvoiceRevenueAccount = defaultInvoiceRevenueAccount;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Account getDefaultInvoiceAccountTo() {
        return defaultInvoiceAccountTo;
    }

    public void setDefaultInvoiceAccountTo(@org.jetbrains.annotations.NotNull Account defaultInvoiceAccountTo) {
        updating();
        this.defaultInvoiceAccountTo = defaultInvoiceAccountTo;
        update();
    }

    @Nullable
    public BigDecimal getMaxOpenPriceLimit() {
        return maxOpenPriceLimit;
    }

    // The upper open-price limit may be set to null. The lower limit setter below takes a non-null
    // value.
    public void setMaxOpenPriceLimit(@Nullable BigDecimal maxOpenPriceLimit) {
        updating();
        this.maxOpenPriceLimit = maxOpenPriceLimit;
        update();
    }  
    
    @org.jetbrains.annotations.NotNull
    public BigDecimal getMinOpenPriceLimit() {
        return minOpenPriceLimit;
    }

    public void setMinOpenPriceLimit(@org.jetbrains.annotations.NotNull BigDecimal minOpenPriceLimit) {
        updating();
        this.minOpenPriceLimit = minOpenPriceLimit;
        update();
    }
}
