/*
 * Fills a new database with the built-in reference data a restaurant server needs: payment methods
 * and systems, roles with their permissions, measure units, cooking data, staff attendance,
 * penalty and shift types, store report presets, numbering templates, delivery settings, product
 * item categories and service fees. setup calls createAll, which stores the test flag and then
 * runs the create steps in a fixed order. The order matters because later steps look up, by
 * predefined or named ids, entities that earlier steps saved. Created roles, units, removal types
 * and similar objects stay in protected fields so later steps, subclasses and the getters can
 * reuse them. Most helpers are static and can also be called on their own.
 */
package resto.db.dbsetup;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CashFlowType;
import resto.back.accounting.ChartOfAccounts;
import resto.back.accounting.CounteragentType;
import resto.back.accounting.PayInOutType;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberTemplateElement;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.back.employees.AttendanceType;
import resto.back.employees.MedicalAnalysisType;
import resto.back.employees.MissPenalty;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.SchedulePenalty;
import resto.back.employees.SchedulePenaltyType;
import resto.back.employees.ScheduleType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.iikoCard.IikoCardSettings;
import resto.back.reports.StoreDataDirection;
import resto.back.reports.TreeReportNode;
import resto.back.reports.budget.BudgetPlanItemAccount;
import resto.back.reports.budget.BudgetPlanNodeType;
import resto.back.reports.pnl.ProfitAndLossAccountHierarchy;
import resto.back.reports.store_operations.StoreOperationsDetalization;
import resto.back.sales.OrderServiceType;
import resto.back.sales.OrderType;
import resto.back.store.AccountingCategory;
import resto.back.store.AllergenGroup;
import resto.back.store.CookingType;
import resto.back.store.MeasureUnit;
import resto.back.store.NutritionComponent;
import resto.back.store.Product;
import resto.back.store.ProductCookingExpenses;
import resto.back.store.ProductGroup;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductType;
import resto.back.store.ProductTypeForCooking;
import resto.back.store.ProductsService;
import resto.back.store.StoreSummaryReportSettings;
import resto.back.store.SystemMeasureUnit;
import resto.back.store.alcohol.AlcoholClass;
import resto.back.store.alcohol.AlcoholClassGroup;
import resto.back.store.alcohol.AlcoholType;
import resto.back.store.api.ExternalHierarchy;
import resto.back.store.recompute.service.slidingavg.CostCorrectionSettings;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DateFormatSettings;
import resto.config.Conception;
import resto.config.GroupServiceMode;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.settings.IncrementalBackupSchedule;
import resto.db.upgrade.script.helpers.AlcoholClassDictionaryItem;
import resto.db.upgrade.script.v2_5.MeasureUnitCodes;
import resto.db.upgrade.script.v2_6.CreateAlcoholClassificationUpgrade;
import resto.event.EventsJournalPreset;
import resto.front.CafeSetup;
import resto.front.FrontSessionsProperties;
import resto.front.Role;
import resto.front.ServiceFee;
import resto.front.ServiceFeeDiscountType;
import resto.front.ServiceFeeStrategy;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.autoAdditionSettings.AutoAdditionSettings;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.edelweiss.EdelweissMapping;
import resto.front.card_processing.epitome.EpitomeMapping;
import resto.front.card_processing.hoist.HoistMapping;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.card_processing.plastek.PlastekMapping;
import resto.front.card_processing.pulsar.PulsarMapping;
import resto.front.currency.Currency;
import resto.front.delivery.ActionOnValidationRejection;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryAppearanceSettings;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryConfirmationSettings;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliveryServerConstants;
import resto.front.delivery.DeliverySettings;
import resto.front.delivery.DeliverySmsSendingSettings;
import resto.front.deliveryLogistics.LogisticsSettings;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountCardDriver;
import resto.front.order.discount.DiscountDevice;
import resto.front.order.discount.DiscountService;
import resto.front.payment.CashPaymentType;
import resto.front.payment.PaymentMethod;
import resto.front.payment.PaymentSystem;
import resto.front.print.reports.FrontReport;
import resto.front.print.reports.ReportSource;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyType;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocaleAccessor;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.RestoLocale;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.LocalRevisionHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.WeekDays;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.notification.NotificationConfiguration;

/**
 * Утилиты для инициализации объектов.
 *
 */
public abstract class DbSetupImpl implements DbSetup {
	private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Bar tables are numbered 1 to this count, and createTables adds this count to every room
     * table number, so room numbering starts right after the last bar table.
     */
    private static final int BAR_TABLES_COUNT = 10;
    /**
     * Room table names are read from TABLE_RESOURCE_IDS keys 1 to this count. Raising it above the
     * 20 keys filled below makes createTables fail on requireNonNull for the first missing key.
     */
    private static final int ROOM_TABLES_COUNT = 20;
    
	/**
	 * Maps a table index from 1 to 20 to its localized display name. Bar and room tables both
	 * start reading names at index 1, so names repeat between the two sections while their numbers
	 * do not.
	 */
	private static final Map<Integer, LocalizedMessages> TABLE_RESOURCE_IDS = new HashMap<>();
	static {
        TABLE_RESOURCE_IDS.put(1, RestoDbSetupResources.ReservesDbSetup_Table_1);
        TABLE_RESOURCE_IDS.put(2, RestoDbSetupResources.ReservesDbSetup_Table_2);
        TABLE_RESOURCE_IDS.put(3, RestoDbSetupResources.ReservesDbSetup_Table_3);
        TABLE_RESOURCE_IDS.put(4, RestoDbSetupResources.ReservesDbSetup_Table_4);
        TABLE_RESOURCE_IDS.put(5, RestoDbSetupResources.ReservesDbSetup_Table_5);
        TABLE_RESOURCE_IDS.put(6, RestoDbSetupResources.ReservesDbSetup_Table_6);
        TABLE_RESOURCE_IDS.put(7, RestoDbSetupResources.ReservesDbSetup_Table_7);
        TABLE_RESOURCE_IDS.put(8, RestoDbSetupResources.ReservesDbSetup_Table_8);
        TABLE_RESOURCE_IDS.put(9, RestoDbSetupResources.ReservesDbSetup_Table_9);
        TABLE_RESOURCE_IDS.put(10, RestoDbSetupResources.ReservesDbSetup_Table_10);
        TABLE_RESOURCE_IDS.put(11, RestoDbSetupResources.ReservesDbSetup_Table_11);
        TABLE_RESOURCE_IDS.put(12, RestoDbSetupResources.ReservesDbSetup_Table_12);
        TABLE_RESOURCE_IDS.put(13, RestoDbSetupResources.ReservesDbSetup_Table_13);
        TABLE_RESOURCE_IDS.put(14, RestoDbSetupResources.ReservesDbSetup_Table_14);
        TABLE_RESOURCE_IDS.put(15, RestoDbSetupResources.ReservesDbSetup_Table_15);
        TABLE_RESOURCE_IDS.put(16, RestoDbSetupResources.ReservesDbSetup_Table_16);
        TABLE_RESOURCE_IDS.put(17, RestoDbSetupResources.ReservesDbSetup_Table_17);
        TABLE_RESOURCE_IDS.put(18, RestoDbSetupResources.ReservesDbSetup_Table_18);
        TABLE_RESOURCE_IDS.put(19, RestoDbSetupResources.ReservesDbSetup_Table_19);
        TABLE_RESOURCE_IDS.put(20, RestoDbSetupResources.ReservesDbSetup_Table_20);
    }

    // Единицы измерения.
    protected MeasureUnit measureUnitKg;
    protected MeasureUnit measureUnitLt;
    /**
     * measureUnitPieces is read later by createServiceFeeItems as the unit of the rounding service
     * products, so createMeasureUnits must run before that step or the products get a null unit.
     */
    protected MeasureUnit measureUnitPieces;
    protected MeasureUnit measureUnitPortion;

    // Роли.
    protected Role roleBackManager;
    /**
     * These role fields are assigned in createRolesAndPermissions and stay null until then. Their
     * creation order there is fixed because several roles copy the permissions of roles made
     * before them.
     */
    protected Role roleManager;
    protected Role roleSecurity;
    protected Role roleDishwasher;
    protected Role roleCook;
    protected Role roleBarman;
    protected Role roleWaiter;
    protected Role roleCashier;
    protected Role roleFastFoodCashier;

    // Типы снятий.
    protected RemovalType removalTypeNoWriteoff;
    /**
     * Set by createRemovalTypes. The no-writeoff type gets a null account, while the write-off
     * type takes the dish write-off account from the chart passed in.
     */
    protected RemovalType removalTypeWithWriteoff;

    // Тип оплаты наличными, вид явки по умолчанию и штраф за пропуск.
    protected CashPaymentType cashPaymentType;
    /**
     * defAttedanceType holds the work attendance type, the only system type built in
     * createAttedanceTypes. missPenalty holds the shift-miss penalty from createPenaltyTypes;
     * getMissPenalty returns it.
     */
    protected AttendanceType defAttedanceType;
    protected MissPenalty missPenalty;

    // Типы поощрений.
    protected PenaltyOrBonusType bonusTypeGoodWork;
    /**
     * Kept for the public getters further down; all three stay null until createPenaltyTypes has
     * run.
     */
    protected PenaltyOrBonusType bonusTypeVeryGoodWork;
    protected PenaltyOrBonusType bonusTypeAwesomeWork;
    
    // Типы смен для расписания.
    protected ScheduleType scheduleTypeNight;
    /**
     * Filled by createTimetableSessions, where the start times and lengths make the morning, day
     * and night shifts follow one another without a gap.
     */
    protected ScheduleType scheduleTypeDay;
    protected ScheduleType scheduleTypeMorning;
    protected ScheduleType scheduleType24;

    // Город, созданный по умолчанию
    protected City defaultCity;

    // Режим установки для тестов
    protected boolean setupForTests;
    
	/**
	 * Runs the full creation with createAssemblyCharts set to false. The debug line is logged only
	 * after createAll returns without throwing.
	 */
	@Override
	public void setup(boolean setupForTests) {
		createAll(false, setupForTests);
        LOG.debug("Finished creating database");
	}
	
	/**
	 * Subclasses implement it, and createAll calls it before anything else. Later steps such as
	 * createDocumentNumberingSettingsAndStates read the corporation through CorporationService and
	 * depend on it being there.
	 */
	public abstract void createCorporation();

    /**
     * Copies two regional licence features onto the corporation's personal-data settings: whether
     * consent has to be requested, and whether new customers consent to all processing by default.
     * Both setters sit inside one updating()/update() bracket, the same bracket this class uses
     * for every edit to an already stored entity.
     */
    protected void updatePdpSettingsUsingRegionalSettings(@NotNull Corporation corporation) {
        corporation.updating();

        //configure whether it is necessary to ask for consent
        boolean consentRequired = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.GDPR_CONSENT_REQUIRED);
        // A region without the consent feature gets false here, so consent is not requested there.
        corporation.getPersonalDataProcessingSettings().setIsPdpConsentRequired(consentRequired);

