/*
 * Converts entities of every class that the registry reports as a subclass of
 * SimplePermissionOwner when data is downgraded. Each entity's "permissions" map is cut down to
 * the keys listed in PERMISSIONS_OF_14SP1_TB189. The set of affected classes is computed once in
 * the constructor and handed out unchanged by getDowngradeableClasses. No upgradeable classes are
 * declared and upgrade never changes anything, so only downgrade touches data. downgrade builds a
 * filtered copy of the map, installs it only when at least one entry was dropped, and reports that
 * through its boolean result.
 */
package resto.replication.conversion;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.metadata.ClassConverterClassRegistry;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.XMLValue;
import resto.permissions.SimplePermissionOwner;

/**
 * Адаптер, защищающий разгрузчик при выгрузке в устаревшие версии сериализуемых классов, наследующих,
 * прямо или косвенно, от {@link SimplePermissionOwner}. Фильтрует набор разрешений, выбрасывая все,
 * необходимые только для новых версий программы. Самостоятельно в версию данных не вмешивается.
 *
 */
class UnknownVersionPermissionsFilter implements ModelChangeAdapter {

    /**
     * Names of the classes this adapter handles on downgrade, fixed for the adapter's lifetime. It
     * is either an empty set or whatever the registry returned for SimplePermissionOwner.
     */
    private final Set<String> subclassesNames;

