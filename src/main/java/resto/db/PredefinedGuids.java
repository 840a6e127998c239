/*
 * Holds a fixed table of database records that must exist under known ids, each constant pairing a
 * data class name, a system name within that class and a Guid. All three values are set once, when
 * the enum class is first initialised, and then only read through the three getters. Several
 * constants share a data class and several share a system name, so a single constant is picked out
 * by the constant itself or its Guid, not by either string alone. No lookup by string and no
 * mutation is offered here.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * Перечисление предопределенных id для всех DataClass. Для того, чтобы добавить
 * в базу запись с определенным id, вызовите getId на соответствующем enum'e для
 * DataClass с помощью метода {@link #getId()}.
 *
 * {@link #dataClassName} и {@link #systemName} нужно брать из существующего класс файла, а генерировать
 * новый {@link #id} при помощи {@link Guid#named(String)}.
 */
@DataClass
public enum PredefinedGuids {
    /**
     * Constructor arguments go in the order data class name, system name, Guid; the first two are
     * both String, so swapping them still compiles and only the convention keeps them apart.
     */
    DB_LOCK_GLOBAL("DBLock", "global", Guid.named("DBLock_global")),
    /**
     * The string given to Guid.named need not match the system name; here the system name is empty
     * and the Guid string is the data class name alone.
     */
    ORDER_CUSTOMER_PERSISTENT_BUFFER("OrderCustomerPersistentBuffer", "", Guid.named("OrderCustomerPersistentBuffer")),
    SERVER_UPGRADE_STATE("ServerUpgradeState", "", Guid.named("ServerUpgradeState_default")),
    SERVER_UPGRADE_SETTINGS("ServerUpgradeSettings", "", Guid.named("ServerUpgradeSettings_default")),

    /**
     * These three share the data class BudgetPlanItemAccount and differ only by system name, which
     * each also reuses as its Guid string.
     */
    PROFIT_AND_LOSS_BUDGET_NODE("BudgetPlanItemAccount", "ProfitAndLossReport_income", Guid.named("ProfitAndLossReport_income")),
    PROFIT_AND_LOSS_NET_INCOME_NODE("BudgetPlanItemAccount", "ProfitAndLossReport_net_income", Guid.named("ProfitAndLossReport_net_income")),
    PROFIT_AND_LOSS_SELF_COST_NODE("BudgetPlanItemAccount", "ProfitAndLossReport_cost_of_goods_sold", Guid.named("ProfitAndLossReport_cost_of_goods_sold")),

    /**
     * System name, Guid string and constant name are all the same text here.
     */
    PUSH_REPLICATION_CURRENT_VERSION_NODE("ServerNode", "PUSH_REPLICATION_CURRENT_VERSION_NODE", Guid.named("PUSH_REPLICATION_CURRENT_VERSION_NODE")),

    NO_CONCEPTION("Conception", "NO_CONCEPTION", Guid.named("NO_CONCEPTION")),

    /**
     * The system name "ADM" and the Guid string "system_admin_role" differ, so a search by system
     * name and one by Guid string use different keys for the same record.
     */
    ROLE_ADMIN("Role", "ADM", Guid.named("system_admin_role")),

    /**
     * The User entries down to USER_AUTOMATIC_OPERATIONS all share the data class name "User", so
     * only the system name and the Guid tell them apart.
     */
    USER_SYSTEM("User", "system", Guid.named("user_system")),
    USER_ADMIN("User", "admin", Guid.named("user_administrator")),
    USER_SYSTEM_INTEGRATION("User", "SystemIntegrationUser", Guid.named("SystemIntegrationUser")),
    USER_SYSTEM_REMOTE("User", "SystemRemoteUser", Guid.named("SystemRemoteUser")),
    USER_DELIVERY("User", "DeliveryUser", Guid.named("DeliveryUser")),
    USER_TRANSPORT("User", "TransportUser", Guid.named("TransportUser")),
    USER_API_IMPORT("User", "ApiImportUser", Guid.named("ApiImportUser")),
    USER_IIKO("User", "iikoUser", Guid.named("user_iikoUser")),
    USER_IIKOMINI("User", "iikoMiniUser", Guid.named("user_iikoMiniUser")),
    USER_PLUGIN_DEFAULT("User", "PluginUser_Default", Guid.named("PluginUser_Default")),
    USER_SUPPLIER_SHOP("User", "", Guid.named("user_supplier_shop")),
    USER_AUTOMATIC_OPERATIONS("User", "AutomaticOperationsUser", Guid.named("AutomaticOperationsUser")),

