/*
 * Kind of a product stock event, as stored in the discriminator column of its row: cooked,
 * sold or expired, or written off. The constant names are the discriminator values.
 */
package resto.back.stock;

public enum ProductStockEventType {
    /** ProductStockCookingEvent. */
    COOK,
    /** ProductStockSoldExpiredEvent. */
    EXPIRE,
    /** ProductStockWriteoffEvent. */
    WROFF
}
