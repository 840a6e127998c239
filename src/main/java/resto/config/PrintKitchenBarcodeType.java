/*
 * When a barcode is printed on kitchen tickets.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PrintKitchenBarcodeType {
    NEVER
}
