/*
 * Hibernate type of java.time.LocalDate fields: a DATE column, mapped as Hibernate's own LocalDate type.
 */
package resto.db.hibernate.type;

public class LocalDateType extends org.hibernate.type.LocalDateType {
}
