/*
 * Processes the rows of an open result set; the result set is closed when process returns.
 */
package resto.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetProcessor {

    void process(ResultSet rs) throws Exception;
}
