/*
 * Which balance an EGAIS balance request asks for: the store register or the shop-floor register.
 */
package resto.external.egais.model.balance;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisBalanceDocumentType implements LocalizableName, EnumeratedAsString {

    /**
     * Остатки на складе (регистр 1)
     */
    STORE,

    /**
     * Остатки в торговом зале (регистр 2)
     */
    SHOP
}
