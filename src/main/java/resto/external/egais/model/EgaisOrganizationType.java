/*
 * Legal forms of organizations in the EGAIS directory: a Russian legal entity, a Russian sole
 * proprietor, a foreign organization, and an organization of the Customs Union.
 */
package resto.external.egais.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisOrganizationType implements LocalizableName, EnumeratedAsString {

    /**
     * Юридическое лицо
     */
    UL,

    /**
     * Индивидуальный предприниматель (физическое лицо)
     */
    FL,

    /**
     * Иностранная организация
     */
    FO,

    /**
     * Организация из стран Таможенного союза
     */
    TS
}
