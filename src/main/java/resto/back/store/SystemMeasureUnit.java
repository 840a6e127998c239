/*
 * The predefined measure units that the database setup creates; the lower-cased constant name is
 * the system name stored on the MeasureUnit.
 */
package resto.back.store;

public enum SystemMeasureUnit {
    KG,
    LT,
    PIECES,
    PORTION
}