        //configure whether new customers consent to all data processing by default
        boolean consentDefault = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.GDPR_CONSENT_BY_DEFAULT);
        corporation.getPersonalDataProcessingSettings().setNewCustomersConsentToAllByDefault(consentDefault);

        corporation.update();
    }

    /**
     * Runs every create step once, in an order the steps rely on. Cash flow categories come before
     * setPrepayCashFlowCategory and before the cash payment type that look them up. Payment
     * methods come before the cash payment type bound to the cash method. The default city comes
     * before the delivery settings that store its id. Measure units and product item categories
     * come before createServiceFeeItems, which needs both. Moving a step above its dependency
     * leaves null references or makes a strict lookup fail.
     */
    public void createAll(boolean createAssemblyCharts, boolean setupForTests) {
		LOG.info("Creating new database");

		// This must be set before createRolesAndPermissions, because the instance createRole
		// overload reads this field to choose each role's schedule type.
		this.setupForTests = setupForTests;

		// Создаем организацию.
		createCorporation();
		
		// Создаем ноду брокера push-репликации.
		createServerNodes();
		
		// Настройки подбора коэффициентов для скользящей средней
		createCostCorrectionSettings();

        // Создаем категорий движения средств по умолчанию
        createDefaultCashFlowCategories();

        // Заполняем категорию движения средств для предзаказов
        setPrepayCashFlowCategory();
		
		// Создаём методы оплат
		createPaymentMethod();
		
		// Создаем платежные системы и типы платежей.
		createPaymentSystemsAndTypes(CafeSetup.getCafe().getChartOfAccounts());

        // Создаем типы удаления.
        createRemovalTypes(CafeSetup.getCafe().getChartOfAccounts());

        // Создаем причины отмены доставки.
        createDeliveryCancelCauses();

        // Создаем город.
        defaultCity = createEmptyCity();
        // Создаем пустую улицу.
        createEmptyStreet(defaultCity);

        // Заполняем таблицу с настройками процессинга карт.
        createCardProcessingMapping();

        // Создаем платежные системы для процессинга карт
        createCardProcessingPaymentSystems();

        // Создаем дисконтное устройство для работы со скидочной картой.
        createDiscountDevice();

        // Создаем роли и разрешения
        createRolesAndPermissions();

        // Создаем учетные категории.
        createAccountingCategories();

        // Создаем единицы измерения.
        createMeasureUnits();

        // Создаем состав КБЖУ.
        createNutritionComponents();

        // Создаем типы готовки.
        createCookingTypes();

        // Создаем стандартные виды явок/неявок.
        createAttedanceTypes();

        // Создаем некоторые стандартные виды штрафов и поощрений.
        createPenaltyTypes();

        // Создаем некоторые стандартные медицинские справки.
        createMedicalTypes();

        // Создаем сессии расписаний.
        createTimetableSessions();

        // Создаем базовые пресеты для отчётов.
        OlapReportSetup.createOLAPReportPresets();

        // Создаем стандартные пресеты отчетов для склада.
        createDefaultStoreReportSettings();

        // Создаем настройки уведомлений, если они уже не существуют.
        createNotificationConfigurationIfNotExists();

		// Создает объект настроек безопасности сессий кафе, если он уже не существует.
		createFrontSessionsPropertiesObjectIfNotExists();
        
		// Создаем настройки бекапа
		createBackupSettings();
        
        // Создаем настройки очистки журнала событий
        createCleanEventsSettings();

        // Создаем настройки обновления
        createServerUpgradeSettingsState();

        // Заполняем шаблоны для основных типов документов
        createDocumentNumberingSettingsAndStates();

        // Создаем фильтр по умолчанию для журнала событий
        EventsJournalPreset.createAndSaveDefault();

        // Builds the predefined discount card type and lets DiscountService apply its default
        // properties to it. The method is static, so upgrade code can call it on its own.
        createIikoCard5SystemDiscount();
        // Alcohol classes come from a fixed dictionary, and a group is created only the first time
        // an item needs it.
        createAlcoholClassification();

        // Does nothing when an external hierarchy is already stored.
        createExternalHierarchy();

        // This step may create nothing: a non-chain server with effective replication skips order
        // types entirely.
        createOrderTypes();

        // Runs late because two of its steps need the default city and the cash payment type
        // created above.
        setupDeliverySettings();

        // Must stay before createServiceFeeItems, which fetches the SERVICE item category with
        // getStrict and depends on it existing.
        createProductItemCategories();

        // Also reads measureUnitPieces and the discounts account from the cafe's chart of
        // accounts.
        createServiceFeeItems();
        // Saves the fourteen numbered allergen groups last, since nothing else here depends on
        // them.
        createAllergenGroups();
	}

    /**
     * Saves a single server node under the predefined push-replication id with the broker flag
     * set, so that this server's node is the push-replication broker from the start.
     */
    private static void createServerNodes() {
        ServerNode pushReplicationBrokerNode = new ServerNode(PredefinedGuids.PUSH_REPLICATION_CURRENT_VERSION_NODE.getId());
        pushReplicationBrokerNode.setPushReplicationBrokerNode(true);
        pushReplicationBrokerNode.save();
    }

    /**
     * Each of these steps edits the cafe's DeliverySettings in its own updating/update cycle. The
     * city step reads the defaultCity field, which createAll sets earlier. The payment type step
     * stores the predefined cash payment type id created in createPaymentSystemsAndTypes.
     */
    private void setupDeliverySettings() {
        createSmsSendingSettings();
        createDeliveryAppearanceSettings();
        setDefaultCityToDeliverySettings();
        createEmptyConception();
        createLogisitcsSettings();
        setDefaultPaymentTypeToDeliverySettings();
    }

    /**
     * Saves the placeholder conception under the predefined NO_CONCEPTION id with the fixed code
     * no_concept, so entities can point at "no conception" through a stable id.
     */
    private void createEmptyConception() {
        Conception conception = new Conception(PredefinedGuids.NO_CONCEPTION.getId(), RestoServerResources.NO_CONCEPTION, "no_concept");
        conception.save();
    }
    
    /**
     * Создает аналитику бюджета по умолчанию и узлы общей иерархии бюджета +
     * узлы для получения отчетов с процентным значением.
     */
    protected void createBudgetAccounts(){
        // Only accounts whose type is one of these five income and expense types become budget
        // lines; assets, liabilities and the rest are skipped.
        Set<AccountType> incomeExpensesTypes = Sets.newHashSet(
                AccountType.INCOME, AccountType.OTHER_INCOME, AccountType.EXPENSES,
                AccountType.OTHER_EXPENSES, AccountType.COST_OF_GOODS_SOLD);
        Collection<Account> defaultBudgetedAccounts = new ArrayList<>();
        for(Account account : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)){
            if(incomeExpensesTypes.contains(account.getType())){
                defaultBudgetedAccounts.add(account);
            }
        }
        for(Account acc : defaultBudgetedAccounts){
            // Each budgeted account gets an ACCOUNT item whose id is named from the account id
            // followed by budgetItem, so an account with id X yields the item named X + budgetItem
            // and keeps its localized name.
            BudgetPlanItemAccount budAccount = new BudgetPlanItemAccount(
                    Guid.named(String.valueOf(acc.getId()) + "budgetItem"),
                    acc.getNameLocalized(), BudgetPlanNodeType.ACCOUNT);
            budAccount.setAccount(acc);
            budAccount.save();
        }

        // Three indicator items for cheque count, average cheque and income are added alongside
        // the account items.
        createMonthlyBudgetItem(BudgetPlanNodeType.MONTHLY_CHEQUES_NUM);
        createMonthlyBudgetItem(BudgetPlanNodeType.MONTHLY_AVERAGE_CHEQUE);
        createMonthlyBudgetItem(BudgetPlanNodeType.MONTHLY_INCOME);

        // One GROUP item per predefined profit-and-loss node. These items get no account; the node
        // id is stored as syntheticId so reports can tie the item back to its node.
        for (TreeReportNode node : ProfitAndLossAccountHierarchy.getPredefinedNodes()) {
            BudgetPlanItemAccount budAccount = new BudgetPlanItemAccount(
                    Guid.named(String.valueOf(node.getId()) + "budgetItem"),
                    node.getName(), BudgetPlanNodeType.GROUP);

            budAccount.setSyntheticId(node.getId());
            budAccount.save();
        }
    }

    /**
     * Creates one indicator item per node type. Its id is named from the constant's toString(),
     * and its display name is an empty LocalizableValue.
     */
    private void createMonthlyBudgetItem(@NotNull BudgetPlanNodeType itemType) {
        BudgetPlanItemAccount budAccount = new BudgetPlanItemAccount(
                Guid.named(itemType.toString()), new LocalizableValue(""),
                itemType);
        budAccount.save();
    }

    /**
     * Saves the SMS settings under their fixed id first and only then attaches them to the cafe's
     * delivery settings, so the delivery settings refer to a stored object.
     */
    private static void createSmsSendingSettings() {
        DeliverySmsSendingSettings settings = new DeliverySmsSendingSettings();
        settings.setId(DeliverySmsSendingSettings.DELIVERY_SMS_SENDING_SETTINGS_ID);
        settings.save();

        DeliverySettings deliverySettings = CafeSetup.getCafe().getDeliverySettings();
        deliverySettings.updating();
        deliverySettings.setSmsSendingSettings(settings);
        deliverySettings.update();
    }

    /**
     * Same pattern as the SMS settings, except that the appearance settings keep whatever id their
     * constructor assigns.
     */
    private static void createDeliveryAppearanceSettings() {
        DeliveryAppearanceSettings settings = new DeliveryAppearanceSettings();
        settings.save();

        DeliverySettings deliverySettings = CafeSetup.getCafe().getDeliverySettings();
        deliverySettings.updating();
        deliverySettings.setStatusAppearanceSettings(settings);
        deliverySettings.update();
    }

    /**
     * Stores only the city id, read from the defaultCity field. A NullPointerException follows if
     * this runs before createAll has called createEmptyCity.
     */
    private void setDefaultCityToDeliverySettings() {
        DeliverySettings deliverySettings = CafeSetup.getCafe().getDeliverySettings();
        deliverySettings.updating();
        deliverySettings.setDefaultCity(defaultCity.getId());
        deliverySettings.update();
    }

    /**
     * Called by the chain's and the standalone restaurant's createAll. XMLConverter deep-clones the
     * shared default restrictions, the result is unwrapped from its ByValue holder and cast, and the
     * clone is saved, so the object held by DeliveryServerConstants is not itself persisted.
     */
    protected static void createDeliveryRestrictions() {
        // Сохраняем копию ограничений доставки по умолчанию.
        XMLConverter.INSTANCE.deepClone(
                ByValue.wrap(DeliveryServerConstants.INSTANCE.getDefaultDeliveryRestrictions()), false).value().save();
    }

    /** Создание и сохранение в базу настройки свойств автоназначения.
     */
    protected static void createAutoAssignProperties() {
        // Sets two defaults: a rejected validation raises a problem instead of acting silently,
        // and external deliveries are not assigned automatically.
        AutoAssignDeliveryTerminalSettings settings = new AutoAssignDeliveryTerminalSettings();
        settings.setActionOnValidationRejection(ActionOnValidationRejection.CREATE_PROBLEM);
        settings.setAutoAssignExternalDeliveries(false);
        settings.save();
    }
    
    /**
     * Создание настроек iikoCard51.
     */
    protected static void createIikoCard51Settings() {
        // Saves the settings under their predefined id, with the legacy cloud API address taken
        // from BrandInfo.
        IikoCard51Settings settings = new IikoCard51Settings(PredefinedGuids.IIKOCARD51_SETTINGS.getId(),
                BrandInfo.CLOUD_API_LEGACY_URL);
        settings.save();
    }

    /**
     * Создает настройки бекапов по-умолчанию - раз в 24 часа - full-бекап, раз в 6 часов - дифференциальный,
     * каждые 30 минут - бекап лога транзакций.
     */
	public static void createBackupSettings() {
		// The schedule is anchored at 08:00 today. It makes a full backup every day (86,400,000
		// ms), a differential backup every 6 hours (21,600,000 ms) and a log backup every 30
		// minutes (1,800,000 ms). Duration.toMillis converts each interval to the milliseconds the
		// schedule stores.
		IncrementalBackupSchedule incrementalBackupSchedule = new IncrementalBackupSchedule();
		incrementalBackupSchedule.setBaseDate(DateUtils.toDate(LocalDate.now(), LocalTime.of(8, 0)));
		incrementalBackupSchedule.setBackupInterval(DatabaseBackupType.DATABASE, Duration.ofDays(1).toMillis());
		incrementalBackupSchedule.setBackupInterval(DatabaseBackupType.DATABASE_DIFFERENTIAL, Duration.ofHours(6).toMillis());
		incrementalBackupSchedule.setBackupInterval(DatabaseBackupType.LOG, Duration.ofMinutes(30).toMillis());
		
		BackupSettings backupSettings = new BackupSettings();
		// The schedule reaches the cafe only through the BackupSettings object, which is attached
		// in one updating/update cycle.
		backupSettings.setBackupSchedule(incrementalBackupSchedule);
		
		CafeSetup cafe = CafeSetup.getCafe();
		cafe.updating();
		cafe.setBackupSettings(backupSettings);
		cafe.update();
	}
    
    /**
     * Gives the cafe setup a fresh CleanEventsSettings with the constructor's defaults.
     */
    private void createCleanEventsSettings() {
        CafeSetup cafeSetup = CafeSetup.getCafe();
        cafeSetup.setCleanEventsSettings(new CleanEventsSettings());
    }

    /**
     * Saves the upgrade settings and an upgrade state starting as IDLE, both under predefined ids,
     * so upgrade code finds them by those ids.
     */
    private void createServerUpgradeSettingsState() {
        new ServerUpgradeSettings(PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId()).save();
        new ServerUpgradeState(PredefinedGuids.SERVER_UPGRADE_STATE.getId(), ServerUpgradeStatus.IDLE).save();
    }

    /**
     * Creates both removal types and keeps them in fields. The static getters below rebuild the
     * same Guid.named strings to find them again, so the strings must stay identical in both
     * places.
     */
    public void createRemovalTypes(ChartOfAccounts chartOfAccounts) {
        LOG.trace("Creating removal types");
    
        // The null third argument leaves the no-writeoff type without an account, so removing a
        // dish of this type posts no write-off.
        removalTypeNoWriteoff = new RemovalType(
                Guid.named("removalTypeNoWriteoff"),
                RestoDbSetupResources.DbSetup_removalTypeNoWriteoff,
                null,
                true,
                true);
        // This type takes the chart's dish write-off account, so the chart of accounts must be set
        // up before this call.
        removalTypeWithWriteoff = new RemovalType(
                Guid.named("removalTypeWithWriteoff"),
                RestoDbSetupResources.DbSetup_removalTypeWithWriteoff,
                chartOfAccounts.getRemoveDishWithWriteoff(),
                true,
                true);
    }

    /**
     * Создает пустую улицу.
     */
    public void createEmptyStreet(@NotNull City city) {
        // Builds the placeholder street under the predefined empty-street id and binds it to the
        // given city. Its localized name is resolved once, at creation time.
        LOG.trace("Creating empty street");
    
        Street street = new Street(
                PredefinedGuids.EMPTY_STREET_ID.getId(),
                LocalizationUtil.getMessage(RestoServerResources.DELIVERY_EMPTY_STREET_NAME),
                city,
                false);
        // The revision part is refreshed before the entity manager saves the street.
        LocalRevisionHelper.updateRevisionPart(street);
        RestoServiceLocator.get(EntityManager.class).save(street);
    }

    /**
     * Создает пустой город.
     */
	public static City createEmptyCity() {
		// Saves the default city under City.DEFAULT_CITY_ID. createAll keeps the returned object
		// in defaultCity, which the empty street and the delivery settings use.
		City city = new City(City.DEFAULT_CITY_ID, LocalizationUtil.getMessage(RestoServerResources.DEFAULT_CITY));
        RestoServiceLocator.get(EntityManager.class).save(city);
        return city;
    }

    /**
     * Создает причины отмены доставки по умолчанию.
     */
	public void createDeliveryCancelCauses() {
		// The default cancel cause is added only when no non-deleted cause exists, so a rerun
		// keeps causes a user has already set up. The two system causes below are built under
		// their predefined ids every time.
		LOG.trace("Creating delivery cancel causes");
		
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (entityManager.getAllNotDeletedCopy(DeliveryCancelCause.class).isEmpty()) {
    		DeliveryCancelCause cause = new DeliveryCancelCause(PredefinedGuids.DELIVERY_CANCEL_CAUSE_DEFAULT.getId(),
    				RestoDbSetupResources.DbSetup_DeliveryCancelCause);
			cause.save();
		}

        // Marked system because it is the cause for moving an order to another delivery terminal.
        DeliveryCancelCause moveDelivery = new DeliveryCancelCause(PredefinedGuids.DELIVERY_CANCEL_CAUSE_MOVE.getId(),
                RestoDbSetupResources.DbSetup_move_to_new_delivery_terminal);
        moveDelivery.setSystem(true);
        moveDelivery.save();

        DeliveryCancelCause esDeleted = new DeliveryCancelCause(PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId(),
                RestoDbSetupResources.DbSetup_es_deleted_delivery_cancel_cause);
        esDeleted.setSystem(true);
        // Unlike the move cause, this one is also flagged reserved.
        esDeleted.setReserved(true);
        esDeleted.save();
    }

    /**
     * Создает методы оплаты.
     */
    private void createPaymentMethod() {
        // Creates the five predefined payment methods: cash, non-cash, prepay, postpay and
        // consideration. Each one sets exactly one kind flag, and its short name is resolved from
        // resources at creation time. createPaymentSystemsAndTypes later looks up the cash method
        // by its predefined id.
        LOG.trace("Creating payment methods");

        PaymentMethod paymentMethod = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_CASH.getId(),
                RestoDbSetupResources.DbSetup_PaymentMethod_Cash, true,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Cash));
        paymentMethod.setCash(true);
        paymentMethod.save();

        paymentMethod = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_NONCASH.getId(),
                RestoDbSetupResources.DbSetup_PaymentMethod_NonCash, true,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_NonCash));
        paymentMethod.setNonCash(true);
        paymentMethod.save();

        paymentMethod = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_PREPAY.getId(),
                RestoDbSetupResources.DbSetup_PaymentMethod_Prepay, true,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Prepay));
        paymentMethod.setPrepay(true);
        paymentMethod.save();

        paymentMethod = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId(),
                RestoDbSetupResources.DbSetup_PaymentMethod_Postpay, true,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Postpay));
        paymentMethod.setPostpay(true);
        paymentMethod.save();

        paymentMethod = new PaymentMethod(PredefinedGuids.PAYMENT_METHOD_CONSIDERATION.getId(),
                RestoDbSetupResources.DbSetup_PaymentMethod_Consideration, true,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_PaymentMethod_shortName_Consideration));
        paymentMethod.setConsideration(true);
        paymentMethod.save();
    }

    /**
     * Создает платежные системы и типы платежей.
     */
	public void createPaymentSystemsAndTypes(ChartOfAccounts accounts) {
		// Creates the cash payment type bound to the predefined cash payment method, then links
		// the gain cash flow category. Both lookups need entities made earlier in createAll, by
		// createPaymentMethod and createDefaultCashFlowCategories.
		LOG.trace("Creating payment types");

        // Добавляем платежный тип "Наличные деньги".
        LOG.trace("Creating cash payment type");
        cashPaymentType = new CashPaymentType(
                PredefinedGuids.PAYMENT_TYPE_CASH.getId(),
                RestoDbSetupResources.DbSetup_cashPaymentType,
                RestoServiceLocator.get(EntityManager.class)
                        .get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_CASH.getId()));
        // em.get returns null when the gain category is missing, and the payment type would then
        // be stored without a cash flow category.
        CashFlowCategory gainCashFlowCategory = RestoServiceLocator.get(EntityManager.class)
                .get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_GAIN);
        // The category is set in a separate updating/update cycle after construction, because the
        // constructor takes no category.
        cashPaymentType.updating();
        cashPaymentType.setCashFlowCategory(gainCashFlowCategory);
        cashPaymentType.update();
    }

    /**
     * Создает записи в maps для представления настроек процессинга карт.
     */
    public static void createCardProcessingMapping() {
        // Each mapping class is instantiated only when no non-deleted record of that class exists,
        // so repeated calls add no duplicates.
        LOG.trace("Creating card processing mappings");

        if (RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PlastekMapping.class).isEmpty()) {
            new PlastekMapping(Guid.next());
        }

        if (RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PulsarMapping.class).isEmpty()) {
            new PulsarMapping(Guid.next());
        }
    }

    /**
     * Дополнительные платежные системы, которые используются для процессинга карт.
     */
	public void createCardProcessingPaymentSystems() {
		// Every helper called here first checks by id for an existing payment system, and the
		// extra settings and mappings are checked too, so running this again adds nothing twice.
		LOG.trace("Creating card processing payment systems");

		createPlastekPaymentSystem();
        createPulsarPaymentSystem();
		createLuckyTicketPaymentSystem();
        createHoistPaymentSystem();
        createEdelweissPaymentSystem();
		createEpitomePaymentSystem();
        createJettonPaymentSystem();
        createTrposPaymentSystem();
        createSmartSalePaymentSystem();
        createPetrolPlusPaymentSystem();
        createSbrfPaymentSystem();
        createIikoCard5PaymentSystem();
        createIikoCard51PaymentSystem();
	}

    public static void createPetrolPlusPaymentSystem() {
        // The three-argument overload passes external false, as it does for the other plain
        // systems here.
        createPaymentSystem(Guid.named("paymentSystem_petrolPlusPaymentSystem"), "petrolPlus", "PetrolPlus");
    }

    public static void createTrposPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_trposPaymentSystem"), "trpos", "TRPOS");
    }

    public static void createSbrfPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_sbrfPaymentSystem"), "sbrf", "Сбербанк");
    }

    /**
     * The only payment system in this class created with external set to true.
     */
    public static void createIikoCard5PaymentSystem() {
        // Внешняя платежная система.
        createPaymentSystem(Guid.named("paymentSystem_iikoCard5paymentSystem"), "iikoCard5", "iikoCard5", true);
    }

    /**
     * Uses the predefined id and system name rather than a Guid.named id. The friendly name is the
     * same as that of the external system above.
     */
    public static void createIikoCard51PaymentSystem() {
        // Внутренняя платежная система.
        createPaymentSystem(PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getId(), PredefinedGuids.PAYMENT_SYSTEM_IIKO_CARD_51.getSystemName(), "iikoCard5");
    }

    public static void createSmartSalePaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_smartsalePaymentSystem"), "smartsale", "Smart Sale");
    }

    /**
     * Unlike the static helpers, this one takes a resource-backed friendly name and a short
     * service name, which gets the paymentSystem_ prefix.
     */
    public void createJettonPaymentSystem() {
        // Внутренняя платежная система.
        createPaymentSystem("jettonPaymentSystem", "jetton", RestoDbSetupResources.DbSetup_jettonPaymentSystem);

        // Создаем настройки iikoCard, если их еще нет.
        Guid settingsId = Guid.named("settings_iikoCardPaymentSystem");
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The payment settings are created under a fixed named id only when none are stored yet,
        // so an existing configuration is never overwritten.
        if (em.get(IikoCardSettings.class, settingsId) == null) {
            em.save(new IikoCardSettings(settingsId));
        }
    }

    /**
     * Creates the payment system, then a single mapping record with a fresh Guid.next() id, but
     * only when no non-deleted mapping exists.
     */
    public void createHoistPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_hoistPaymentSystem"), "hoist", "Hoist");

        if (RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(HoistMapping.class).isEmpty()) {
            new HoistMapping(Guid.next()).save();
        }
    }

    /**
     * Same pattern as createHoistPaymentSystem: a named system id plus at most one mapping record.
     */
    public static void createEdelweissPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_edelweissPaymentSystem"), "edelweiss", "Edelweiss");

        if (RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(EdelweissMapping.class).isEmpty()) {
            new EdelweissMapping(Guid.next()).save();
        }
    }

    /**
     * Same pattern again, with its own mapping class.
     */
    public static void createEpitomePaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_epitomePaymentSystem"), "epitome", "Epitome");

        if (RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(EpitomeMapping.class).isEmpty()) {
            new EpitomeMapping(Guid.next()).save();
        }
    }

    public static void createLuckyTicketPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_luckyTicketPaymentSystem"), "luckyTicket", "Lucky Ticket");
    }

    public static void createPulsarPaymentSystem() {
        createPaymentSystem(Guid.named("paymentSystem_pulsarPaymentSystem"), "pulsar", "Pulsar");
    }

    /**
     * The service name becomes paymentSystem_plastekPaymentSystem, which is the id
     * getPlastekPaymentSystem tries first.
     */
    public void createPlastekPaymentSystem() {
        createPaymentSystem("plastekPaymentSystem", "plastek", RestoDbSetupResources.DbSetup_plastekPaymentSystem);
	}

    /**
     * Adds the paymentSystem_ prefix, so jettonPaymentSystem becomes the id named
     * paymentSystem_jettonPaymentSystem.
     */
    private void createPaymentSystem(String serviceName, String name, RestoDbSetupResources friendlyNameResourceId) {
        createPaymentSystem(Guid.named("paymentSystem_" + serviceName), name, friendlyNameResourceId);
	}

    private static void createPaymentSystem(Guid id, String name, String friendlyName) {
        createPaymentSystem(id, name, friendlyName, false);
    }

    /**
     * Idempotent by id: when em.get finds a payment system with this id, it is left untouched and
     * nothing is saved.
     */
    private static void createPaymentSystem(Guid id, String name, String friendlyName, boolean external) {
        if (RestoServiceLocator.get(EntityManager.class).get(PaymentSystem.class, id) == null) {
            new PaymentSystem(id, name, friendlyName, external).save();
        }
    }

    /**
     * Same existence check, but the friendly name is a localized resource and this constructor
     * takes no external flag.
     */
    private static void createPaymentSystem(Guid id, String name, LocalizedMessages friendlyName) {
        if (RestoServiceLocator.get(EntityManager.class).get(PaymentSystem.class, id) == null) {
            new PaymentSystem(id, name, friendlyName).save();
        }
    }

    /**
     * Goes through getPaymentSystem, so an entry stored under a different id is still found by its
     * name.
     */
    @NotNull
    public static PaymentSystem getPlastekPaymentSystem() {
        return getPaymentSystem(Guid.named("paymentSystem_plastekPaymentSystem"), "plastek");
    }

    @NotNull
    public static PaymentSystem getIikoCard5PaymentSystem() {
        return getPaymentSystem(Guid.named("paymentSystem_iikoCard5PaymentSystem"), "iikoCard5");
    }

    @NotNull
    private static PaymentSystem getPaymentSystem(@NotNull Guid guid, @NotNull String paymentSystemName) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        PaymentSystem ps = em.get(PaymentSystem.class, guid);
        if (ps != null) {
            return ps;
        }

        // Only reached when the id lookup returned null. The first match in iteration order wins
        // if several systems share the name.
        for (PaymentSystem paymentSystem : em.getAllNotDeletedCopy(PaymentSystem.class)) {
            if (paymentSystemName.equalsIgnoreCase(paymentSystem.getName())) {
                return paymentSystem;
            }
        }

        throw RestoException.format("paymentSystem: %s not found", paymentSystemName);
    }

    /**
     * Rebuilds the same named id that createRemovalTypes used. getRemovalType throws rather than
     * returning null when the type is absent.
     */
    @NotNull
    public static RemovalType getRemovalTypeNoWriteoff() {
        return getRemovalType(Guid.named("removalTypeNoWriteoff"));
    }

    @NotNull
    public static RemovalType getRemovalTypeWithWriteoff() {
        return getRemovalType(Guid.named("removalTypeWithWriteoff"));
    }

    @NotNull
    private static RemovalType getRemovalType(@NotNull Guid guid) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // A missing type produces a RestoException whose message contains the id, instead of a
        // null the @NotNull contract would forbid.
        RemovalType removalType = em.get(RemovalType.class, guid);
        if (removalType == null) {
            throw RestoException.format("removalType: %s not found", guid);
        }

        return removalType;
    }

    /**
     * Reuses the first non-deleted device whose driver is a DiscountCardDriver and marks it
     * system. A default device is created only when no device qualifies. Either way the result
     * goes through mergeSaveOrUpdate, so an existing device is updated rather than duplicated.
     */
    public void createDiscountDevice() {
        DiscountDevice discountDevice = null;

        for (DiscountDevice device : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DiscountDevice.class)) {
            if (device.getDriver() != null && (device.getDriver() instanceof DiscountCardDriver)) {
                discountDevice = device;
                break;
            }
        }

        // discountDevice is still null only if the loop found no card-driven device.
        if (discountDevice == null) {
            createDefaultDiscountDevice();
        } else {
            discountDevice.setSystem(true);
            discountDevice.mergeSaveOrUpdate();
        }
    }

    /**
     * The default device gets the localized default name, a fresh Guid.next() as its third
     * argument and a new card driver, and it is marked system before it is stored.
     */
    private void createDefaultDiscountDevice() {
        DiscountDevice device = new DiscountDevice(null, RestoDbSetupResources.DbSetup_DefaultDiscountDevice, Guid.next(), new DiscountCardDriver());
        device.setSystem(true);
        device.mergeSaveOrUpdate();
    }

    /**
     * Seven cooking types and four product kinds are fetched by localized name or created. Then up
     * to 28 expense rows link every cooking type with every product kind, and pairs already stored
     * are skipped. Only noCooking and the meet kind get def true. For example, fry with meet gets
     * 30, 0, 10 and 17 as fat, carbohydrate, fiber and energy.
     */
    public void createCookingTypes() {
        LOG.trace("Creating cooking types");

        CookingType noCooking = createCookingTypeIfNotExist(true, RestoDbSetupResources.DbSetup_cookingType_noCooking);
        CookingType boilingW = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_boilingW);
        CookingType boilingWO = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_boilingWO);
        CookingType fry = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_fry);
        CookingType stewing = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_stewing);
        CookingType baking = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_baking);
        CookingType prip = createCookingTypeIfNotExist(false, RestoDbSetupResources.DbSetup_cookingType_prip);

        ProductTypeForCooking plants = createProductTypeForCookingIfNotExistsAndReturn(false, RestoDbSetupResources.DbSetup_product_TypeForCooking_plants, Guid.named("product_TypeForCooking_plants"));
        ProductTypeForCooking meet = createProductTypeForCookingIfNotExistsAndReturn(true, RestoDbSetupResources.DbSetup_product_TypeForCooking_meet, Guid.named("product_TypeForCooking_meet"));
        ProductTypeForCooking fish = createProductTypeForCookingIfNotExistsAndReturn(false, RestoDbSetupResources.DbSetup_product_TypeForCooking_fish, Guid.named("product_TypeForCooking_fish"));
        ProductTypeForCooking milk = createProductTypeForCookingIfNotExistsAndReturn(false, RestoDbSetupResources.DbSetup_product_TypeForCooking_milk, Guid.named("product_TypeForCooking_milk"));
        // Without cooking every value is zero for all four product kinds.
        createProductCookingExpensesIfNotExistsAndReturn(noCooking, plants, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(noCooking, meet, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(noCooking, fish, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(noCooking, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(boilingW, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        // Both boiling variants use identical numbers for each product kind, and so do fry and
        // prip.
        createProductCookingExpensesIfNotExistsAndReturn(boilingW, plants, new BigDecimal(3), new BigDecimal(10), new BigDecimal(3), new BigDecimal(6));
        createProductCookingExpensesIfNotExistsAndReturn(boilingW, meet, new BigDecimal(25), new BigDecimal(0), new BigDecimal(10), new BigDecimal(21));
        createProductCookingExpensesIfNotExistsAndReturn(boilingW, fish, new BigDecimal(10), new BigDecimal(0), new BigDecimal(10), new BigDecimal(10));
        createProductCookingExpensesIfNotExistsAndReturn(boilingWO, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(boilingWO, plants, new BigDecimal(3), new BigDecimal(10), new BigDecimal(3), new BigDecimal(6));
        createProductCookingExpensesIfNotExistsAndReturn(boilingWO, meet, new BigDecimal(25), new BigDecimal(0), new BigDecimal(10), new BigDecimal(21));
        createProductCookingExpensesIfNotExistsAndReturn(boilingWO, fish, new BigDecimal(10), new BigDecimal(0), new BigDecimal(10), new BigDecimal(10));
        createProductCookingExpensesIfNotExistsAndReturn(fry, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(fry, plants, new BigDecimal(10), new BigDecimal(15), new BigDecimal(5), new BigDecimal(8));
        createProductCookingExpensesIfNotExistsAndReturn(fry, meet, new BigDecimal(30), new BigDecimal(0), new BigDecimal(10), new BigDecimal(17));
        createProductCookingExpensesIfNotExistsAndReturn(fry, fish, new BigDecimal(20), new BigDecimal(0), new BigDecimal(10), new BigDecimal(20));
        createProductCookingExpensesIfNotExistsAndReturn(prip, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(prip, plants, new BigDecimal(10), new BigDecimal(15), new BigDecimal(5), new BigDecimal(8));
        createProductCookingExpensesIfNotExistsAndReturn(prip, meet, new BigDecimal(30), new BigDecimal(0), new BigDecimal(10), new BigDecimal(17));
        createProductCookingExpensesIfNotExistsAndReturn(prip, fish, new BigDecimal(20), new BigDecimal(0), new BigDecimal(10), new BigDecimal(20));
        createProductCookingExpensesIfNotExistsAndReturn(stewing, milk, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(stewing, plants, new BigDecimal(10), new BigDecimal(5), new BigDecimal(2), new BigDecimal(8));
        createProductCookingExpensesIfNotExistsAndReturn(stewing, meet, new BigDecimal(5), new BigDecimal(0), new BigDecimal(5), new BigDecimal(17));
        createProductCookingExpensesIfNotExistsAndReturn(stewing, fish, new BigDecimal(10), new BigDecimal(0), new BigDecimal(10), new BigDecimal(10));
        // Baking is the only cooking type with non-zero values for milk.
        createProductCookingExpensesIfNotExistsAndReturn(baking, milk, new BigDecimal(5), new BigDecimal(5), new BigDecimal(5), new BigDecimal(0));
        createProductCookingExpensesIfNotExistsAndReturn(baking, plants, new BigDecimal(10), new BigDecimal(3), new BigDecimal(2), new BigDecimal(7));
        createProductCookingExpensesIfNotExistsAndReturn(baking, meet, new BigDecimal(30), new BigDecimal(0), new BigDecimal(10), new BigDecimal(12));
        createProductCookingExpensesIfNotExistsAndReturn(baking, fish, new BigDecimal(20), new BigDecimal(0), new BigDecimal(10), new BigDecimal(7));
    }

    /**
     * Scans every non-deleted expense row and returns at the first one whose cooking type id and
     * product type id both match, so an existing pair keeps its stored values. Otherwise it
     * constructs a new row whose id is named from the product type name followed by the cooking
     * type name. The final null constructor argument is passed unchanged for every row.
     */
    private static void createProductCookingExpensesIfNotExistsAndReturn(CookingType cookingType, ProductTypeForCooking productType, BigDecimal fat, BigDecimal carbohydrate, BigDecimal fiber, BigDecimal energy) {
        // The guard avoids building the concatenated message when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Creating cooking expense type: " + cookingType.getName() + " " + productType.getName());
        }

        // This re-reads all expense rows on every call, so the 28 calls above scan the table 28
        // times.
        for (ProductCookingExpenses type : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductCookingExpenses.class)) {
            if (cookingType.getId().equals(type.getCookingType().getId())) {
                if (productType.getId().equals(type.getProductType().getId())) {
                    return;
                }
            }
        }

        new ProductCookingExpenses(
                Guid.named("cookingExpense_" + productType.getName() + cookingType.getName()),
                productType,
                cookingType,
                fat,
                carbohydrate,
                fiber,
                energy,
                null);
    }

    /**
     * Returns the first non-deleted cooking type whose name equals the localized text for
     * resourceId. Otherwise it builds one with an id named cookingType_ plus that text. Both the
     * match and the new id depend on the current locale's text for the resource.
     */
    private CookingType createCookingTypeIfNotExist(boolean def, LocalizedMessages resourceId) {
        String name = LocalizationUtil.getMessage(resourceId);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Creating cooking type: " + LocalizationUtil.getMessage(resourceId));
        }
        for (CookingType type : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CookingType.class)) {
            if (name.equals(type.getName())) {
                return type;
            }
        }
        return new CookingType(Guid.named("cookingType_" + LocalizationUtil.getMessage(resourceId)), resourceId, def);
    }

    /**
     * Same name-based lookup as for cooking types, except that the caller supplies the id of a new
     * entry, so the id does not depend on locale.
     */
    private ProductTypeForCooking createProductTypeForCookingIfNotExistsAndReturn(boolean def, LocalizedMessages resourceId, Guid guid) {
        String name = LocalizationUtil.getMessage(resourceId);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Creating product type for cooking: " + name);
        }
        for (ProductTypeForCooking type : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductTypeForCooking.class)) {
            if (name.equals(type.getName())) {
                return type;
            }
        }
        return new ProductTypeForCooking(guid, resourceId, def);
    }

    /**
     * Создает учетные категории.
     */
	public void createAccountingCategories() {
		// Creates only the goods accounting category, under its predefined id with code 1, and
		// flags it system.
		LOG.trace("Creating accounting categories");

        AccountingCategory goodsAccountingCategory =
                new AccountingCategory(PredefinedGuids.ACCOUNTING_CATEGORY_GOODS.getId(),
                        RestoDbSetupResources.DBSetup_accounting_category_goods, "1");
        goodsAccountingCategory.setSystem(true);
	}

    /**
     * Создаёт единицы измерения.
     */
	public void createMeasureUnits() {
		// Kilograms are created first and made the main unit. Liters, pieces and portions follow,
		// and each is kept in its field for later steps.
		LOG.trace("Creating measure units");

        measureUnitKg = createMeasureUnit(SystemMeasureUnit.KG, RestoDbSetupResources.DbSetup_measureUnitKg_short, RestoDbSetupResources.DbSetup_measureUnitKg_full);
        measureUnitKg.setMainUnit(true); // дефолтной единицей измерения выбираем килограммы
        measureUnitLt = createMeasureUnit(SystemMeasureUnit.LT, RestoDbSetupResources.DbSetup_measureUnitLt_short, RestoDbSetupResources.DbSetup_measureUnitLt_full);
        measureUnitPieces = createMeasureUnit(SystemMeasureUnit.PIECES, RestoDbSetupResources.DbSetup_measureUnitPieces_short, RestoDbSetupResources.DbSetup_measureUnitPieces_full);
        measureUnitPortion = createMeasureUnit(SystemMeasureUnit.PORTION, RestoDbSetupResources.DbSetup_measureUnitPortion_short, RestoDbSetupResources.DbSetup_measureUnitPortion_full);
	}

    /**
     * Derives the system name and the id from the enum constant: KG gives the system name kg and
     * the id named measureUnitKg, and PIECES gives pieces and measureUnitPieces. The unit code is
     * looked up in MeasureUnitCodes.SYSTEM_NAMES by that system name. The system flag, system name
     * and code are set in one updating/update cycle after construction.
     */
    protected MeasureUnit createMeasureUnit(SystemMeasureUnit measureUnitEnum,
                                            LocalizedMessages localizedNameShort, LocalizedMessages localizedNameFull) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so
        // locale-specific case rules never change a system name.
        String systemName = measureUnitEnum.name().toLowerCase(Locale.ROOT);
        // StringUtils.capitalize upper-cases only the first letter, turning kg back into Kg for
        // the id.
        String measureUnitId = "measureUnit" + StringUtils.capitalize(systemName);

        MeasureUnit measureUnit = new MeasureUnit(Guid.named(measureUnitId), localizedNameShort, localizedNameFull);
        measureUnit.updating();
        measureUnit.setSystem(true);
        measureUnit.setSystemName(systemName);
        measureUnit.setCode(MeasureUnitCodes.SYSTEM_NAMES.get(systemName));
        measureUnit.update();
        measureUnit.save();

        return measureUnit;
    }

    /**
     * Создаёт роли и разрешения.
     */
	public void createRolesAndPermissions() {
		// Roles are built from explicit permission lists, and several then absorb another role's
		// permissions, so the order is fixed: waiter and cashier before barman, barman and cook
		// before manager, manager before back manager. The security and dishwasher roles get no
		// permissions at all.
		LOG.trace("Creating roles and permissions");

        // Привилегии повара.
        roleCook = createRole("CO1", RestoDbSetupResources.DbSetup_Role_CO1,
				Permission.CAN_VIEW_KITCHEN_DISPLAY,
				Permission.CAN_EDIT_KITCHEN_SETTINGS);

        // Привилегии официанта.
        roleWaiter = createRole("WR1", RestoDbSetupResources.DbSetup_Role_WR1,
            // Дёргать заказы.
			Permission.CAN_HAVE_ORDERS,
			// Изменять количество гостей.
			Permission.CAN_CHANGE_GUEST_COUNT,
			// Просматривать резервы.
            Permission.CAN_VIEW_RESERVES,
            // Снимать с чека непробитые позиции.
            Permission.CAN_DELETE_NOT_PRINTED_ITEMS,
            // Вскрывать бутылки.
            Permission.CAN_UNSEAL_BOTTLE,
            // Вводить дробное количество товара.
            Permission.CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT,
            // Фискализировать заказ перед оплатой.
            Permission.CAN_FISCALIZE_ORDER_BEFORE_PAYMENT,
            // Разрешить распечатку пречека.
            Permission.CAN_PRINT_BILL);

        // Привилегии кассира.
        roleCashier = createRole("CS1", RestoDbSetupResources.DbSetup_Role_CS1,
            // Закрывать смену.
            Permission.CAN_CLOSE_SESSION,
            // Уходить со смены с задолженностью.
			Permission.CAN_CLOCK_OUT_WITH_DEBT,
			// Просматривать, какие заказы были закрыты в смене.
            Permission.CAN_VIEW_CLOSED_ORDERS,
            // Просматривать суммы заказов, закрытых в смене.
			Permission.CAN_VIEW_CLOSED_ORDERS_SUMS,
			// Просматривать, кто был гостем в заказах, которые были закрыты в смене.
			Permission.CAN_VIEW_CLOSED_ORDERS_GUEST_INFO,
            // Дергать авторизацию для оплаты.
            Permission.CAN_AUTH_PAYMENT,
            // Фискализировать заказ перед оплатой.
            Permission.CAN_FISCALIZE_ORDER_BEFORE_PAYMENT,
            // Дёргать предоплату.
            Permission.CAN_PROCESS_PREPAY,
            Permission.CAN_VIEW_AND_EDIT_PREPAY,
            Permission.CAN_ACCEPT_PETROL,
            // Начисление бонусных баллов и закрытие оплатой баллами
            Permission.CAN_APPROVE_POINTS_ACCURAL,
            // Разрешить распечатку пречека.
            Permission.CAN_PRINT_BILL);

        // Привилегии кассира на экспрессе.
        roleFastFoodCashier = createRoleFastFoodCashier();

        // Привилегии бармена.
        roleBarman = createRole("BR1", RestoDbSetupResources.DbSetup_Role_BR1);
        // The barman has no permissions of its own and receives the union of the waiter and
        // cashier sets.
        roleBarman.addPermissions(roleWaiter.getPermissions());
        roleBarman.addPermissions(roleCashier.getPermissions());

        // Привилегии старшего официанта.
        roleManager = createRole("MN1", RestoDbSetupResources.DbSetup_Role_MN1,
                // Удалять проведенные позиции.
                Permission.CAN_DELETE_PRINTED,
            // Печатать повторно.
            Permission.CAN_PRINT_AGAIN,
            // Закрывать смену.
            Permission.CAN_CLOSE_SESSION,
			// Уходить со смены с задолженностью.
			Permission.CAN_CLOCK_OUT_WITH_DEBT,
            // Видеть чужие столики
            Permission.CAN_ACCESS_OTHERS_TABLES,
            // Менять официанта на заказе.
			Permission.CAN_CHANGE_ORDER_WAITER,
            // Пересчитывать и снимать X-отчет.
            Permission.CAN_RECALCULATE_AND_X_REPORT,
            // Выполнять команды фискального регистратора.
            Permission.CAN_EXECUTE_FISCAL_REGISTER_COMMANDS,
            // Дергать авторизацию для оплаты.
            Permission.CAN_AUTH_PAYMENT,
            // Фискализировать заказ перед оплатой.
            Permission.CAN_FISCALIZE_ORDER_BEFORE_PAYMENT,
            // Дергать авторизацию для ВыПлат.
            Permission.CAN_AUTH_PAY_IN_OUT,
            // Открывать кафе-смены.
            Permission.CAN_OPEN_CAFE_SESSION,
            // Распечатывать пречек повторно.
			Permission.CAN_PRINT_BILL_AGAIN,
            // Проводить увеличение и применять скидки.
            Permission.CAN_INCREASE_AND_DISCOUNT,
            // Скидка по дисконтной карте гостя
            Permission.CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD,
            // Скидка по номеру скидочной карты
            Permission.CAN_INCREASE_AND_DISCOUNT_BY_CARD_NUMBER,
            Permission.CAN_OPEN_CAFE_SESSION,
            // Закрывать заказы в кредит
            Permission.CAN_CLOSE_ON_CREDIT,
            // Закрывать заказы за счет заведения
            Permission.CAN_CLOSE_ON_THE_HOUSE,
            // Отменять предоплату
            Permission.CAN_REMOVE_PREPAY,
            // Оформлять штрафы.
            Permission.CAN_PROCESS_PENALTY,
            // Выкидывать из смены.
            Permission.CAN_KICK_FROM_SESSION,
            // Видеть вкладку открытых смен.
            Permission.CAN_VIEW_OPENED_SESSIONS,
            // Редактировать меню
            Permission.CAN_EDIT_MENU,
            Permission.CAN_SELL_STOP_LIST,
            // Редактировать расписание
            Permission.CAN_EDIT_TIMETABLE,
            // Авторизовывать терминалы.
            Permission.CAN_AUTH_TERMINALS,
            // Видеть резервы
            Permission.CAN_VIEW_RESERVES,
            // Редактировать резервы
            Permission.CAN_EDIT_RESERVES,
            // Просматривать Z-отчет
            Permission.CAN_VIEW_Z_REPORT,
            // Открывать личную смену по пин-коду
		    Permission.CAN_OPEN_PESONAL_SESSION_BY_PIN,
            // Просматривать закрытые заказы
            Permission.CAN_VIEW_CLOSED_ORDERS,
            // Просматривать суммы закрытых заказов
            Permission.CAN_VIEW_CLOSED_ORDERS_SUMS,
            // Просматривать гостей закрытых заказов
            Permission.CAN_VIEW_CLOSED_ORDERS_GUEST_INFO,
            // Сторнировать уже оплаченные заказы
            Permission.CAN_STORN_CLOSED_ORDERS,
            // Сторнировать уже оплаченные заказы с автоматическим списанием блюд
            Permission.CAN_STORN_CLOSED_ORDERS_WITH_WRITEOFF,
            // Фискализировать чек покупки.
            Permission.CAN_FISCALIZE_BUY_RECEIPT,
            // Переход во вкладку "Офис"
            Permission.CAN_RUN_OFFICE,
            // Отменять пречек.
			Permission.CAN_CANCEL_BILL,
			// Объединение проведенных позиций.
            Permission.CAN_MERGE_PRINTED,
            // Позволяет проводить продажи в минус
            Permission.CAN_WRITEOFF_TO_NEGATIVE_BALANCES,
            // Просматривать отчеты на кассе.
            Permission.CAN_VIEW_FRONT_REPORTS,
            // Позволяет попасть на форму продаж.
            Permission.CAN_ACCESS_SALES,
            // Превышать лимит чека.
            Permission.EXCEED_CHECK_LIMIT,
            // Возможность ставить дату документа складского учета в прошлое
            Permission.CAN_EDIT_BACKDATE_DOCUMENTS,
            Permission.CAN_ACCEPT_PETROL,
            // Начисление бонусных баллов и закрытие оплатой баллами
            Permission.CAN_APPROVE_POINTS_ACCURAL,
            // Позволяет просматривать плановую и фактическую зарплату сотрудника.
            Permission.CAN_VIEW_PERSONAL_SALARY_DATA,
            // Видеть задолженность официанта.
            Permission.CAN_SEE_WAITERS_DEBT,
            // Распечатывать пречек в чужом столике.
            Permission.CAN_PRINT_OTHERS_TABLES_BILL,
            // Вводить дробное количество позиции.
            Permission.CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT,
            // Разрешить указывать вес вручную в кассовом терминале.
            Permission.CAN_CHANGE_WEIGHT,
            Permission.CAN_VIEW_KITCHEN_DISPLAY,
            Permission.CAN_EDIT_KITCHEN_SETTINGS);

		// The manager adds everything the barman and cook hold, which already includes the waiter
		// and cashier permissions.
		roleManager.addPermissions(roleBarman.getPermissions());
        roleManager.addPermissions(roleCook.getPermissions());

        // Администратор.
        roleBackManager = createRole("MN0", RestoDbSetupResources.DbSetup_Role_MN0,
                // Редактировать данные сотрудников.
                Permission.CAN_EDIT_EMPLOYEES,
                // Редактировать данные по зарплате сотрудников.
			    Permission.CAN_EDIT_EMPLOYEES_PAYMENT,
			    // Редактировать данные инвентаризации.
                Permission.CAN_EDIT_INVENTORY,
                // Редактировать разрешения ролей.
                Permission.CAN_EDIT_PERMISSIONS,
                // Дёргать процедуру инвентаризации.
                Permission.CAN_PROCESS_INVENTORY,
                // Читать данные о зарплатах
                Permission.CAN_READ_EMPLOYEES_PAYMENT,
                // Просматривать кассовую книгу
                Permission.CAN_VIEW_CASH_BOOK,
                // Разрешить редактировать кассовую книгу
                Permission.CAN_EDIT_CASH_BOOK,
                // Просматривать данные инвентаризации.
                Permission.CAN_VIEW_INVENTORY,
                // Переход во вкладку "Офис"
                Permission.CAN_RUN_OFFICE,
                // Переносить проведенные позиции.
                Permission.CAN_MOVE_PRINTED,
                // Открывать в столике несколько заказов.
                Permission.OPEN_MULTIPLE_ORDERS_ON_TABLE,
                // Отменять пречек.
                Permission.CAN_CANCEL_BILL,
                // Объединение проведенных позиций.
                Permission.CAN_MERGE_PRINTED,
                // Вскрывать бутылки
                Permission.CAN_UNSEAL_BOTTLE,
                // Закрывать смену при наличии открытых заказов.
                Permission.CAN_CLOSE_SESSION_WITH_UNCLOSED_ORDERS,
                // Уходить со смены с задолженностью.
                Permission.CAN_CLOCK_OUT_WITH_DEBT,
                // Превышать лимит чека.
                Permission.EXCEED_CHECK_LIMIT,

                // ПРАВА ОТОБРАЖНИЯ БОКОВОГО МЕНЮ
                // Доступ в финансы
                Permission.CAN_ACCESS_FINANCES,
                // Доступ в склад
                Permission.CAN_ACCESS_INVENTORY,
                // Доступ в персонал
                Permission.CAN_ACCESS_PERSONNEL,
                // Доступ в контрагенты
                Permission.CAN_ACCESS_COUNTERAGENTS,
                // Доступ в администрирование
                Permission.CAN_ACCESS_ADMINISTRATION,
                // Доступ в отчеты
                Permission.CAN_ACCESS_REPORTS,
                // Позволяет попасть на форму продаж.
                Permission.CAN_ACCESS_SALES,
                // Позволяет попасть на форму разборов.
                Permission.CAN_ACCESS_DISASSEMBLES_VIEW,
                // Позволяет попасть на форму Меркурия.
                Permission.CAN_ACCESS_MERCURY,

                // ПРАВА ПОЛЬЗОВАТЕЛЬСКИХ КАРТОЧЕК
                // Доступ к вкладке оплаты на карточке сотрудника
                Permission.CAN_READ_EMPLOYEES_PAYMENT,
                // Редактировать данные по зарплате сотрудников.
                Permission.CAN_EDIT_EMPLOYEES_PAYMENT,
                // Редактировать данные сотрудников.
                Permission.CAN_EDIT_EMPLOYEES,
                // Просматривать список сотрудников.
                Permission.CAN_VIEW_EMPLOYEES,
                // Вкладка основное.
                Permission.CAN_ACCESS_USER_CARD_MAIN,
                // Вкладка дополнительно.
                Permission.CAN_ACCESS_USER_CARD_ADDITIONAL_INFORMATION,
                // Вкладка паспорт.
                Permission.CAN_ACCESS_USER_CARD_PASSPORT,
                // Вкладка фото.
                Permission.CAN_ACCESS_USER_CARD_PHOTO,
                // Вкладка доступность
                Permission.CAN_ACCESS_USER_CARD_AVAILABILITY,
                // Вкладка медицинские справки
                Permission.CAN_ACCESS_USER_CARD_MEDICAL_ANALYSIS,
                // Вкладка контроль цен
                Permission.CAN_ACCESS_USER_CARD_PRICE_CONTROL,
                // Вкладка юридического лица
                Permission.CAN_ACCESS_USER_CARD_JUR_PERSON,
                // вкладка анализа на медкнижки
                Permission.CAN_ACCESS_MEDICAL_ANALYSIS,

                // ПРАВА ИНВЕНТАРИЗАЦИИ
                // Просматривать данные инвентаризации.
                Permission.CAN_VIEW_INVENTORY,
                // Редактировать данные инвентаризации.
                Permission.CAN_EDIT_INVENTORY,
                // Дёргать процедуру инвентаризации.
                Permission.CAN_PROCESS_INVENTORY,

                // ПРАВА РАБОТЫ С РАЗРЕШЕНИЯМИ
                // Просматривать разрешения ролей.
                Permission.CAN_VIEW_PERMISSIONS,
                // Редактировать разрешения ролей.
                Permission.CAN_EDIT_PERMISSIONS,

                // Просматривать остатки.
                Permission.CAN_VIEW_STORE_REST,

                // Просматривать кассовые смены.
                Permission.CAN_VIEW_CASH_SESSIONS,

                // Принимать кассовые смены.
                Permission.CAN_ACCEPT_CASH_SESSIONS,

                // Редактировать схему.
                Permission.CAN_EDIT_SCHEME,

                // Редактировать конфигурацию.
                Permission.CAN_EDIT_CONFIGURATION,

                // Администрирование БД.
                Permission.DB_ADMINISTRATOR,
                Permission.CAN_APPROVE_POINTS_ACCURAL,

            // ПРАВА, ОТВЕЧАЮЩИЕ ЗА ВИДИМОСТЬ ТАБОВ
            // Позволяет видеть заказы меню
            Permission.CAN_ACCESS_MENU_ORDERS,
            // Позволяет видеть вкладку быстрого меню
            Permission.CAN_VIEW_QUICK_MENU,
            Permission.CAN_READ_MENU_ORDERS,
            Permission.CAN_PROCESS_MENU_ORDERS,
            Permission.CAN_SETUP_HARDWARE,


            // Позволяет видеть плагины администрирования
            Permission.SHOW_ADMIN_PLUGINS,
            // Позволяет видеть вкладку плагинов
            Permission.SHOW_PLUGINS_BUTTON,
            // Позволяет видеть пользовательские плагины
            Permission.SHOW_USER_PLUGINS,
            // Разрешить распечатку пречека.
            Permission.CAN_PRINT_BILL,
            Permission.CAN_SELL_STOP_LIST);
        // The back manager inherits the full manager set, and through it the barman, cook, waiter
        // and cashier permissions.
        roleBackManager.addPermissions(roleManager.getPermissions());

        roleSecurity = createRole("SG1", RestoDbSetupResources.DbSetup_Role_SG1);
        roleDishwasher = createRole("DW1", RestoDbSetupResources.DbSetup_Role_DW1);

        // Добавляем отдельные разрешения официанту и старшему официанту
        Map<Permission, PermissionState> m = new EnumMap<>(Permission.class);
        // Added only after the barman, manager and back manager have taken the waiter's
        // permissions. Placing this before the barman step would pass the permission up through
        // those addPermissions calls.
        m.put(Permission.CAN_SEE_WAITERS_AMOUNT, PermissionState.ALLOW);
        roleWaiter.addPermissions(m);

        m = new EnumMap<>(Permission.class);
        // Likewise added to the manager only after the back manager has copied the manager set.
        m.put(Permission.CAN_SHUTDOWN_TERMINAL, PermissionState.ALLOW);
        roleManager.addPermissions(m);
    }

    /**
     * Express cashier role with order and reserve access plus the cashier's session and payment
     * permissions. Unlike the plain cashier it may also authorise pay-ins and pay-outs and shut
     * down the terminal.
     */
    public Role createRoleFastFoodCashier() {
        return createRole("FFC", RestoDbSetupResources.DbSetup_Role_FFC,
                // Разрешается дёргать заказы и обслуживать посетителей на экспрессе.
                Permission.CAN_HAVE_ORDERS,
                // Просматривать резервы.
                Permission.CAN_VIEW_RESERVES,
                // Закрывать смену.
                Permission.CAN_CLOSE_SESSION,
                // Уходить со смены с задолженностью.
                Permission.CAN_CLOCK_OUT_WITH_DEBT,
                // Просматривать, какие заказы были закрыты в смене.
                Permission.CAN_VIEW_CLOSED_ORDERS,
                // Просматривать суммы заказов, закрытых в смене.
                Permission.CAN_VIEW_CLOSED_ORDERS_SUMS,
                // Просматривать, кто был гостем в заказах, которые были закрыты в смене.
                Permission.CAN_VIEW_CLOSED_ORDERS_GUEST_INFO,
                // Дергать авторизацию для оплаты.
                Permission.CAN_AUTH_PAYMENT,
                // Фискализировать заказ перед оплатой.
                Permission.CAN_FISCALIZE_ORDER_BEFORE_PAYMENT,
                // Дёргать авторизацию для ВыПлат.
                Permission.CAN_AUTH_PAY_IN_OUT,
                // Выключать терминал.
                Permission.CAN_SHUTDOWN_TERMINAL,
                // Начисление бонусных баллов и закрытие оплатой баллами
                Permission.CAN_APPROVE_POINTS_ACCURAL,
                Permission.CAN_UNSEAL_BOTTLE,
                // Вводить дробное количество позиции.
                Permission.CAN_ENTER_FRACTIONAL_PRODUCT_AMOUNT,
                // Разрешить распечатку пречека.
                Permission.CAN_PRINT_BILL);
    }

	/**
	 * Instance form that passes the setupForTests field, so it must run after createAll has
	 * assigned that field.
	 */
	public Role createRole(String code, LocalizedMessages resourceId, Permission ... permissions) {
        return createRole(code, resourceId, setupForTests, permissions);
    }

    /**
     * The id is named Role_ plus the code, so the waiter gets Role_WR1. Every listed permission is
     * set to ALLOW, and the role is persisted with mergeSaveOrUpdate. Permissions not listed keep
     * whatever state the Role constructor gives them.
     */
    public static Role createRole(String code, LocalizedMessages resourceId, boolean setupForTests, Permission ... permissions) {
        // The guard means the localized role name is resolved for the log only when trace logging
        // is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Creating role " + LocalizationUtil.getMessage(resourceId));
        }
        Role role = new Role(Guid.named("Role_" + code), resourceId, code, getDefaultRoleScheduleType(setupForTests));
        for (Permission permission : permissions) {
            role.setPermission(permission, PermissionState.ALLOW);
        }
        role.mergeSaveOrUpdate();

        return role;
    }

    /**
     * Test setups and servers with the full-edition module get BYSESSION; every other server gets
     * BYTIME.
     */
    public static RoleScheduleType getDefaultRoleScheduleType(boolean setupForTests) {
        return setupForTests || LicenseService.isModulePresent(ModuleId.FULL_EDITION.getValue()) ?
                RoleScheduleType.BYSESSION : RoleScheduleType.BYTIME;
    }

    /**
     * Same shape of rule for the service mode: a test setup or the table-service front module
     * gives TABLE_SERVICE, otherwise FAST_FOOD.
     */
    public static GroupServiceMode getDefaultGroupServiceMode(boolean setupForTests) {
        return setupForTests || LicenseService.isModulePresent(ModuleId.FRONT_OFFICE_TABLE_SERVICE.getValue()) ?
                GroupServiceMode.TABLE_SERVICE : GroupServiceMode.FAST_FOOD;
    }

    /**
	 * Создает объекты для типов явок/неявок.
	 */
	public void createAttedanceTypes() {
		// Creates six attendance types, each with a pay coefficient, colour, status and system
		// flag. Only work is a system type and only it is kept in a field. The coefficients run
		// from 0.0 for away to 2.0 for weekend, with 0.8 for illness and 1.2 for night work.
		defAttedanceType = createAttendanceType(
                "work", new BigDecimal("1.0"), 0, true, true,
                RestoDbSetupResources.DbSetup_attendance_type_work,
                RestoDbSetupResources.DbSetup_attendance_type_work_short);

		createAttendanceType(
                "otpusk", new BigDecimal("1.0"), 0xff, false, false,
                RestoDbSetupResources.DbSetup_attendance_type_otpusk,
                RestoDbSetupResources.DbSetup_attendance_type_otpusk_short);

		createAttendanceType(
                "ill", new BigDecimal("0.8"), 0xaa, false, false,
                RestoDbSetupResources.DbSetup_attendance_type_ill,
                RestoDbSetupResources.DbSetup_attendance_type_ill_short);

		createAttendanceType(
                "away", new BigDecimal("0.0"), 0xff0000, false, false,
                RestoDbSetupResources.DbSetup_attendance_type_away,
                RestoDbSetupResources.DbSetup_attendance_type_away_short);

        createAttendanceType(
                "weekend", new BigDecimal("2.0"), 0x11aa, true, false,
                RestoDbSetupResources.DbSetup_attendance_type_weekend,
                RestoDbSetupResources.DbSetup_attendance_type_weekend_short);

        createAttendanceType(
                "night", new BigDecimal("1.2"), 0x22aa, true, false,
                RestoDbSetupResources.DbSetup_attendance_type_night,
                RestoDbSetupResources.DbSetup_attendance_type_night_short);
    }

    /**
     * Prefixes the short id with attendance_type_, so night becomes the id named
     * attendance_type_night. The new type is saved immediately and returned.
     */
    protected AttendanceType createAttendanceType(String id, BigDecimal payKoeff, int color, boolean status, boolean system, LocalizedMessages nameResourceId, LocalizedMessages shortNameResourceId) {
        id = "attendance_type_" + id;
        AttendanceType attendanceType = new AttendanceType(Guid.named(id), nameResourceId, shortNameResourceId, payKoeff, color, status, system);
        attendanceType.save();

        return attendanceType;
    }

    /**
	 * Создает объекты для типов штрафов и поощрений.
	 */
	public void createPenaltyTypes() {
        // Creates three late and three early schedule penalties at thresholds of 5, 15 and 30
        // minutes with sums 100, 200 and 500. Four generic penalties follow, then three bonuses
        // kept in fields, and finally the shift-miss penalty.
        createSchedulePenalty(
                SchedulePenaltyType.LATE, 100, 5,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_5,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_short_5,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_comment_5);

        createSchedulePenalty(
                SchedulePenaltyType.LATE, 200, 15,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_15,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_short_15,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_comment_15);

        createSchedulePenalty(
                SchedulePenaltyType.LATE, 500, 30,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_30,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_short_30,
                RestoDbSetupResources.DbSetup_penalty_schedule_late_comment_30);

        createSchedulePenalty(
                SchedulePenaltyType.EARLY, 100, 5,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_5,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_short_5,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_comment_5);

        createSchedulePenalty(
                SchedulePenaltyType.EARLY, 200, 15,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_15,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_short_15,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_comment_15);

        createSchedulePenalty(
                SchedulePenaltyType.EARLY, 500, 30,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_30,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_short_30,
                RestoDbSetupResources.DbSetup_penalty_schedule_early_comment_30);

		createPenaltyType(
                "warning", 50,
                RestoDbSetupResources.DbSetup_penalty_warning,
                RestoDbSetupResources.DbSetup_penalty_warning_short);

		createPenaltyType(
                "work_ignoring", 200,
                RestoDbSetupResources.DbSetup_penalty_work_ignoring,
                RestoDbSetupResources.DbSetup_penalty_work_ignoring_short);

		createPenaltyType(
                "discipline_fail", 500,
                RestoDbSetupResources.DbSetup_penalty_discipline_fail,
                RestoDbSetupResources.DbSetup_penalty_discipline_fail_short);

		createPenaltyType(
                "hard_warning", 1000,
                RestoDbSetupResources.DbSetup_penalty_hard_warning,
                RestoDbSetupResources.DbSetup_penalty_hard_warning_short);

        bonusTypeGoodWork = createBonusType(
                "good_work", 100,
                RestoDbSetupResources.DbSetup_bonus_good_work,
                RestoDbSetupResources.DbSetup_bonus_good_work_short);

        bonusTypeVeryGoodWork = createBonusType(
                "very_good_work", 500,
                RestoDbSetupResources.DbSetup_bonus_very_good_work,
                RestoDbSetupResources.DbSetup_bonus_very_good_work_short);

        bonusTypeAwesomeWork = createBonusType(
                "awesome_work", 1000,
                RestoDbSetupResources.DbSetup_bonus_awesome_work,
                RestoDbSetupResources.DbSetup_bonus_awesome_work_short);

        // Стандартный штраф за пропуск смены.
        missPenalty = new MissPenalty(
                Guid.named("penalty_miss"),
                RestoDbSetupResources.DbSetup_penalty_miss,
                new BigDecimal(100),
                null,
                RestoDbSetupResources.DbSetup_penalty_miss_short);
    }

    /**
     * Creates twelve medical analysis types, with codes 1 to 12 as strings and a duration value
     * for each. Three of them get 0, and the diphtheria vaccination gets the largest value, 120.
     */
    public void createMedicalTypes() {
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Certification, 24, "1");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Therapist, 12, "2");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Dentist, 12, "3");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Otorhinolaryngologist, 12, "4");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Fluorography, 12, "5");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Typhoid, 0, "6");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_IntestinalInfection, 0, "7");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Dermatovenerologist, 6, "8");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Helminthes, 12, "9");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_Aureus, 0, "10");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_VaccinationMeasles, 0, "11");
        createMedicalAnalysisType(RestoDbSetupResources.DbSetup_MedicalAnalysis_VaccinationDiphtheria, 120, "12");
    }

    /**
     * The id is named from the message's resource id, not its translated text, so it stays the
     * same across locales. The name itself is stored as text resolved at creation time.
     */
    private void createMedicalAnalysisType(LocalizedMessages medicalType, int duration, String code) {
        MedicalAnalysisType entity = new MedicalAnalysisType(Guid.named(medicalType.getResId()), LocalizationUtil.getMessage(medicalType), duration, code);
        entity.save();
    }

    /**
     * Returns null until createPenaltyTypes has run, as do the other two bonus getters.
     */
    public PenaltyOrBonusType getBonusTypeGoodWork() {
        return bonusTypeGoodWork;
    }

    public PenaltyOrBonusType getBonusTypeVeryGoodWork() {
        return bonusTypeVeryGoodWork;
    }

    public PenaltyOrBonusType getBonusTypeAwesomeWork() {
        return bonusTypeAwesomeWork;
    }

    /**
     * Penalty and bonus types share one class. The third constructor argument is true here and
     * false in createBonusType, and the ids are prefixed penalty_ or bonus_, so warning becomes
     * penalty_warning.
     */
    public static PenaltyOrBonusType createPenaltyType(String id, int sum, LocalizedMessages nameResourceId, LocalizedMessages shortNameResourceId) {
        id = "penalty_" + id;
        return new PenaltyOrBonusType(Guid.named(id), nameResourceId, true, shortNameResourceId, new BigDecimal(sum), null, false);
    }

    public static PenaltyOrBonusType createBonusType(String id, int sum, LocalizedMessages nameResourceId, LocalizedMessages shortNameResourceId) {
        id = "bonus_" + id;
        return new PenaltyOrBonusType(Guid.named(id), nameResourceId, false, shortNameResourceId, new BigDecimal(sum), null, false);
    }

    /**
     * Builds the id from the lower-cased type name and the threshold, so LATE with 15 gives
     * penalty_schedule_late_15. Two penalties of the same type and threshold would therefore share
     * an id.
     */
    protected static SchedulePenalty createSchedulePenalty(SchedulePenaltyType type, int sum, int tresholdMinutes, LocalizedMessages nameResourceId, LocalizedMessages shortResourceId, LocalizedMessages commentResourceId) {
        String idPrefix = "penalty_schedule_" + type.name().toLowerCase(Locale.ROOT);
        SchedulePenalty penalty = new SchedulePenalty(Guid.named(idPrefix + "_" + tresholdMinutes), nameResourceId, shortResourceId,
                new BigDecimal(sum), tresholdMinutes, type);
        // The comment comes from its own resource and is wrapped in a LocalizableValue.
        penalty.setComment(new LocalizableValue(commentResourceId));
        return penalty;
    }

    /**
     * The shift templates chain together. Morning starts at 12:00 and runs 240 minutes to 16:00,
     * where day starts. Day runs 360 minutes to 22:00, where night starts. Night runs 480 minutes
     * to 06:00. The 24-hour type starts at 10:00 and lasts 1440 minutes.
     */
    protected void createTimetableSessions() {
        scheduleTypeNight = createAndSaveScheduleType(
                "night", DayTime.of(22, 0), 480,
                RestoDbSetupResources.DbSetup_schedule_type_night,
                RestoDbSetupResources.DbSetup_schedule_type_night_short);

        scheduleTypeDay = createAndSaveScheduleType(
                "day", DayTime.of(16, 0), 360,
                RestoDbSetupResources.DbSetup_schedule_type_day,
                RestoDbSetupResources.DbSetup_schedule_type_day_short);

        scheduleTypeMorning = createAndSaveScheduleType(
                "morning", DayTime.of(12, 0), 240,
                RestoDbSetupResources.DbSetup_schedule_type_morning,
                RestoDbSetupResources.DbSetup_schedule_type_morning_short);

        scheduleType24 = createAndSaveScheduleType(
                "24", DayTime.of(10, 0), 1440,
                RestoDbSetupResources.DbSetup_schedule_type_24,
                RestoDbSetupResources.DbSetup_schedule_type_24_short);
    }

    /**
     * Prefixes the id with schedule_type_, saves the type at once and returns it for the caller's
     * field.
     */
    private ScheduleType createAndSaveScheduleType(String id, DayTime startTime, int lengthInMinutes,
                                                LocalizedMessages nameResourceId, LocalizedMessages shortNameResourceId) {
        id = "schedule_type_" + id;
        ScheduleType scheduleType = new ScheduleType(Guid.named(id), nameResourceId, shortNameResourceId, startTime, lengthInMinutes);
        scheduleType.save();

        return scheduleType;
    }

    /**
     * Создание настроек по-умолчанию для отчетов по складу.
     */
    public void createDefaultStoreReportSettings() {
        // Deletes every stored default report first, then recreates the fixed set, so a rerun
        // refreshes the presets instead of duplicating them.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The loop walks a copy of getAll's result, so deleting entries cannot disturb the
        // collection being iterated.
        for (StoreSummaryReportSettings settings : new ArrayList<>(em.getAll(StoreSummaryReportSettings.class))) {
            if (settings.isDefaultReport()) {
                settings.delete();
            }
        }

        // Each preset's id is named from the localized text of its resource, so ids depend on the
        // locale at setup time. The second argument is a fixed code string that does not change
        // with locale.
        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.DailyGoodExpenses)),
                "DailyGoodExpenses",
                RestoServerResources.StoreSummaryReport_DailyGoodExpenses,
                RestoServerResources.StoreSummaryReport_DailyGoodExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATIONAL_DATE,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.GoodExpenses)),
                "GoodExpenses",
                RestoServerResources.StoreSummaryReport_GoodExpenses,
                RestoServerResources.StoreSummaryReport_GoodExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS,
                        StoreOperationsDetalization.PRODUCT_NDS_PERCENT),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.GoodsCategoryExpenses)),
                "GoodsCategoryExpenses",
                RestoServerResources.StoreSummaryReport_GoodsCategoryExpenses,
                RestoServerResources.StoreSummaryReport_GoodsCategoryExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.GoodsGroupExpenses)),
                "GoodsGroupExpenses",
                RestoServerResources.StoreSummaryReport_GoodsGroupExpenses,
                RestoServerResources.StoreSummaryReport_GoodsGroupExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.DishesExpenses)),
                "DishesExpenses",
                RestoServerResources.StoreSummaryReport_DishesExpenses,
                RestoServerResources.StoreSummaryReport_DishesExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_CATEGORY,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_GROUP),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.DishCategoryExpenses)),
                "DishCategoryExpenses",
                RestoServerResources.StoreSummaryReport_DishCategoryExpenses,
                RestoServerResources.StoreSummaryReport_DishCategoryExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_CATEGORY),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.DishGroupExpenses)),
                "DishGroupExpenses",
                RestoServerResources.StoreSummaryReport_DishGroupExpenses,
                RestoServerResources.StoreSummaryReport_DishGroupExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_GROUP),
                Arrays.asList(
                        TransactionType.WRITEOFF,
                        TransactionType.SESSION_WRITEOFF),
                StoreDataDirection.OUT)
                .save();

        // Inventory correction presets use INOUT because corrections can both add and remove
        // stock.
        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.InventoryCorrections)),
                "InventoryCorrections",
                RestoServerResources.StoreSummaryReport_InventoryCorrections,
                RestoServerResources.StoreSummaryReport_InventoryCorrections_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVENTORY_CORRECTION),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.InventoryCorrectionsByCategory)),
                "InventoryCorrectionsByCategory",
                RestoServerResources.StoreSummaryReport_InventoryCorrectionsByCategory,
                RestoServerResources.StoreSummaryReport_InventoryCorrectionsByCategory_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVENTORY_CORRECTION),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.InventoryCorrectionsByGroup)),
                "InventoryCorrectionsByGroup",
                RestoServerResources.StoreSummaryReport_InventoryCorrectionsByGroup,
                RestoServerResources.StoreSummaryReport_InventoryCorrectionsByGroup_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVENTORY_CORRECTION),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoices)),
                "IncomingInvoices",
                RestoServerResources.StoreSummaryReport_IncomingInvoices,
                RestoServerResources.StoreSummaryReport_IncomingInvoices_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.OPERATIONAL_DATE,
                        StoreOperationsDetalization.OPERATION,
                        StoreOperationsDetalization.SECONDARY_COUNTERAGENT,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoicesBySupplier)),
                "IncomingInvoicesBySupplier",
                RestoServerResources.StoreSummaryReport_IncomingInvoicesBySupplier,
                RestoServerResources.StoreSummaryReport_IncomingInvoicesBySupplier_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.SECONDARY_COUNTERAGENT),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoicesByProduct)),
                "IncomingInvoicesByProduct",
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByProduct,
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByProduct_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.PRODUCT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS,
                        StoreOperationsDetalization.PRODUCT_NDS_PERCENT),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoicesByProductAndSupplier)),
                "IncomingInvoicesByProductAndSupplier",
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByProductAndSupplier,
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByProductAndSupplier_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.PRODUCT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS,
                        StoreOperationsDetalization.PRODUCT_NDS_PERCENT,
                        StoreOperationsDetalization.SECONDARY_COUNTERAGENT),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.INOUT)
                .save();

        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoicesByCategory)),
                "IncomingInvoicesByCategory",
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByCategory,
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByCategory_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.INOUT).save();

        // Unlike the other invoice presets, grouping by product group looks only at incoming data
        // (IN).
        StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.IncomingInvoicesByGroup)),
                "IncomingInvoicesByGroup",
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByGroup,
                RestoServerResources.StoreSummaryReport_IncomingInvoicesByGroup_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS),
                Arrays.asList(
                        TransactionType.INVOICE,
                        TransactionType.RETURNED_INVOICE,
                        TransactionType.RETURNED_INVOICE_COST_AFFECTED),
                StoreDataDirection.IN).save();

        StoreSummaryReportSettings reportSettings;

        // Production presets: the product expense preset reads the outgoing side of PRODUCTION,
        // and the dishes preset below reads the incoming side.
        reportSettings = StoreSummaryReportSettings.createDefault(
                Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.ProductionProductExpenses)),
                "ProductionProductExpenses",
                RestoServerResources.StoreSummaryReport_ProductionProductExpenses,
                RestoServerResources.StoreSummaryReport_ProductionProductExpenses_description,
                Arrays.asList(
                        StoreOperationsDetalization.OPERATION_TYPE,
                        StoreOperationsDetalization.STORE,
                        StoreOperationsDetalization.SECONDARY_ACCOUNT,
                        StoreOperationsDetalization.PRODUCT,
                        StoreOperationsDetalization.PRODUCT_CATEGORY,
                        StoreOperationsDetalization.PRODUCT_GROUP,
                        StoreOperationsDetalization.PRODUCT_NDS,
                        StoreOperationsDetalization.PRODUCT_NDS_PERCENT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_CATEGORY,
                        StoreOperationsDetalization.SECONDARY_PRODUCT_GROUP),
                Arrays.asList(TransactionType.PRODUCTION), StoreDataDirection.OUT);
        reportSettings.save();

        reportSettings = StoreSummaryReportSettings.createDefault(
                    Guid.named(LocalizationUtil.getMessage(RestoDbSetupResources.ProductionDishes)),
                    "ProductionDishes",
                    RestoServerResources.StoreSummaryReport_ProductionDishes,
                    RestoServerResources.StoreSummaryReport_ProductionDishes_description,
                    Arrays.asList(
                            StoreOperationsDetalization.OPERATION_TYPE,
                            StoreOperationsDetalization.STORE,
                            StoreOperationsDetalization.PRODUCT,
                            StoreOperationsDetalization.PRODUCT_CATEGORY,
                            StoreOperationsDetalization.PRODUCT_GROUP),
                    Arrays.asList(TransactionType.PRODUCTION), StoreDataDirection.IN);
            reportSettings.save();
	}

    /**
     * Создание настроечного объекта для параметров отсылки отчетов об ошибках, если он еще не создан.
     */
	public static void createNotificationConfigurationIfNotExists() {
		// Creates the configuration only when getAll returns null or an empty collection. The
		// limits are at most 5 ERROR and 10 FATAL notifications a day, with a minimum gap of two
		// hours between ERROR notices and one hour between FATAL ones.
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<NotificationConfiguration> configs =
				entityManager.getAll(NotificationConfiguration.class);
		if (configs == null || configs.isEmpty()) {
			NotificationConfiguration config = new NotificationConfiguration();
			config.getMaximumNotificationsPerDay().put(ProblemSeverity.ERROR, 5);
			config.getMaximumNotificationsPerDay().put(ProblemSeverity.FATAL, 10);
			// Writing the factors as the long literals 2L and 1L keeps each product in long
			// arithmetic.
			config.getMinimumPeriod().put(ProblemSeverity.ERROR, 2L * DateUtils.MILLIS_PER_HOUR);
			config.getMinimumPeriod().put(ProblemSeverity.FATAL, 1L * DateUtils.MILLIS_PER_HOUR);
			config.save();
		}
	}

    /**
     * Создание свойств сессии кафе, если их не существует.
     */
    public static void createFrontSessionsPropertiesObjectIfNotExists() {
        // Saves a default FrontSessionsProperties only when getAll returns null or nothing, so
        // existing session settings are kept.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<FrontSessionsProperties> sessionsProperties =
                entityManager.getAll(FrontSessionsProperties.class);
        if (sessionsProperties == null || sessionsProperties.isEmpty()) {
            FrontSessionsProperties sessionsPropertiyObject = new FrontSessionsProperties();
            sessionsPropertiyObject.save();
        }
    }

    /**
     * Создаёт экземпляр валюты по умолчанию.
     */
    public static Currency newDefaultCurrency() {
        return new Currency("RUB", "р.", "руб.", "коп.", "643");
    }

    @NotNull
    public static DateFormatSettings newDefaultDateFormatSettings() {
        // Reads the Calendar of the database locale, not the JVM default locale.
        Locale dbLocale = RestoServiceLocator.get(LocaleAccessor.class).getLocale();
        Calendar calendar = Calendar.getInstance(dbLocale);
        int minimalDaysInFirstWeek;
        // For Russian locales the minimal days in the first week is forced to 4, whatever the
        // calendar reports; other locales keep the calendar's value. The first day of the week
        // always comes from the calendar.
        if (RestoLocale.isRussian(dbLocale)) {
            minimalDaysInFirstWeek = 4;
        } else {
            minimalDaysInFirstWeek = calendar.getMinimalDaysInFirstWeek();
        }

        WeekDays firstDayOfWeek = WeekDays.getByCalendarNumber(calendar.getFirstDayOfWeek());

        return new DateFormatSettings(firstDayOfWeek, minimalDaysInFirstWeek);
    }

    /**
     * Создаем шаблоны для основных типов документов
     */
    public void createDocumentNumberingSettingsAndStates() {
        // Creates one numbering settings object per DocumentType constant, all owned by the
        // corporation, so createCorporation must already have run.
        Corporation corporation = CorporationService.getCorporation();

        for (DocumentType documentType : DocumentType.values()) {
            createDocumentNumberingDefaultSettings(corporation, documentType);
        }
    }

    /**
     * Also usable for other corporated entities; only the template depends on the document type.
     */
    public DocumentNumberingSettings createDocumentNumberingDefaultSettings(CorporatedEntity corporatedEntity, DocumentType documentType) {
        return new DocumentNumberingSettings(corporatedEntity, documentType, getDefaultDocumentNumberingTemplate(documentType));
    }

    /**
     * Only VAT invoices get a structured template: cash number, session number and order number
     * joined by dashes, then month and long year after slashes. Every other document type gets the
     * autoincrement symbol four times, so a one-character symbol gives a four-character template.
     */
    protected String getDefaultDocumentNumberingTemplate(@NotNull DocumentType documentType) {
        if (documentType == DocumentType.VAT_INVOICE) {
            // On a chain server the VAT template starts with a bare dash and carries no prefix.
            // Otherwise the localized default prefix is placed in front of that dash.
            if (ServerInstance.isChain()) {
                return String.format("-%s-%s-%s/%s/%s",
                        DocumentNumberTemplateElement.CASH_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.SESSION_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.ORDER_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.MONTH.getSymbol(),
                        DocumentNumberTemplateElement.YEAR_LONG.getSymbol());
            } else {
                // Шаблон по умолчанию для счёт-фактур:
                // {Префикс по умолчанию}-{Номер кассы}-{Номер смены}-{Номер заказа}/{Месяц}/{Год}
                return String.format("%s-%s-%s-%s/%s/%s",
                        LocalizationUtil.getMessage(RestoServerResources.VAT_INVOICE_DEFAULT_PREFIX),
                        DocumentNumberTemplateElement.CASH_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.SESSION_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.ORDER_NUMBER.getSymbol(),
                        DocumentNumberTemplateElement.MONTH.getSymbol(),
                        DocumentNumberTemplateElement.YEAR_LONG.getSymbol());
            }
        }

        return Strings.repeat(DocumentNumberTemplateElement.AUTOINCREMENT.getSymbol(), 4);
    }

    /**
     * Saves the single external hierarchy under its fixed id, but only when none exists yet, so
     * repeated calls are harmless.
     */
    private static void createExternalHierarchy() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (!em.getAll(ExternalHierarchy.class).isEmpty()) {
            return;
        }

        ExternalHierarchy entity = new ExternalHierarchy();
        entity.setId(ExternalHierarchy.EXTERNAL_HIERARCHY_ID);

        em.save(entity);
    }

    /**
     * Chain servers always get the three default order types. On other servers, effective
     * replication turns the step off.
     */
    private static void createOrderTypes() {
        if ((!ServerInstance.isChain()) &&
                RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication()) {
            // На не сетевом сервере с включенной репликацией типы заказов не создаются.
            return;
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.save(createDefaultOrderType(OrderServiceType.COMMON, false));
        em.save(createDefaultOrderType(OrderServiceType.DELIVERY_BY_COURIER, true));
        em.save(createDefaultOrderType(OrderServiceType.DELIVERY_PICKUP, true));
    }

    /**
     * The id is named from the enum's name resource id. The boolean marks courier delivery and
     * pickup as defaults, while the common type is not.
     */
    private static OrderType createDefaultOrderType(OrderServiceType type, boolean isDefault) {
        return new OrderType(Guid.named(LocalizationUtil.getEnumNameResId(type)),
                new LocalizableValue(type), type, isDefault);
    }

    /**
     * Saves eight operational categories with codes 1 to 8 under predefined ids. The gain and
     * prepay categories are later looked up by those ids.
     */
    public static void createDefaultCashFlowCategories() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_GAIN, "1", RestoServerResources.CashFlowCategory_Gain));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_RENT, "2", RestoServerResources.CashFlowCategory_Rent));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES, "3", RestoServerResources.CashFlowCategory_Invoices));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_INTERNAL_TRANSFERS, "4", RestoServerResources.CashFlowCategory_InternalTransafers));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_SALARY, "5", RestoServerResources.CashFlowCategory_Salary));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_SUPPLIERS_ADVANCE_PAYMENT, "6", RestoServerResources.CashFlowCategory_SuppliersAdvancePayment));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_MONEY_GIVEN_ON_ACCOUNT, "7", RestoServerResources.CashFlowCategory_MoneyGivenOnAccount));
        em.save(createCashFlowCategory(CashFlowCategory.ID_CASH_FLOW_CATEGORY_PREPAY, "8", RestoServerResources.CashFlowCategory_Prepay));
    }

    /**
     * Every category built here is OPERATIONAL and gets the same null fourth argument.
     */
    private static CashFlowCategory createCashFlowCategory(Guid id, String code, LocalizedMessages resourceId) {
        return new CashFlowCategory(id, resourceId, code, null, CashFlowType.OPERATIONAL);
    }

    /**
     * Creates a main cash account with code 1.13 under the chart's cash assets, then four
     * pay-in/out types. Employee pay-in and pay-out use that account. Supplier advance and money
     * given on account use dedicated accounts from the chart and are linked to their cash flow
     * categories. All four have a zero limit, an empty comment and no mandatory front comment.
     */
    public static void createPayInOuts(ChartOfAccounts accounts) {
        String message = LocalizationUtil.getMessage(RestoDbSetupResources.MainCashAccount);

        // The account id is named from the localized account name, so it depends on the locale at
        // setup.
        Account mainCashAccount = new Account(
                Guid.named(message),
                RestoDbSetupResources.MainCashAccount,
                AccountType.CASH,
                "1.13",
                ""
        );
        mainCashAccount.setParent(accounts.getCashAssets());

        // Добавляем тип внесения "Внесение сотрудником".
        PayInOutType employeePayIn = createPayInOutType("employeePayIn",
                RestoDbSetupResources.DbSetup_PayInOutType_employeePayIn, mainCashAccount, CounteragentType.NONE,
                TransactionType.PAYIN, BigDecimal.ZERO, "", false);
        // Only the employee pay-in is set visible on the front here; the other types keep their
        // default.
        employeePayIn.setHideInFront(false);
        employeePayIn.save();

        // Добавляем тип изъятия "Изъятие сотрудником".
        createPayInOutType("employeePayOut", RestoDbSetupResources.DbSetup_PayInOutType_employeePayOut,
                mainCashAccount, CounteragentType.NONE, TransactionType.PAYOUT, BigDecimal.ZERO, "", false).save();

        // Добавляем тип изъятия "Аванс поставщику".
        PayInOutType suppliersAdvancePayment = createPayInOutType("suppliersAdvancePayment",
                RestoDbSetupResources.DbSetup_PayInOutType_suppliersAdvancePayment,
                accounts.getSuppliersAdvancePaymentAccount(), CounteragentType.SUPPLIER, TransactionType.PAYOUT, BigDecimal.ZERO, "", false);
        // The category lookup needs createDefaultCashFlowCategories to have run. Otherwise get
        // returns null and the type is saved without a category.
        suppliersAdvancePayment.setCashFlowCategory(RestoServiceLocator.get(EntityManager.class)
                .get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_SUPPLIERS_ADVANCE_PAYMENT));
        suppliersAdvancePayment.save();

        // Добавляем тип изъятия "Денежные средства, выданные подотчет".
        PayInOutType moneyGivenOnAccount = createPayInOutType("moneyGivenOnAccount",
                RestoDbSetupResources.DbSetup_PayInOutType_moneyGivenOnAccount, accounts.getMoneyGivenOnAccount(),
                CounteragentType.EMPLOYEE, TransactionType.PAYOUT, BigDecimal.ZERO, "", false);
        moneyGivenOnAccount.setCashFlowCategory(RestoServiceLocator.get(EntityManager.class)
                .get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_MONEY_GIVEN_ON_ACCOUNT));
        moneyGivenOnAccount.save();
    }

    public static PayInOutType createPayInOutType(
            String uniqueCode, LocalizedMessages messages, Account account, CounteragentType counteragentType,
            TransactionType transactionType, BigDecimal limit, String comment, boolean mandatoryFrontComment) {

        // String.valueOf on a Class gives "class " followed by the full class name. employeePayIn
        // therefore produces an id named from "class
        // resto.back.accounting.PayInOutTypeemployeePayIn".
        return new PayInOutType(Guid.named(String.valueOf(PayInOutType.class) + uniqueCode), messages, account,
                counteragentType, transactionType, limit, comment, mandatoryFrontComment);
    }

    /**
     * Builds the predefined discount card type with a zero third argument and its short name, then
     * lets DiscountService apply its default properties.
     */
    public static void createIikoCard5SystemDiscount() {
        /* Создаём дисконтный тип для карт iikoCard5. */
        DiscountCardType iikoCard5Discount = new DiscountCardType(
                PredefinedGuids.DISCOUNT_CARD_TYPE_IIKO_CARD5.getId(),
                RestoDbSetupResources.DbSetup_Discount_type_iikoCard5, BigDecimal.ZERO);
        iikoCard5Discount.setShortName(new LocalizableValue(RestoDbSetupResources.DbSetup_Discount_type_iikoCard5_shortName));
        DiscountService.setDefaultIikoCard5DiscountProperties(iikoCard5Discount);
    }

    /**
     * Walks the fixed dictionary in order. A group is fetched by id and created only the first
     * time it is needed, so items that share a group reuse one saved group.
     */
    private static void createAlcoholClassification() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for (AlcoholClassDictionaryItem item : CreateAlcoholClassificationUpgrade.DICTIONARY) {
            AlcoholClassGroup group = em.get(AlcoholClassGroup.class, item.getGroupId());

            // AlcoholType.valueOf throws IllegalArgumentException if a dictionary type name has no
            // matching constant, which stops the whole setup.
            if (group == null) {
                group = new AlcoholClassGroup(
                        item.getGroupId(),
                        item.getGroupName(),
                        AlcoholType.valueOf(item.getTypeName()));

                em.save(group);
            }

            AlcoholClass alcoholClass = new AlcoholClass(
                    item.getId(),
                    item.getCode(),
                    item.getName(),
                    item.getNameResId(),
                    group);

            alcoholClass.setDescription(item.getDescription());
            alcoholClass.save();
        }
    }

    /**
     * Установка дефолтных настроек АвтоДобавления
     */
    protected static void createAutoAdditionSettings() {
        // Called by the chain's and the standalone restaurant's createAll; saves auto-addition
        // settings with the constructor's defaults.
        AutoAdditionSettings autoAdditionSettings = new AutoAdditionSettings();
        autoAdditionSettings.save();
    }

    /**
     * Установка дефолтных настроек подтверждения доставки
     */
    protected static void createDeliveryConfirmationSettings() {
        // Same pattern for delivery confirmation: a new object with constructor defaults, saved at
        // once.
        DeliveryConfirmationSettings deliveryConfirmationSettings = new DeliveryConfirmationSettings();
        deliveryConfirmationSettings.save();
    }

    /**
     * Заведение объекта LogisticsSettings с параметрами логистического сценария по-умолчанию.
     */
    private void createLogisitcsSettings() {
        // Saves a LogisticsSettings object with the constructor's default logistics scenario.
        LogisticsSettings logisticsSettings = new LogisticsSettings();
        logisticsSettings.save();
    }

    /**
     * Установка "Наличные деньги" в качестве платежного типа по-умолчанию для объекта настроек
     * доставки.
     */
    private static void setDefaultPaymentTypeToDeliverySettings() {
        // Stores the predefined cash payment type id, the one createPaymentSystemsAndTypes
        // created, as the delivery default.
        DeliverySettings deliverySettings = CafeSetup.getCafe().getDeliverySettings();
        deliverySettings.updating();
        deliverySettings.setDefaultPaymentTypeId(PredefinedGuids.PAYMENT_TYPE_CASH.getId());
        deliverySettings.update();
    }

    /**
     * Создает отчеты кассы для всех источников, кроме пользовательского шаблона.
     */
    public static void createFrontReports() {
        // Creates one FrontReport per ReportSource constant except CUSTOM_TEMPLATE_REPORT. A newly
        // added constant gets a report automatically on the next run.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (ReportSource reportSource : ReportSource.values()) {
            if (reportSource != ReportSource.CUSTOM_TEMPLATE_REPORT) {
                em.save(new FrontReport(reportSource));
            }
        }
    }

    /**
     * Создает настройки по умолчанию для подбора коэффициентов для скользящей средней
     */
    protected static void createCostCorrectionSettings() {
        // Saves cost correction settings with the constructor's default coefficients.
        CostCorrectionSettings costCorrectionSettings = new CostCorrectionSettings();
        costCorrectionSettings.save();
    }

    /**
     * Bar tables get numbers 1 to 10 and room tables 11 to 30, while both take names from index 1.
     * Room table i = 3, for example, is named by the Table_3 resource but numbered 13. Each table
     * is saved before it is added to its section.
     */
    public static void createTables(RestaurantSection rsBar, RestaurantSection rsRoom) {
        for (int i = 1; i <= BAR_TABLES_COUNT; i++) {
            // requireNonNull fails fast with a NullPointerException if a count ever exceeds the 20
            // entries in the name map.
            Table barTable = new Table(Guid.next(), Objects.requireNonNull(TABLE_RESOURCE_IDS.get(i)), i);
            barTable.save();
            rsBar.addTable(barTable);
        }

        for (int i = 1; i <= ROOM_TABLES_COUNT; i++) {
            Table roomTable = new Table(Guid.next(), Objects.requireNonNull(TABLE_RESOURCE_IDS.get(i)), BAR_TABLES_COUNT + i);
            roomTable.save();
            rsRoom.addTable(roomTable);
        }
    }

    /*
    * Создаем пункты опроса по умолчанию.
    */
    protected static void createSurveyItems() {
        // Creates three default survey items, one per survey type. Iterating a HashMap means their
        // save order is not fixed.
        Map<SurveyType, LocalizableValue> items = Maps.newHashMap();
        items.put(SurveyType.DELIVERY_OPERATOR, new LocalizableValue(RestoDbSetupResources.DbSetup_SurveyItemDeliveryOperatorDefault));
        items.put(SurveyType.DELIVERY_FOOD, new LocalizableValue(RestoDbSetupResources.DbSetup_SurveyItemDeliveryFoodDefault));
        items.put(SurveyType.COURIER, new LocalizableValue(RestoDbSetupResources.DbSetup_SurveyItemDeliveryCourierDefault));

        for (Map.Entry<SurveyType, LocalizableValue> entry : items.entrySet()) {
            SurveyItem surveyItem = new SurveyItem(entry.getKey(), entry.getValue());
            surveyItem.save();
        }
    }

    /**
     * Creates the predefined categories with their names and short names, then the numbered ones
     * with codes 14 to 27 and 30 to 33 through the helper. The payment category also becomes the
     * cafe's default for both prepay items and payment items.
     */
    private void createProductItemCategories() {
        Guid categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getId();
        String categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GOODS.getSystemName();
        
        ProductItemCategory category = new ProductItemCategory(categoryId, categoryCode, "ТОВАР", "Т", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_EXCISE_GOODS.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_EXCISE_GOODS.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ПОДАКЦИЗНЫЙ ТОВАР", "АТ", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_WORK.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_WORK.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "РАБОТА", "Р", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "УСЛУГА", "У", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLING_BET.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLING_BET.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "СТАВКА АЗАРТНОЙ ИГРЫ", "СА", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLE_WIN.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_GAMBLE_WIN.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ВЫИГРЫШ АЗАРТНОЙ ИГРЫ", "ВА", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_BET.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_BET.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "СТАВКА ЛОТЕРЕИ", "СЛ", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_WIN.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_LOTTERY_WIN.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ВЫИГРЫШ ЛОТЕРЕИ", "ВЛ", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_RID.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_RID.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ПРЕДОСТАВЛЕНИЕ РИД", "РИД", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getSystemName();

        ProductItemCategory payment = new ProductItemCategory(categoryId, categoryCode, "ПЛАТЕЖ", "П", true);
        payment.save();

        // По умолчанию для предоплаты и оплаты в кассовом терминале.
        CafeSetup cafeSetup = CafeSetup.getCafe();
        // Two separate updating/update cycles are used, one per setting.
        cafeSetup.updating();
        cafeSetup.setPrepayItemCategory(payment);
        cafeSetup.update();

        cafeSetup.updating();
        cafeSetup.setPaymentItemCategory(payment);
        cafeSetup.update();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_AGENT_FEE.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_AGENT_FEE.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "АГЕНТСКОЕ ВОЗНАГРАЖДЕНИЕ", "АВ", true);
        category.save();

        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_COMBINED.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_COMBINED.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ВЫПЛАТА", "В", true);
        category.save();
        categoryId = PredefinedGuids.PRODUCT_ITEM_CATEGORY_OTHER.getId();
        categoryCode = PredefinedGuids.PRODUCT_ITEM_CATEGORY_OTHER.getSystemName();

        category = new ProductItemCategory(categoryId, categoryCode, "ИНОЙ ПРЕДМЕТ РАСЧЕТА", "ИПР", true);
        category.save();

        createProductItemCategory("ИМУЩЕСТВЕННОЕ ПРАВО", "14");
        createProductItemCategory("ВНЕРЕАЛИЗАЦИОННЫЙ ДОХОД", "15");
        createProductItemCategory("ИНЫЕ ПЛАТЕЖИ И ВЗНОСЫ", "16");
        createProductItemCategory("ТОРГОВЫЙ СБОР", "17");
        createProductItemCategory("КУРОРТНЫЙ СБОР", "18");
        createProductItemCategory("ЗАЛОГ", "19");
        createProductItemCategory("РАСХОД", "20");
        createProductItemCategory("ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ ПЕНСИОННОЕ СТРАХОВАНИЕ ИП", "ВЗНОСЫ НА ОПС ИП", "21");
        createProductItemCategory("ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ ПЕНСИОННОЕ СТРАХОВАНИЕ", "ВЗНОСЫ НА ОПС", "22");
        createProductItemCategory("ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ МЕДИЦИНСКОЕ СТРАХОВАНИЕ ИП", "ВЗНОСЫ НА ОМС ИП", "23");
        createProductItemCategory("ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ МЕДИЦИНСКОЕ СТРАХОВАНИЕ", "ВЗНОСЫ НА ОМС", "24");
        createProductItemCategory("ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ СОЦИАЛЬНОЕ СТРАХОВАНИЕ", "ВЗНОСЫ НА ОСС", "25");
        createProductItemCategory("ПЛАТЕЖ КАЗИНО", "ПК", "26");
        createProductItemCategory("ВЫДАЧА ДЕНЕЖНЫХ СРЕДСТВ", "ВЫДАЧА ДС", "27");

        // Коды предметов расчета для маркированной и немаркированной продукции
        createProductItemCategory("АТНМ", "30");
        createProductItemCategory("АТМ", "31");
        createProductItemCategory("ТНМ", "32");
        createProductItemCategory("ТМ", "33");
    }

    /**
     * Uses the full name as the short name as well. The code serves both as the system code and as
     * part of the id.
     */
    private void createProductItemCategory(String name, String code) {
        createProductItemCategory(name, name, code);
    }

    /**
     * The id is named ProductItemCategory plus the code, so code 21 gives ProductItemCategory21.
     * The category is saved at once with its last flag set to true.
     */
    private void createProductItemCategory(String name, String shortName, String code) {
        Guid categoryId = Guid.named("ProductItemCategory" + code);
        ProductItemCategory category = new ProductItemCategory(categoryId, code, name, shortName, true);
        category.save();
    }

    /**
     * Builds the system service-fee group, then two rounding fees. Each fee is made of a discount
     * type, a SERVICE product placed in that group, and a ServiceFee that binds the product, the
     * discounts account, the strategy and the discount type. Two correction discount types follow,
     * down with true and up with false. Needs measureUnitPieces and the SERVICE item category from
     * earlier steps.
     */
    private void createServiceFeeItems() {
        ServiceFeeDiscountType discountType = new ServiceFeeDiscountType(
                PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId(),
                RestoDbSetupResources.DbSetup_DiscountType_RoundingDown,
                true);
        discountType.setShortName(new LocalizableValue(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));

        Account discountsAccount = CafeSetup.getCafe().getChartOfAccounts().getDiscountsAccount();

        ProductGroup serviceFeeGroup = new ProductGroup(PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId(),
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ServiceFee_DiscountServiceGroupName), null);
        serviceFeeGroup.setSystem(true);
        // Tree entity codes are assigned before save, for the group and for both products.
        ProductsService.setProductTreeEntityCodes(serviceFeeGroup, true, true);
        serviceFeeGroup.save();

        // Fetched with getStrict, so this step depends on createProductItemCategories having
        // stored the SERVICE category.
        ProductItemCategory serviceCategory = RestoServiceLocator.get(EntityManager.class).getStrict(
                ProductItemCategory.class, PredefinedGuids.PRODUCT_ITEM_CATEGORY_SERVICE.getId());

        Product service = new Product(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(), ProductType.SERVICE,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Product_RoundingDown), measureUnitPieces, "");
        service.setCanBuyFromCashdesk(true);
        service.setParent(serviceFeeGroup);
        service.setItemCategory(serviceCategory);
        service.setSystem(true);
        ProductsService.setProductTreeEntityCodes(service, true, true);
        service.save();

        ServiceFee serviceFee = new ServiceFee(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId(),
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ServiceFee_RoundingDown),
                service,
                discountsAccount,
                ServiceFeeStrategy.ROUNDING_DOWN,
                discountType,
                true);
        serviceFee.save();

        discountType = new ServiceFeeDiscountType(
                PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId(),
                RestoDbSetupResources.DbSetup_DiscountType_RoundingPricePerUnit,
                true);
        discountType.setShortName(new LocalizableValue(RestoDbSetupResources.DbSetup_DiscountType_RoundingPricePerUnit));

        service = new Product(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId(), ProductType.SERVICE,
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Product_RoundingPricePerUnit), measureUnitPieces, "");
        service.setCanBuyFromCashdesk(true);
        service.setParent(serviceFeeGroup);
        service.setItemCategory(serviceCategory);
        service.setSystem(true);
        ProductsService.setProductTreeEntityCodes(service, true, true);
        service.save();

        serviceFee = new ServiceFee(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId(),
                LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_ServiceFee_RoundingPricePerUnit),
                service,
                discountsAccount,
                ServiceFeeStrategy.ROUNDING_PRICE_PER_UNIT,
                discountType,
                true);
        serviceFee.save();

        ServiceFeeDiscountType discountTypeCorrectionDown = new ServiceFeeDiscountType(
                PredefinedGuids.DISCOUNT_TYPE_CORRECTION_DOWN_GUID.getId(),
                RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown,
                true);
        discountTypeCorrectionDown.setShortName(new LocalizableValue(RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));

        ServiceFeeDiscountType discountTypeCorrectionUp = new ServiceFeeDiscountType(
                PredefinedGuids.DISCOUNT_TYPE_CORRECTION_UP_GUID.getId(),
                RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp,
                false);
        discountTypeCorrectionUp.setShortName(new LocalizableValue(RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
    }

    /**
     * Создает системные коды ТН ВЭД.
     */
    protected static void createOuterEconomicActivityNomenclatureCodes() {
        // Saves four codes under predefined ids, then the rest through two helpers that differ
        // only in how the id is named. All of them are created with the same fixed trailing flags.
        OuterEconomicActivityNomenclatureCode code100 = new OuterEconomicActivityNomenclatureCode(
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0.getId(),
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_10_000_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0.getSystemName(),
                true,
                false,
                true,
                false,
                false);
        code100.save();

        OuterEconomicActivityNomenclatureCode code201 = new OuterEconomicActivityNomenclatureCode(
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0.getId(),
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_100_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0.getSystemName(),
                true,
                false,
                true,
                false,
                false);
        code201.save();

        OuterEconomicActivityNomenclatureCode code209 = new OuterEconomicActivityNomenclatureCode(
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0.getId(),
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_20_900_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0.getSystemName(),
                true,
                false,
                true,
                false,
                false);
        code209.save();

        OuterEconomicActivityNomenclatureCode code900 = new OuterEconomicActivityNomenclatureCode(
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0.getId(),
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2402_90_000_0,
                PredefinedGuids.OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0.getSystemName(),
                true,
                false,
                true,
                false,
                false);
        code900.save();

        createSystemOuterEconomicActivityNomenclatureCodeOld("2103 11 000 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2103_11_000_0);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 19 100 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_19_100_0);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 19 900 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_19_900_0);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 91 000 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_91_000_0);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 99 100 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_99_100_0);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 99 900 1", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_99_900_1);

        createSystemOuterEconomicActivityNomenclatureCodeOld("2403 99 900 9", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2403_99_900_9);

        createSystemOuterEconomicActivityNomenclatureCode("0401", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0401);

        createSystemOuterEconomicActivityNomenclatureCode("0402", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0402);

        createSystemOuterEconomicActivityNomenclatureCode("0403", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0403);

        createSystemOuterEconomicActivityNomenclatureCode("0404", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0404);

        createSystemOuterEconomicActivityNomenclatureCode("0405", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0405);

        createSystemOuterEconomicActivityNomenclatureCode("0406", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_0406);

        createSystemOuterEconomicActivityNomenclatureCode("2007", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2007);

        createSystemOuterEconomicActivityNomenclatureCode("2008", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2008);


        createSystemOuterEconomicActivityNomenclatureCode("2009", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2009);

        createSystemOuterEconomicActivityNomenclatureCode("2201", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2201);

        createSystemOuterEconomicActivityNomenclatureCode("2201 90 000 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2201_90_000_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 10 000 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_10_000_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 110 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_110_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 150 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_150_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 180 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_180_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 910 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_910_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 950 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_950_0);

        createSystemOuterEconomicActivityNomenclatureCode("2202 99 990 0", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2202_99_990_0);

        createSystemOuterEconomicActivityNomenclatureCode("2206 00 590 1", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2206_00_590_1);

        createSystemOuterEconomicActivityNomenclatureCode("2206 00 590 9", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2206_00_590_9);

        createSystemOuterEconomicActivityNomenclatureCode("2206 00 890 1", false, false,
                RestoServerResources.OuterEconomicActivityNomenclatureCode_2206_00_890_1);
    }

    /**
     * The id is named with a prefix, so 0401 gives OuterEconomicActivityNomenclatureCode0401.
     */
    private static void createSystemOuterEconomicActivityNomenclatureCode(String code, boolean isMarked, boolean allowSkipMarkScan, LocalizedMessages name) {
        new OuterEconomicActivityNomenclatureCode(Guid.named(String.format("OuterEconomicActivityNomenclatureCode%s", code)),
                name,
                code,
                isMarked,
                allowSkipMarkScan,
                true,
                false,
                false).save();
    }

    /**
     * The id is named from the bare code string, spaces included, so 2103 11 000 0 is passed to
     * Guid.named unchanged. Moving one of these codes to the other helper would give it a
     * different id.
     */
    private static void createSystemOuterEconomicActivityNomenclatureCodeOld(String code, boolean isMarked, boolean allowSkipMarkScan, LocalizedMessages name) {
        new OuterEconomicActivityNomenclatureCode(Guid.named(code),
                name,
                code,
                isMarked,
                allowSkipMarkScan,
                true,
                false,
                false).save();
    }

    /**
     * По умолчанию для предзаказов заполняем категорию движения средств для предоплаты
     */
    private void setPrepayCashFlowCategory() {
        // Reads the prepay category by its predefined id and stores it on the cafe. createAll
        // calls this right after the categories are created, so the lookup finds it.
        CafeSetup cafeSetup = CafeSetup.getCafe();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        CashFlowCategory categoryPrepay = em.get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_PREPAY);
        cafeSetup.updating();
        cafeSetup.setPrepayCashFlowCategory(categoryPrepay);
        cafeSetup.update();
    }

    /**
     * Builds fourteen allergen groups with codes 1 to 14 under predefined ids, then saves them
     * once the list is complete.
     */
    private static void createAllergenGroups(){
        ArrayList<AllergenGroup> defaultAllergenGroups = new ArrayList<>();

        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_1_CELERY.getId(), "1", RestoDbSetupResources.DbSetup_AllergenGroup_1_Celery));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_2_CEREALS.getId(), "2", RestoDbSetupResources.DbSetup_AllergenGroup_2_Cereals));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_3_CRUSTACEANS.getId(), "3", RestoDbSetupResources.DbSetup_AllergenGroup_3_Crustaceans));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_4_EGGS.getId(), "4", RestoDbSetupResources.DbSetup_AllergenGroup_4_Eggs));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_5_FISH.getId(), "5", RestoDbSetupResources.DbSetup_AllergenGroup_5_Fish));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_6_LUPIN.getId(), "6", RestoDbSetupResources.DbSetup_AllergenGroup_6_Lupin));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_7_MILK.getId(), "7", RestoDbSetupResources.DbSetup_AllergenGroup_7_Milk));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_8_MOLLUSCS.getId(), "8", RestoDbSetupResources.DbSetup_AllergenGroup_8_Molluscs));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_9_MUSTARD.getId(), "9", RestoDbSetupResources.DbSetup_AllergenGroup_9_Mustard));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_10_TREENUTS.getId(), "10", RestoDbSetupResources.DbSetup_AllergenGroup_10_TreeNuts));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_11_PEANUTS.getId(), "11", RestoDbSetupResources.DbSetup_AllergenGroup_11_Peanuts));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_12_SESAMESEEDS.getId(), "12", RestoDbSetupResources.DbSetup_AllergenGroup_12_SesameSeeds));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_13_SOYBEANS.getId(), "13", RestoDbSetupResources.DbSetup_AllergenGroup_13_Soybeans));
        defaultAllergenGroups.add(new AllergenGroup(PredefinedGuids.ALLERGEN_GROUP_14_SULPHURDIOXIDEANDSULPHITES.getId(), "14", RestoDbSetupResources.DbSetup_AllergenGroup_14_SulphurDioxideAndSulphites));

        defaultAllergenGroups.forEach(PersistedEntity::save);
    }

    /**
     * Creates six nutrition components under predefined ids, with values 10 to 60 in steps of 10,
     * and saves them in list order.
     */
    private static void createNutritionComponents() {
        LOG.trace("Creating Nutrition Components");

        ArrayList<NutritionComponent> defaultNutritionComponents = new ArrayList<>();
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_FAT.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_Fat,10));
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_PROTEIN.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_Protein,20));
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_Carbohydrates,30));
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_SATURATED_FAT.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_SaturatedFat,40));
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_SODIUM.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_Sodium,50));
        defaultNutritionComponents.add(new NutritionComponent(PredefinedGuids.NUTRITION_COMPONENT_SUGAR.getId(),RestoDbSetupResources.DbSetup_NutrutionComponent_Sugar,60));

        defaultNutritionComponents.forEach(PersistedEntity::save);

    }

    /**
     * Returns null until createPenaltyTypes has built the miss penalty.
     */
    public MissPenalty getMissPenalty() {
        return missPenalty;
    }
}
