/*
 * Makes a value from an open result set (the whole set, or its current row).
 */
package resto.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetCallable<T> {

    T call(ResultSet rs) throws Exception;
}
