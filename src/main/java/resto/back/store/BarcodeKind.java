/*
 * Kind (symbology) of a product barcode; a barcode whose kind was not determined is UNKNOWN.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum BarcodeKind {
    UNKNOWN
}
