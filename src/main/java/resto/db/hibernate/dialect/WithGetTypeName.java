/*
 * Callback through which DbDialect reaches a dialect's inherited type-name lookup.
 */
package resto.db.hibernate.dialect;

public interface WithGetTypeName {
    String getTypeName(int type, long length, int precision, int scale);
}
