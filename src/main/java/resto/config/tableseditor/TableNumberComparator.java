/*
 * Orders tables by their number, so a generated hall scheme lays them out in number order.
 */
package resto.config.tableseditor;

import java.util.Comparator;

import resto.config.Table;

public final class TableNumberComparator implements Comparator<Table> {

    public static final TableNumberComparator INSTANCE = new TableNumberComparator();

    private TableNumberComparator() {
    }

    @Override
    public int compare(Table t1, Table t2) {
        return Integer.compare(t1.getNum(), t2.getNum());
    }
}
