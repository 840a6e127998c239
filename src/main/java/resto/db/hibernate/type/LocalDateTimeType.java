/*
 * Hibernate type of java.time.LocalDateTime fields: a TIMESTAMP column, mapped as Hibernate's own LocalDateTime
 * type.
 */
package resto.db.hibernate.type;

public class LocalDateTimeType extends org.hibernate.type.LocalDateTimeType {
}
