/*
 * A row of a DataSet. Rows are told apart by identity (each has its own id); the values are kept
 * by the data set, per column.
 */
package resto.utils;

import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;

@DataClass
public class DataSetRow extends Entity {

    public DataSetRow() {
        super(Guid.next());
    }
}
