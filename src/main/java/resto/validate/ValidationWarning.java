/*
 * Warnings of document validation that the user may confirm; a client sends the confirmed ones
 * back with the document so that they no longer stop saving it.
 */
package resto.validate;

import resto.db.DataClass;

@DataClass
public enum ValidationWarning {
    /** Prices of an incoming invoice deviate from the supplier's price list beyond the limit. */
    SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED,
    /** A menu change document takes effect at a date in the past. */
    TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST
}
