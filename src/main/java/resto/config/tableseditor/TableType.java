/*
 * Shape of a table on the hall scheme.
 */
package resto.config.tableseditor;

import resto.db.DataClass;

@DataClass
public enum TableType {
    RECTANGLE
}
