/*
 * Holds brand-specific names, URLs, flags and format strings as public string constants, and
 * exposes the same values through REPLACEMENT_MAP keyed by each constant's field name. Every
 * constant passes through get, which returns its argument unchanged, so each value is exactly its
 * literal. Class loading runs the field initialisers in textual order and then the static block
 * that fills the map, so the map is complete once the class is loaded.
 */
package resto.brand.out;

import java.util.HashMap;
import java.util.Map;

public class BrandInfo {

    /**
     * Each constant added here also needs a put in the static block under its exact field name;
     * without it a lookup through REPLACEMENT_MAP returns null for that name while the field
     * itself still works.
     */
    public static final String SERVER_INSTANCE = get("acmeServer");
    public static final String OFFICE_APP_WIN = get("acmeOffice");
    public static final String BRAND = get("acme");
    public static final String REPORT_BUG_URL = get("https://report-bug.acme.example/crash.php");
    public static final String CHAIN_APP_WIN = get("acmeChain");
    public static final String OFFICE_APP_WEB = get("acmeWeb");
    public static final String LOYALTY_APP = get("acmeCard");
    public static final String CARD_5 = get("acmeCard (old)");
    public static final String LOYALTY_APP_CALL_CENTER = get("acmeCard5CallCenter");
    public static final String CLOUD_API = get("acmeTransport");
    public static final String DRIVER_APP = get("acmeDeliveryMan");
    public static final String WAITER_APP = get("acmeWaiter");
    public static final String POS_APP = get("acmeFront");
    public static final String DELIVERY_MODULE = get("acmeDelivery");
    public static final String FZ_MODULE = get("acmeFranchise");
    public static final String POS_AGENT = get("acme Agent");
    public static final String CALL_CENTER_APP_WIN = get("acmeCallCenter");
    public static final String PLAZIUS = get("net.acme.example");
    public static final String DJ_APP_WIN = get("acmeDJ");
    public static final String CLOUD_API_LEGACY = get("cards.acme.example");
    public static final String CLOUD_API_LEGACY_URL = get("https://cards.acme.example");
    public static final String EXPERT_MODULE = get("acmeExpert");
    public static final String DEPLOYMENT_CLOUD = get("acmeCloud");
    /**
     * This holds the same string as CALL_CENTER_APP_WIN; the map keeps both entries because its
     * keys are the field names, but a search of the map by value finds two keys.
     */
    public static final String CALL_CENTER_APP_WEB = get("acmeCallCenter");
    public static final String DOCFLOW_MODULE = get("acmeDocFlow");
    public static final String TROUBLESHOOTER_MODULE = get("acmeTroubleshooter");
    public static final String TARIFF_NANO = get("acmeNano");
    public static final String TABLE_SERVICE = get("acmeTableService");
    public static final String POS_PBX = get("acmeFrontPBX");
    public static final String CHECK_OUT = get("acmeCheckOut");
    public static final String LOGISTIC = get("acmeLogistic");
    public static final String EVOTOR = get("acmeEvotor");
    public static final String CHAIN_OPERATIONS = get("acmeChainOperations");
    public static final String CHAIN = get("Chain");
    public static final String RMS = get("RMS");
    public static final String CRM = get("acmeCRM");
    public static final String MONITORING_MODULE = get("acmeWatchDog");
    /**
     * The only variable part of this format is the single placeholder {0}; the text around it is
     * fixed, so a caller supplies exactly one argument.
     */
    public static final String COPYRIGHT_FORMAT = get("© 2005-{0} Acme Ltd.");
    public static final String BRAND_WEBSITE = get("https://acme.example");
    public static final String BRAND_FZ_WEBSITE = get("https://franchise.acme.example/");
    public static final String PARTNERS_URL = get("partners.acme.example");
    public static final String RELEASE_NOTES_URL = get("https://ru.help.acme.example/articles/releasenotes/news");
    /**
     * One argument fills {0}, which forms the leading host label; substituting the
     * DOCUMENTATION_LANGUAGES value "ru" gives a host beginning with "ru." followed by the fixed
     * rest.
     */
    public static final String DOCUMENTATION_URL_FORMAT = get("https://{0}.help.acme.example/");
    public static final String DOCUMENTATION_LANGUAGES = get("ru");
    public static final String CLOUD_TARIFF_LANDING_URL = get("https://cloud.acme.example?crmId={0}");
    public static final String CONNECTION_CODE_SERVER_NAME = get("id.acme.example");
    /**
     * Needs three positional arguments: {0} is the host part, and {1} and {2} become the crmId and
     * salt query values, in that order.
     */
    public static final String TECH_SUPPORT_URL_FORMAT = get("https://{0}/service.html?crmId={1}&salt={2}");
    public static final String OFFICE_RSS_URL = get("https://integration.acme.example/v1/news/get");
    public static final String CHEQUE_TEMPLATES_GALLERY_URL = get("https://templates.acme.example");
    /**
     * The BOOL_ constants are strings, not booleans, so callers must parse them;
     * Boolean.parseBoolean gives true for "true" in any letter case and false for every other
     * text, including null.
     */
    public static final String BOOL_SHOW_RELEASE_NOTES_IN_OFFICE = get("true");
    public static final String BOOL_SHOW_DOCUMENTATION_IN_OFFICE = get("true");
    public static final String BOOL_SHOW_EXTERNAL_PIN_IN_FRONT = get("true");
    public static final String BOOL_SHOW_EULA_IN_OFFICE = get("true");
    public static final String BOOL_SHOW_END_OF_LIFE_NOTIFICATION_IN_OFFICE = get("true");
    public static final String LOYALTY_APP_POS = get("acmeCard5 POS");
    /**
     * Three endpoints are packed into one string, separated by single spaces; splitting on a space
     * yields them in the order written, with none empty.
     */
    public static final String LICENSE_SERVERS = get("licensing://licensing.acme.example/api/1/License licensing://licensing1.acme.example/api/1/License licensing://licensing2.acme.example/api/1/License");
    public static final String DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE = get("TWOGIS");
    /**
     * This declaration must stay above the static block, because static initialisers run in
     * textual order and the block's put calls would otherwise hit a null map. It is a mutable
     * HashMap, so entries added or replaced at runtime are seen by every reader.
     */
    public static final Map<String, String> REPLACEMENT_MAP = new HashMap<>();

