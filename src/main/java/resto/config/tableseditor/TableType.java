/*
 * Shape of a table on the hall scheme.
 */
package resto.config.tableseditor;

public enum TableType {
    RECTANGLE
}
