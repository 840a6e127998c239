/*
 * When stickers of a delivery order are printed.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryStickerPrintTimeOption {
    NEVER
}