    /**
     * Payment methods use camel-case system names but upper-case Guid strings; the two are not
     * derived from each other.
     */
    PAYMENT_METHOD_CASH("PaymentMethod", "cash", Guid.named("PAYMENT_METHOD_CASH")),
    PAYMENT_METHOD_NONCASH("PaymentMethod", "nonCash", Guid.named("PAYMENT_METHOD_NONCASH")),
    PAYMENT_METHOD_PREPAY("PaymentMethod", "prePay", Guid.named("PAYMENT_METHOD_PREPAY")),
    PAYMENT_METHOD_POSTPAY("PaymentMethod", "postPay", Guid.named("PAYMENT_METHOD_POSTPAY")),
    PAYMENT_METHOD_CONSIDERATION("PaymentMethod", "consideration", Guid.named("PAYMENT_METHOD_CONSIDERATION")),

    /**
     * Both PaymentType entries use the system name "iiko", so the pair of data class name and
     * system name does not single out one of them; only the Guid string differs.
     */
    PAYMENT_TYPE_CASH("PaymentType", "iiko", Guid.named("cashPaymentType")),
    PAYMENT_TYPE_INCOMING_RETURNED_INVOICE("PaymentType", "iiko", Guid.named("IncomingReturnedInvoicePaymentType")),

    DISCOUNT_CARD_TYPE_IIKO_NET("DiscountCardType", "iiko.NET", Guid.named("iikoNetSystemDiscount")),
    DISCOUNT_CARD_TYPE_IIKO_CARD5("DiscountCardType", "iikoCard5", Guid.named("iikoCard5SystemDiscount")),

    /**
     * The Guid string is built with String.format; substituting "iikoCard51" into the pattern
     * gives "paymentSystem_iikoCard51paymentSystem". This runs once, when the constant is created.
     */
    PAYMENT_SYSTEM_IIKO_CARD_51("PaymentSystem", "iikoCard51", Guid.named(String.format("paymentSystem_%spaymentSystem", "iikoCard51"))),

    IIKOCARD51_SETTINGS("IikoCard51Settings", "iikoCard51Settings", Guid.named("iikoCard51Settings")),

    CHAIN_CONNECTION_SETTINGS("ChainConnectionSettings", "chain", Guid.named("ChainConnectionSettings_chain")),

    UOC_REPLICATION_STATE("UocReplicationState", "uocReplicationState", Guid.named("UOC_REPLICATION_STATE")),
    /**
     * The four EdiSystem entries continue after the blank line below; grouping by blank lines has
     * no effect on the enum.
     */
    EDI_SYSTEM_INTERNAL_GUID("EdiSystem", "InternalEdiSystem", Guid.named("INTERNAL_EDI_SYSTEM")),
    EDI_SYSTEM_KONTUR_GUID("EdiSystem", "KonturEdiSystem", Guid.named("KONTUR_EDI_SYSTEM")),

    EDI_SYSTEM_EXTERNAL_API_GUID("EdiSystem", "ExternalEdiSystem", Guid.named("EXTERNAL_API_EDI_SYSTEM")),
    EDI_SYSTEM_UNSPECIFIED_API_GUID("EdiSystem", "UnspecifiedEdiSystem", Guid.named("UNSPECIFIED_API_EDI_SYSTEM")),

