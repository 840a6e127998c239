/*
 * Marks an enum that is stored in the database by its name (a character column) instead of its
 * ordinal.
 */
package resto.db.hibernate.type;

public interface EnumeratedAsString {
}
