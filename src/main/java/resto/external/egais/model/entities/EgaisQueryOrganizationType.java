/*
 * What an EGAIS organization query asks: a look-up in the organization directory, or the switch
 * of the waybill format version the organization works with.
 */
package resto.external.egais.model.entities;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisQueryOrganizationType implements LocalizableName, EnumeratedAsString {

    /**
     * Запрос справочника организаций
     */
    QUERY_CLIENT,

    /**
     * Запрос на смену версии формата ТТН
     */
    SET_TTN_VERSION
}
