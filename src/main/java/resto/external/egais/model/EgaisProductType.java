/*
 * Kinds of alcohol products in the EGAIS directory: alcoholic products, alcohol-containing food
 * and non-food products, ethyl alcohol, and alcohol-containing medicinal products, which only
 * the second exchange format knows.
 */
package resto.external.egais.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisProductType implements LocalizableName, EnumeratedAsString {

    /**
     * Алкогольная продукция
     */
    AP,

    /**
     * Спиртосодержащая пищевая продукция
     */
    SSP,

    /**
     * Спиртосодержащая непищевая продукция
     */
    SSNP,

    /**
     * Спирт
     */
    SPIRIT,

    /**
     * Спиртосодержащая продукция, не являющаяся пищевой (УБП)
     */
    UBP
}