    /**
     * Identity function: whatever key is passed comes straight back, so "true" yields "true" and
     * the constants equal their literals.
     */
    private static String get(final String key) {
        return key;
    }

    static {
        // Runs after every field initialiser above, so each value read here is already set. Keys
        // are typed out by hand; a misspelt key creates a separate entry rather than any error,
        // and repeating a key would overwrite the earlier value.
        REPLACEMENT_MAP.put("SERVER_INSTANCE", SERVER_INSTANCE);
        REPLACEMENT_MAP.put("OFFICE_APP_WIN", OFFICE_APP_WIN);
        REPLACEMENT_MAP.put("BRAND", BRAND);
        REPLACEMENT_MAP.put("REPORT_BUG_URL", REPORT_BUG_URL);
        REPLACEMENT_MAP.put("CHAIN_APP_WIN", CHAIN_APP_WIN);
        REPLACEMENT_MAP.put("OFFICE_APP_WEB", OFFICE_APP_WEB);
        REPLACEMENT_MAP.put("LOYALTY_APP", LOYALTY_APP);
        REPLACEMENT_MAP.put("CARD_5", CARD_5);
        REPLACEMENT_MAP.put("LOYALTY_APP_CALL_CENTER", LOYALTY_APP_CALL_CENTER);
        REPLACEMENT_MAP.put("CLOUD_API", CLOUD_API);
        REPLACEMENT_MAP.put("DRIVER_APP", DRIVER_APP);
        REPLACEMENT_MAP.put("WAITER_APP", WAITER_APP);
        REPLACEMENT_MAP.put("POS_APP", POS_APP);
        REPLACEMENT_MAP.put("DELIVERY_MODULE", DELIVERY_MODULE);
        REPLACEMENT_MAP.put("FZ_MODULE", FZ_MODULE);
        REPLACEMENT_MAP.put("POS_AGENT", POS_AGENT);
        REPLACEMENT_MAP.put("CALL_CENTER_APP_WIN", CALL_CENTER_APP_WIN);
        REPLACEMENT_MAP.put("PLAZIUS", PLAZIUS);
        REPLACEMENT_MAP.put("DJ_APP_WIN", DJ_APP_WIN);
        REPLACEMENT_MAP.put("CLOUD_API_LEGACY", CLOUD_API_LEGACY);
        REPLACEMENT_MAP.put("CLOUD_API_LEGACY_URL", CLOUD_API_LEGACY_URL);
        REPLACEMENT_MAP.put("EXPERT_MODULE", EXPERT_MODULE);
        REPLACEMENT_MAP.put("DEPLOYMENT_CLOUD", DEPLOYMENT_CLOUD);
        REPLACEMENT_MAP.put("CALL_CENTER_APP_WEB", CALL_CENTER_APP_WEB);
        REPLACEMENT_MAP.put("DOCFLOW_MODULE", DOCFLOW_MODULE);
        REPLACEMENT_MAP.put("TROUBLESHOOTER_MODULE", TROUBLESHOOTER_MODULE);
        REPLACEMENT_MAP.put("TARIFF_NANO", TARIFF_NANO);
        REPLACEMENT_MAP.put("TABLE_SERVICE", TABLE_SERVICE);
        REPLACEMENT_MAP.put("POS_PBX", POS_PBX);
        REPLACEMENT_MAP.put("CHECK_OUT", CHECK_OUT);
        REPLACEMENT_MAP.put("LOGISTIC", LOGISTIC);
        REPLACEMENT_MAP.put("EVOTOR", EVOTOR);
        REPLACEMENT_MAP.put("CHAIN_OPERATIONS", CHAIN_OPERATIONS);
        REPLACEMENT_MAP.put("CHAIN", CHAIN);
        REPLACEMENT_MAP.put("RMS", RMS);
        REPLACEMENT_MAP.put("CRM", CRM);
        REPLACEMENT_MAP.put("MONITORING_MODULE", MONITORING_MODULE);
        REPLACEMENT_MAP.put("COPYRIGHT_FORMAT", COPYRIGHT_FORMAT);
        REPLACEMENT_MAP.put("BRAND_WEBSITE", BRAND_WEBSITE);
        REPLACEMENT_MAP.put("BRAND_FZ_WEBSITE", BRAND_FZ_WEBSITE);
        REPLACEMENT_MAP.put("PARTNERS_URL", PARTNERS_URL);
        REPLACEMENT_MAP.put("RELEASE_NOTES_URL", RELEASE_NOTES_URL);
        REPLACEMENT_MAP.put("DOCUMENTATION_URL_FORMAT", DOCUMENTATION_URL_FORMAT);
        REPLACEMENT_MAP.put("DOCUMENTATION_LANGUAGES", DOCUMENTATION_LANGUAGES);
        REPLACEMENT_MAP.put("CLOUD_TARIFF_LANDING_URL", CLOUD_TARIFF_LANDING_URL);
        REPLACEMENT_MAP.put("CONNECTION_CODE_SERVER_NAME", CONNECTION_CODE_SERVER_NAME);
        REPLACEMENT_MAP.put("TECH_SUPPORT_URL_FORMAT", TECH_SUPPORT_URL_FORMAT);
        REPLACEMENT_MAP.put("OFFICE_RSS_URL", OFFICE_RSS_URL);
        REPLACEMENT_MAP.put("CHEQUE_TEMPLATES_GALLERY_URL", CHEQUE_TEMPLATES_GALLERY_URL);
        REPLACEMENT_MAP.put("BOOL_SHOW_RELEASE_NOTES_IN_OFFICE", BOOL_SHOW_RELEASE_NOTES_IN_OFFICE);
        REPLACEMENT_MAP.put("BOOL_SHOW_DOCUMENTATION_IN_OFFICE", BOOL_SHOW_DOCUMENTATION_IN_OFFICE);
        REPLACEMENT_MAP.put("BOOL_SHOW_EXTERNAL_PIN_IN_FRONT", BOOL_SHOW_EXTERNAL_PIN_IN_FRONT);
        REPLACEMENT_MAP.put("BOOL_SHOW_EULA_IN_OFFICE", BOOL_SHOW_EULA_IN_OFFICE);
        REPLACEMENT_MAP.put("BOOL_SHOW_END_OF_LIFE_NOTIFICATION_IN_OFFICE", BOOL_SHOW_END_OF_LIFE_NOTIFICATION_IN_OFFICE);
        REPLACEMENT_MAP.put("LOYALTY_APP_POS", LOYALTY_APP_POS);
        REPLACEMENT_MAP.put("LICENSE_SERVERS", LICENSE_SERVERS);
        REPLACEMENT_MAP.put("DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE", DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE);
    }
}
