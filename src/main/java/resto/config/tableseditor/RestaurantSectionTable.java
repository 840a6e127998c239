/*
 * Models a table placed on a section layout. Position, depth, rotation and size come from the
 * resizable superclass, and this class adds the drawn shape, rectangular by default, and the
 * linked Table entity.
 */
package resto.config.tableseditor;

import resto.config.Table;
import resto.db.DataClass;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.Updatable;

@DataClass
@ObsoleteFields({"number", "angile"})
@OldName("RestorauntSectionTable")
public class RestaurantSectionTable extends RestaurantSectionResizableObject {

    @Updatable
    private TableType type = TableType.RECTANGLE;

    @Updatable
    private Table table;

    public static final int INITIAL_SIZE = 80;

    // The linked table is not set here and stays null until setTable is called.
    public RestaurantSectionTable(int x, int y, int z, double angile, int width, int height, TableType type) {
        super(x, y, z, angile, width, height);
        this.type = type;
    }

    public RestaurantSectionTable() {
    }

    public TableType getType() {
        return type;
    }

    public void setType(TableType type) {
        this.type = type;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    // Reads the inherited coordinate, angle and size fields directly, and prints the linked table
    // through its own toString, which may be null.
    @Override
    public String toString() {
        return "RestaurantSectionTable{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", angle=" + angle +
                ", width=" + width +
                ", height=" + height +
                ", type=" + type +
                ", table=" + table +
                '}';
    }
}
