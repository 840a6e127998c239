/*
 * Looks up per-table fill factors case-insensitively, falling back to the FillFactorGroup.DEFAULT
 * value for tables not in the map.
 */
package resto.db.upgrade;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;

public class TableFillFactors {
    private final SortedMap<String, Integer> values =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TableFillFactors(Map<String, Integer> values) {
        // Keys that differ only in case collapse into one entry.
        this.values.putAll(values);
    }

    public int getIgnoreCase(@NotNull String tableName) {
        return values.getOrDefault(DBUtil.toSafeCase(tableName), FillFactorGroup.DEFAULT.getValue());
    }
}
