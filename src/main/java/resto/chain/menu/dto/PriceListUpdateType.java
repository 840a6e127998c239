/*
 * Kind of a price-list update sent to a client: the whole list or the difference since the last
 * one.
 */
package resto.chain.menu.dto;

import resto.db.DataClass;

@DataClass
public enum PriceListUpdateType {
    FULL,
    DIFF
}