    /**
     * @param classesRegistry регистр классов внутреннего представления используемой версии БД,
     *                        в которой работает сервер
     */
    UnknownVersionPermissionsFilter(ClassesRegistry classesRegistry) {
        // When the registry is a ClassConverterClassRegistry, no class names are collected, so the
        // adapter declares nothing downgradeable and is a no-op for that registry.
        if (classesRegistry instanceof ClassConverterClassRegistry) {
            subclassesNames = Collections.emptySet();
        } else {
            // The subclass names are taken from the registry passed in, so the handled classes
            // follow that registry's view of the model rather than a hard-coded list.
            subclassesNames = classesRegistry.getSubclassesNames(SimplePermissionOwner.class);
        }
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // The same set instance is returned on every call, so every caller shares the field's
        // contents.
        return subclassesNames; // don't modify this set
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        // Always empty, which matches upgrade below: this adapter never takes part in the upgrade
        // direction.
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public String getChangeId() {
        // A constant identifier that is identical for every instance of this adapter, independent
        // of the registry it was built with.
        return "UnknownVersionPermissionsFilter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Returns false, matching the convention of downgrade, where false means the entity was
        // left unchanged.
        return false;    // NOP
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // The entity is expected to carry a "permissions" property holding a map whose keys are
        // permission names; the code reads it as a map without checking its shape.
        XMLValue perms = entity.getProperty("permissions");

        // Filtering goes into a fresh HashMap instead of removing entries from mapValue during
        // iteration. The original map stays intact until it is replaced as a whole.
        Map<XMLValue, XMLValue> mapValue = perms.getMapValue();
        Map<XMLValue, XMLValue> mapFiltered = Maps.newHashMap();

        for (Map.Entry<XMLValue, XMLValue> entry : mapValue.entrySet()) {
            // A key is kept only if its string value is in the fixed permission set; its value is
            // copied across untouched. For example, a map with keys CAN_RUN_DJ and CAN_EDIT_MENU
            // plus one name absent from the set yields a filtered map of two entries.
            if (PERMISSIONS_OF_14SP1_TB189.contains(entry.getKey().getStringValue())) {
                mapFiltered.put(entry.getKey(), entry.getValue());
            }
        }

        // Comparing sizes is enough because mapFiltered only ever receives entries copied from
        // mapValue under the same keys. The sizes are equal exactly when every entry survived.
        // With the three-entry example above, 3 != 2 gives true.
        boolean hasPermsFilteredOut = mapValue.size() != mapFiltered.size(); // всего-навсего проверка при помощи счетчика

        if (hasPermsFilteredOut) {
            // The map is replaced only when something was dropped, so entities whose permissions
            // are all in the set are left exactly as they were.
            perms.setMapValue(mapFiltered); // заменить
        }

        // True tells the caller that this entity was modified; false means the permissions map was
        // already within the set and nothing was written.
        return hasPermsFilteredOut;
    }

    /**
     * Разрешения на версию 14SP1
     */
    static final Set<String> PERMISSIONS_OF_14SP1_TB189 = Sets.newHashSet(
            "CAN_SUBSTITUTE_CARD",
            "CAN_VIEW_FRONT_REPORTS",
            "CAN_HAVE_ORDERS",
            "CAN_DELETE_PRINTED",
            "CAN_PRINT_AGAIN",
            "CAN_EDIT_TERMINAL_SETTINGS",
            "CAN_DELETE_FROM_BILL",
            "CAN_CLOSE_SESSION",
            "CAN_ACCESS_OTHERS_TABLES",
            "CAN_CHANGE_ORDER_WAITER",
            "CAN_AUTHORIZE_EMERGENCY_CANCEL",
            "CAN_OPEN_SESSION_IN_EMERGENCY",
            "CAN_CLOSE_SESSION_IN_EMERGENCY",
            "CAN_AUTH_PAYMENT",
            "CAN_MOVE_FROM_BILL",
            "CAN_PRINT_BILL_AGAIN",
            "CAN_INCREASE_AND_DISCOUNT",
            "CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD",
            "CAN_REPEAT_CHEQUE",
            "CAN_OPEN_CAFE_SESSION",
            "CAN_CLOSE_ON_CREDIT",
            "CAN_CLOSE_ON_THE_HOUSE",
            "CAN_VIEW_Z_REPORT",
            "CAN_VIEW_CLOSED_ORDERS",
            "CAN_STORN_CLOSED_ORDERS",
            "CAN_REMOVE_PREPAY",
            "CAN_PROCESS_PREPAY",
            "CAN_PROCESS_PENALTY",
            "CAN_KICK_FROM_SESSION",
            "CAN_VIEW_OPENED_SESSIONS",
            "CAN_EDIT_MENU",
            "CAN_DELETE_NOT_PRINTED_ITEMS",
            "DANGEROUS_OPS_BY_PIN",
            "CAN_VIEW_FRONT_CLIENT",
            "CAN_EDIT_FRONT_CLIENT",
            "CAN_AUTH_PAY_IN_OUT",
            "CAN_EDIT_TIMETABLE",
            "CAN_OPEN_PESONAL_SESSION_BY_PIN",
            "CAN_RECALCULATE_AND_X_REPORT",
            "CAN_VIEW_RESERVES_REPORTS",
            "CAN_OPEN_DRAWER",
            "CAN_VIEW_RESERVES",
            "CAN_EDIT_RESERVES",
            "CAN_VIEW_DELIVERY",
            "CAN_EDIT_DELIVERY",
            "CAN_APPROVE_DELIVERY",
            "CAN_RUN_OFFICE",
            "CAN_RUN_DJ",
            "CAN_SEE_WAITERS_AMOUNT",
            "CAN_MOVE_PRINTED",
            "OPEN_MULTIPLE_ORDERS_ON_TABLE",
            "CAN_CANCEL_BILL",
            "CAN_MERGE_PRINTED",
            "CAN_CLOSE_SESSION_WITH_UNCLOSED_ORDERS",
            "CAN_CLOSE_SESSION_WITH_UNCLOSED_UNBILLED_ORDERS",
            "CAN_SHUTDOWN_TERMINAL",
            "AUTO_CLOSE_ORDERS_IN_CREDIT",
            "EXCEED_CHECK_LIMIT",
            "CAN_ACCESS_FINANCES",
            "CAN_VIEW_CHART_OF_ACCOUNTS",
            "CAN_EDIT_CHART_OF_ACCOUNTS",
            "CAN_VIEW_CASH_BOOK",
            "CAN_EDIT_CASH_BOOK",
            "CAN_ACCESS_INVENTORY",
            "CAN_EDIT_NOMENCLATURE",
            "CAN_VIEW_NOMENCLATURE",
            "CAN_WRITEOFF_TO_NEGATIVE_BALANCES",
            "CAN_INCOME_ON_NEGATIVE_BALANCES",
            "CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE",
            "CAN_VIEW_ALLTYPES_IN_DOCUMENT",
            "CAN_CHANGE_PRICE_LISTS",
            "CAN_ACCESS_WRITEOFF_CREATE",
            "CAN_ACCESS_WRITEOFF_VIEW",
            "CAN_ACCESS_WRITEOFF_REALIZATION",
            "CAN_ACCESS_TRANSFORMATION_CREATE",
            "CAN_ACCESS_TRANSFORMATION_VIEW",
            "CAN_ACCESS_TRANSFORMATION_REALIZATION",
            "CAN_ACCESS_PRODUCTION_CREATE",
            "CAN_ACCESS_PRODUCTION_VIEW",
            "CAN_ACCESS_PRODUCTION_REALIZATION",
            "CAN_ACCESS_SALES_CREATE",
            "CAN_ACCESS_SALES_VIEW",
            "CAN_ACCESS_SALES_REALIZATION",
            "CAN_ACCESS_INTERNAL_INVOICES_CREATE",
            "CAN_ACCESS_INTERNAL_INVOICES_VIEW",
            "CAN_ACCESS_INTERNAL_INVOICES_REALIZATION",
            "CAN_CREATE_MULTIDEPARTMENT_INTERNAL_INVOICES",
            "CAN_ACCESS_INVOICE_CREATE",
            "CAN_ACCESS_INVOICE_VIEW",
            "CAN_ACCESS_INVOICE_REALIZATION",
            "CAN_ACCESS_RETURNEDINVOICE_CREATE",
            "CAN_ACCESS_RETURNEDINVOICE_VIEW",
            "CAN_ACCESS_RETURNEDINVOICE_REALIZATION",
            "CAN_EDIT_BACKDATE_DOCUMENTS",
            "CAN_EDIT_DOCUMENT_NUMBER",
            "CAN_EDIT_DOCUMENT_TIME",
            "CAN_CLOSE_PERIOD",
            "CAN_ACCESS_PRODUCTION",
            "CAN_ACCESS_PRODUCTION_ORDERS_FROM",
            "CAN_ACCESS_PRODUCTION_ORDERS_TO",
            "CAN_ACCESS_PRODUCTION_BLANKS",
            "CAN_ACCESS_CONSOLIDATED_ORDERS",
            "CAN_ACCESS_OVERDUE_ORDERS",
            "CAN_READ_MENU_ORDERS",
            "CAN_ACCESS_MENU_ORDERS",
            "CAN_FILL_INVENTORY_BY_REMAINS",
            "CAN_ACCESS_PERSONNEL",
            "CAN_ACCESS_GUEST",
            "CAN_ACCESS_SUPPLIER",
            "CAN_READ_EMPLOYEES_PAYMENT",
            "CAN_EDIT_EMPLOYEES_PAYMENT",
            "CAN_EDIT_EMPLOYEES",
            "CAN_VIEW_EMPLOYEES",
            "CAN_VIEW_PERMISSIONS",
            "CAN_EDIT_PERMISSIONS",
            "CAN_VIEW_ROLES",
            "CAN_VIEW_SESSION_TYPES",
            "CAN_VIEW_ATTENDANCE_TYPES",
            "CAN_VIEW_PENALTIE_TYPES",
            "CAN_VIEW_BONUS_TYPES",
            "CAN_VIEW_EMPLOYEES_JOURNAL",
            "CAN_USE_DISCOUNT_SYSTEM",
            "CAN_ACCESS_COUNTERAGENTS",
            "CAN_ACCESS_ADMINISTRATION",
            "CAN_ACCESS_EXCHANGE",
            "CAN_IMPORT_FROM_R_KEEPER",
            "CAN_SETUP_IMPORT_FROM_R_KEEPER",
            "CAN_EXPORT_TO_STORE_HOUSE",
            "CAN_SETUP_EXPORT_TO_STORE_HOUSE",
            "CAN_ACCESS_REPORTS",
            "CAN_ACCESS_SALES",
            "CAN_ACCESS_TO_CASH_OPERATIONS",
            "CAN_ACCESS_TO_PAY_IN_OUT",
            "CAN_ACCESS_TO_PAYMENT_TYPES",
            "CAN_VIEW_DELETIONS_REASONS",
            "CAN_VIEW_LIVE_VIDEO",
            "CAN_VIEW_TRANSACTIONS_JOURNAL",
            "CAN_LAUNCH_FRONT_OFFICE",
            "CAN_LAUNCH_IIKO_DJ",
            "CAN_ACCESS_SALES_REPORTS",
            "CAN_VIEW_INVENTORY",
            "CAN_EDIT_INVENTORY",
            "CAN_EDIT_INVENTORY_DATE_AND_STORE",
            "CAN_PROCESS_INVENTORY",
            "CAN_VIEW_STORE_REST",
            "CAN_VIEW_CASH_SESSIONS",
            "CAN_ACCEPT_CASH_SESSIONS",
            "CAN_IMPORT_MENU",
            "CAN_IMPORT_SALES",
            "CAN_EDIT_SCHEME",
            "CAN_EDIT_CONFIGURATION",
            "CAN_EDIT_ASSEMBLY_CHART",
            "DB_ADMINISTRATOR",
            "IIKOCARD_CAN_USE_IIKOCARD",
            "IIKOCARD_CAN_ADD_CARDS",
            "IIKOCARD_CAN_ADD_GROUP_OF_CARDS",
            "IIKOCARD_CAN_ADD_GROUP_OF_CARDS_WITH_OPERATIONS_PROCESSING",
            "IIKOCARD_CAN_ACTIVATE_CARDS",
            "IIKOCARD_CAN_DEACTIVATE_CARDS",
            "IIKOCARD_CAN_BLOCK_CARDS",
            "IIKOCARD_CAN_DELETE_CARDS",
            "IIKOCARD_CAN_UNDO_CARDS_DELETION",
            "IIKOCARD_CAN_UNBLOCK_CARDS",
            "IIKOCARD_CAN_REPLENISH",
            "IIKOCARD_CAN_SET_INITIAL_BALANCE",
            "IIKOCARD_CAN_WRITEOFF",
            "IIKOCARD_CAN_TRANSFER_BETWEEN_ORGANIZATIONS",
            "IIKOCARD_CAN_IMPORT_FROM_FILE",
            "IIKOCARD_CAN_CANCEL_OPERATION",
            "IIKOCARD_CAN_VIEW_CARDS_REPORT",
            "IIKOCARD_CAN_VIEW_ORGANIZATIONS_REPORT",
            "IIKOCARD_CAN_VIEW_OPERATIONS_REPORT",
            "IIKOCARD_CAN_VIEW_PAYMENTS_PER_CARD_REPORT",
            "IIKOCARD_CAN_VIEW_TURNOVER_REPORT",
            "IIKOCARD_CAN_VIEW_ORG_TURNOVER_REPORT",
            "IIKOCARD_CAN_VIEW_CASH_FLOW_REPORT",
            "IIKOCARD_CAN_VIEW_CARD_USAGE_REPORT",
            "IIKOCARD_CAN_ADMINISTRATE",
            "IIKOCARD_CAN_VIEW_EVENTS_JOURNAL",
            "CAN_ACCESS_API",
            "PAYMENT_SYSTEM_ADMINISTRATION",
            "CAN_AUTH_TERMINALS"
    );
}