    ACCOUNTING_CATEGORY_GOODS("AccountingCategory", "", Guid.named("goodsAccountingCategory")),
    ACCOUNTING_CATEGORY_FOOD("AccountingCategory", "", Guid.named("AccountingCategory_food")),
    ACCOUNTING_CATEGORY_DRINKS("AccountingCategory", "", Guid.named("AccountingCategory_drinks")),
    ACCOUNTING_CATEGORY_HOUSEHOLD_GOODS("AccountingCategory", "", Guid.named("AccountingCategory_household_goods")),
    ACCOUNTING_CATEGORY_SERVICES("AccountingCategory", "", Guid.named("AccountingCategory_services")),
    ACCOUNTING_CATEGORY_OTHER("AccountingCategory", "", Guid.named("AccountingCategory_other")),

    /**
     * This ProductGroup entry is not next to PRODUCT_GROUP_EVOTOR; entries of one data class can
     * sit anywhere in the list.
     */
    DISCOUNT_SERVICE_GROUP_GUID("ProductGroup", "serviceFee", Guid.named("SERVICE_FEE_DISCOUNT_SERVICE_GROUP")),

    /**
     * The system names "roundingDown" and "roundingPricePerUnit" repeat across the ServiceFee,
     * Product and ServiceFeeDiscountType entries, so a system name means one record only together
     * with its data class name.
     */
    SERVICE_FEE_ROUNDING_DOWN_GUID("ServiceFee", "roundingDown", Guid.named("SERVICE_FEE_ROUNDING_DOWN")),
    SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID("ServiceFee", "roundingPricePerUnit", Guid.named("SERVICE_FEE_ROUNDING_PRICE_PER_UNIT")),
    PRODUCT_ROUNDING_DOWN_GUID("Product", "roundingDown", Guid.named("SERVICE_FEE_DISCOUNT_SERVICE")),
    PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID("Product", "roundingPricePerUnit", Guid.named("PRODUCT_ROUNDING_PRICE_PER_UNIT")),
    DISCOUNT_TYPE_ROUNDING_DOWN_GUID("ServiceFeeDiscountType", "roundingDown", Guid.named("SERVICE_FEE_DISCOUNT_TYPE")),
    DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID("ServiceFeeDiscountType", "roundingPricePerUnit", Guid.named("DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT")),

    DISCOUNT_TYPE_CORRECTION_DOWN_GUID("ServiceFeeDiscountType", "discountTypeCorrectionDown", Guid.named("DISCOUNT_TYPE_CORRECTION_DOWN")),
    DISCOUNT_TYPE_CORRECTION_UP_GUID("ServiceFeeDiscountType", "discountTypeCorrectionUp", Guid.named("DISCOUNT_TYPE_CORRECTION_UP")),

    CASHFLOW_CATEGORY_PREPAY_GUID("CashFlowCategory", "", Guid.named("CashFlowCategory_Prepay")),
    CASHFLOW_CATEGORY_GAIN_GUID("CashFlowCategory", "", Guid.named("CashFlowCategory_Gain")),
    NOTICES_STATE("NoticesState", "NOTICES_STATE", Guid.named("NOTICES_STATE")),
    PRODUCT_GROUP_EVOTOR("ProductGroup", "Evotor", Guid.named("EvotorProductGroup")),
    PRODUCT_OPEN_PRICE("Product", "Evotor", Guid.named("EvotorOpenPriceProduct")),

