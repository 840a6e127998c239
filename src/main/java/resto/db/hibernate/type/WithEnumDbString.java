/*
 * An enum stored in the database as its own string (EnumStringMapping), not as name or ordinal.
 */
package resto.db.hibernate.type;

public interface WithEnumDbString {

    String getEnumDbString();
}
