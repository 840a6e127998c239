/*
 * Where the VAT percent of a priced product is taken from: the percent given by the user, the
 * percent of the original document, or the product's own VAT.
 */
package resto.back.pricing;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum VatValueSource {
    CUSTOM,
    ORIGINAL,
    PRODUCT
}
