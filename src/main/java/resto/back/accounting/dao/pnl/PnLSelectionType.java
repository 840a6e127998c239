/*
 * Dimensions a profit-and-loss selection can be grouped and ordered by.
 */
package resto.back.accounting.dao.pnl;

public enum PnLSelectionType {
    DATE,
    DEPARTMENT,
    CONCEPTION
}
