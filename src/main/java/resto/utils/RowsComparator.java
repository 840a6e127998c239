/*
 * Orders the rows of a data set by the values of its columns: by the first column added, then by
 * the next one on ties, each ascending or descending with its own comparator of the cell values.
 */
package resto.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RowsComparator implements Comparator<DataSetRow> {

    @NotNull
    private final DataSet dataSet;
    private final List<Criterion> criteria = new ArrayList<>();

    public RowsComparator(@NotNull DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Adds a column to order by after the ones already added.
     */
    @NotNull
    public <T> RowsComparator add(@NotNull DataSetColumn column, boolean ascending, @NotNull Comparator<T> valueComparator) {
        criteria.add(new Criterion(column, ascending, valueComparator));
        return this;
    }

    @Override
    public int compare(DataSetRow row1, DataSetRow row2) {
        for (Criterion criterion : criteria) {
            final int result = criterion.compare(row1, row2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private final class Criterion {
        @NotNull
        private final DataSetColumn column;
        private final boolean ascending;
        @NotNull
        private final Comparator<Object> valueComparator;

        @SuppressWarnings("unchecked")
        private Criterion(@NotNull DataSetColumn column, boolean ascending, @NotNull Comparator<?> valueComparator) {
            this.column = column;
            this.ascending = ascending;
            this.valueComparator = (Comparator<Object>) valueComparator;
        }

        private int compare(DataSetRow row1, DataSetRow row2) {
            final int result = valueComparator.compare(dataSet.getValue(row1, column), dataSet.getValue(row2, column));
            return ascending ? result : -result;
        }
    }
}
