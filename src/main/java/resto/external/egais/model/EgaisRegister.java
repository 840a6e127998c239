/*
 * The two EGAIS balance registers of an organization: register 1, the store (goods still in
 * their transport packaging), and register 2, the shop floor (goods on sale).
 */
package resto.external.egais.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisRegister implements LocalizableName, EnumeratedAsString {

    /**
     * Регистр 1 - склад
     */
    STORE,

    /**
     * Регистр 2 - торговый зал
     */
    SHOP
}