    COOKING_PLACE_TYPE_BAR("CookingPlaceType", "iiko", Guid.named("cooking_place_bar")),
    PRODUCT_CATEGORY_FOOD("ProductCategory", "", Guid.named("ProductCategory_food")),
    PRODUCT_CATEGORY_DRINKS("ProductCategory", "", Guid.named("ProductCategory_drinks")),
    /**
     * The system names here are the decimal strings "1" to "13" in declaration order; they are
     * strings, so they compare with equals, and sorting them as text puts "10" before "2".
     */
    PRODUCT_ITEM_CATEGORY_GOODS("ProductItemCategory", "1", Guid.named("ProductItemCategoryGoods")),
    PRODUCT_ITEM_CATEGORY_EXCISE_GOODS("ProductItemCategory", "2", Guid.named("ProductItemCategoryExciseGoods")),
    PRODUCT_ITEM_CATEGORY_WORK("ProductItemCategory", "3", Guid.named("ProductItemCategoryWork")),
    PRODUCT_ITEM_CATEGORY_SERVICE("ProductItemCategory", "4", Guid.named("ProductItemCategoryService")),
    PRODUCT_ITEM_CATEGORY_GAMBLING_BET("ProductItemCategory", "5", Guid.named("ProductItemCategoryGamblingBet")),
    PRODUCT_ITEM_CATEGORY_GAMBLE_WIN("ProductItemCategory", "6", Guid.named("ProductItemCategoryGambleWin")),
    PRODUCT_ITEM_CATEGORY_LOTTERY_BET("ProductItemCategory", "7", Guid.named("ProductItemCategoryLotteryBet")),
    PRODUCT_ITEM_CATEGORY_LOTTERY_WIN("ProductItemCategory", "8", Guid.named("ProductItemCategoryLotteryWin")),
    PRODUCT_ITEM_CATEGORY_RID("ProductItemCategory", "9", Guid.named("ProductItemCategoryRID")),
    PRODUCT_ITEM_CATEGORY_PAYMENT("ProductItemCategory", "10", Guid.named("ProductItemCategoryPayment")),
    PRODUCT_ITEM_CATEGORY_AGENT_FEE("ProductItemCategory", "11", Guid.named("ProductItemCategoryAgentFee")),
    PRODUCT_ITEM_CATEGORY_COMBINED("ProductItemCategory", "12", Guid.named("ProductItemCategoryCombined")),
    PRODUCT_ITEM_CATEGORY_OTHER("ProductItemCategory", "13", Guid.named("ProductItemCategoryOther")),
    PRODUCT_SCALE_STANDARD("ProductScale", "", Guid.named("ProductScale_standard")),
    PRODUCT_SIZE_BIG("ProductSize", "", Guid.named("ProductSize_big")),
    PRODUCT_SIZE_SMALL("ProductSize", "", Guid.named("ProductSize_small")),
    /**
     * Each of these four entries uses the same literal, spaces included, as both its system name
     * and its Guid string.
     */
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_10_000_0("OuterEconomicActivityNomenclatureCode", "2402 10 000 0", Guid.named("2402 10 000 0")),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_100_0("OuterEconomicActivityNomenclatureCode", "2402 20 100 0", Guid.named("2402 20 100 0")),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_20_900_0("OuterEconomicActivityNomenclatureCode", "2402 20 900 0", Guid.named("2402 20 900 0")),
    OUTER_ECONOMIC_ACTIVITY_CODE_2402_90_000_0("OuterEconomicActivityNomenclatureCode", "2402 90 000 0", Guid.named("2402 90 000 0")),
    /**
     * Allergen groups carry the system names "1" to "14" as strings, in declaration order, like
     * the product item categories above.
     */
    ALLERGEN_GROUP_1_CELERY("AllergenGroup", "1", Guid.named("AllergenGroup1Celery")),
    ALLERGEN_GROUP_2_CEREALS("AllergenGroup", "2", Guid.named("AllergenGroup2Cereals")),
    ALLERGEN_GROUP_3_CRUSTACEANS("AllergenGroup", "3", Guid.named("AllergenGroup3Crustaceans")),
    ALLERGEN_GROUP_4_EGGS("AllergenGroup", "4", Guid.named("AllergenGroup4Eggs")),
    ALLERGEN_GROUP_5_FISH("AllergenGroup", "5", Guid.named("AllergenGroup5Fish")),
    ALLERGEN_GROUP_6_LUPIN("AllergenGroup", "6", Guid.named("AllergenGroup6Lupin")),
    ALLERGEN_GROUP_7_MILK("AllergenGroup", "7", Guid.named("AllergenGroup7Milk")),
    ALLERGEN_GROUP_8_MOLLUSCS("AllergenGroup", "8", Guid.named("AllergenGroup8Molluscs")),
    ALLERGEN_GROUP_9_MUSTARD("AllergenGroup", "9", Guid.named("AllergenGroup9Mustard")),
    ALLERGEN_GROUP_10_TREENUTS("AllergenGroup", "10", Guid.named("AllergenGroup10TreeNuts")),
    ALLERGEN_GROUP_11_PEANUTS("AllergenGroup", "11", Guid.named("AllergenGroup11Peanuts")),
    ALLERGEN_GROUP_12_SESAMESEEDS("AllergenGroup", "12", Guid.named("AllergenGroup12SesameSeeds")),
    ALLERGEN_GROUP_13_SOYBEANS("AllergenGroup", "13", Guid.named("AllergenGroup13Soybeans")),
    ALLERGEN_GROUP_14_SULPHURDIOXIDEANDSULPHITES("AllergenGroup", "14", Guid.named("AllergenGroup14SulphurDioxideAndSulphites")),
    /**
     * Nutrition components use lower camel-case system names, while their Guid strings add the
     * "NutritionComponent" prefix.
     */
    NUTRITION_COMPONENT_PROTEIN("NutritionComponent", "protein", Guid.named("NutritionComponentProtein")),
    NUTRITION_COMPONENT_FAT("NutritionComponent", "fat", Guid.named("NutritionComponentFat")),
    NUTRITION_COMPONENT_CARBOHYDRATE("NutritionComponent", "carbohydrate", Guid.named("NutritionComponentCarbohydrate")),
    NUTRITION_COMPONENT_SATURATED_FAT("NutritionComponent", "saturatedFat", Guid.named("NutritionComponentSaturatedFat")),
    NUTRITION_COMPONENT_SODIUM("NutritionComponent", "sodium", Guid.named("NutritionComponentSodium")),
    NUTRITION_COMPONENT_SUGAR("NutritionComponent", "sugar", Guid.named("NutritionComponentSugar")),
    DELIVERY_APPEARANCE_SETTINGS("DeliveryAppearanceSettings", "", Guid.named("DeliveryAppearanceSettings")),
    /**
     * The three DeliveryCancelCause entries share a data class and differ by system name and Guid
     * string.
     */
    DELIVERY_CANCEL_CAUSE_DEFAULT("DeliveryCancelCause", "default", Guid.named("DefaultDeliveryCancelCause")),
    DELIVERY_CANCEL_CAUSE_MOVE("DeliveryCancelCause", "moveDelivery", Guid.named("MoveDeliveryCancelCause")),
    DELIVERY_CANCEL_CAUSE_ES_DELETED("DeliveryCancelCause", "eSDeletedDelivery", Guid.named("ESDeletedDeliveryCancelCause")),
    /**
     * This is the last constant; the semicolon on the next line ends the list, so a new constant
     * added after it needs a comma placed after this one.
     */
    EMPTY_STREET_ID("Address", "EmptyStreetId", Guid.named("EMPTY_STREET"))
    ;

    /**
     * Plain text name of the data class; nothing here checks it against any real class.
     */
    @NotNull
    private final String dataClassName;

    /**
     * Neither unique nor always filled: several entries pass an empty string and several share a
     * value.
     */
    @NotNull
    private final String systemName;

    /**
     * The javax.validation annotation is checked only when a Bean Validation validator runs over
     * the object; the JetBrains one serves static analysis.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final Guid id;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialisation. If any Guid.named call throws, the first use of PredefinedGuids throws
     * ExceptionInInitializerError and later uses throw NoClassDefFoundError.
     */
    PredefinedGuids(@NotNull String dataClassName, @NotNull String systemName, @NotNull Guid id) {
        this.dataClassName = dataClassName;
        this.systemName = systemName;
        this.id = id;
    }

    @NotNull
    public String getDataClassName() {
        // Returns the name passed at creation; it never changes, since the field is final.
        return dataClassName;
    }

    @NotNull
    public String getSystemName() {
        // May return an empty string for entries declared with one, so callers must not treat the
        // result as a unique key.
        return systemName;
    }

    @NotNull
    public Guid getId() {
        // Returns the same Guid instance stored by the constructor on every call; no copy is made
        // here.
        return id;
    }
}
