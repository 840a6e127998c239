/*
 * Identifiers of the licensed modules. A license keys its restrictions by the module's numeric
 * value; fromValue maps such a number back to the constant, or null for a module this server does
 * not know.
 */
package resto.licensing;

import org.jetbrains.annotations.Nullable;

import resto.localization.enums.LocalizableEnum;

public enum ModuleId implements LocalizableEnum {
    SERVER(1),
    BACK_OFFICE(2),
    FRONT_OFFICE_FAST_FOOD(3),
    FRONT_OFFICE_TABLE_SERVICE(4),
    DELIVERY(5),
    CALL_CENTER(6),
    PERSONNEL(7),
    FINANCE(8),
    CHAIN_OPERATION(9),
    RMS_CHAIN_CONNECTOR(10),
    INTEGRATION(11),
    REST_API(12),
    REST_API_V3(13),
    API_EMPLOYEES(14),
    API_EVENTS(15),
    PBX_FRONT(16),
    PBX_CALL_CENTER(17),
    IIKO_CARD5_FRONT(18),
    IIKO_CARD5_CALL_CENTER(19),
    IIKO_CARD_MOBILE(20),
    DELIVERY_MOBILE(21),
    DELIVERY_MOBILE_FISCAL(22),
    EGAIS_UTM_SUPPORT(23),
    TAXCATEGORY_IN_PRICECHANGEORDER(24),
    FULL_EDITION(25),
    ADDITIONAL_INFO(26),
    REGIONAL_FEATURES(27),
    DEVELOPER_SANDBOX_MODE(28);

    private final int value;

    ModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Nullable
    public static ModuleId fromValue(int value) {
        for (ModuleId moduleId : values()) {
            if (moduleId.value == value) {
                return moduleId;
            }
        }
        return null;
    }
}
