/*
 * The receiver of exported rows for the CSV-like export formats: it is given the columns first,
 * then one map from column to text per exported row.
 */
package resto.transfer.csv.export;

import java.util.Collection;
import java.util.Map;

import resto.transfer.csv.Field;

public interface DataPresenter {

    void setFields(Collection<? extends Field> fields);

    void write(Map<Field, String> row);
}
