/*
 * When stickers of a delivery order are printed.
 */
package resto.config;

public enum DeliveryStickerPrintTimeOption {
    NEVER
}
