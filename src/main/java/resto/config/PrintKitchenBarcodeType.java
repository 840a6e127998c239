/*
 * When a barcode is printed on kitchen tickets.
 */
package resto.config;

public enum PrintKitchenBarcodeType {
    NEVER
}
