/*
 * Dimensions a profit-and-loss selection can be grouped and ordered by.
 */
package resto.back.accounting.dao.pnl;

import resto.db.DataClass;

@DataClass
public enum PnLSelectionType {
    DATE,
    DEPARTMENT,
    CONCEPTION
}
