/*
 * Kind of price-list items the price API is asked for: base prices or scheduled prices.
 */
package resto.api.v2.price.dto;

public enum PriceTypeDto {
    BASE,
    SCHEDULED
}
