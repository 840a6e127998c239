/*
 * Data type of a report column, which tells clients how to format and filter its values.
 */
package resto.utils;

public enum ColumnType {
    /** Text. */
    STRING,
    /** Whole number. */
    INTEGER,
    /** Quantity. */
    AMOUNT,
    /** Money sum. */
    MONEY,
    /** Percentage. */
    PERCENT,
    /** Date without time. */
    DATE,
    /** Date with time. */
    DATETIME,
    /** Date shown with the day of week. */
    DATE_WITH_DAY,
    /** Date shown as month and year. */
    DATE_MONTH_FORMAT,
    /** Month. */
    MONTH,
    /** Year. */
    YEAR,
    /** Value of a localizable enumeration. */
    ENUM,
    /** Entity id. */
    ID,
    /** Id given as text. */
    ID_STRING,
    /** Any other object, shown by its text. */
    OBJECT
}
