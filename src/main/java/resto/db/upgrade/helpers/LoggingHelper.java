/*
 * Renders a list of row maps as tab-separated text under a header line of column names, and can
 * cut the output to a row limit.
 */
package resto.db.upgrade.helpers;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LoggingHelper {

    private LoggingHelper() {

    }

    @NotNull
    public static String formatResultSet(@NotNull List<Map<String, Object>> resultSet) {
        return formatResultSet(resultSet, Integer.MAX_VALUE);
    }

    @NotNull
    public static String formatResultSet(@NotNull List<Map<String, Object>> resultSet, int rowsLimit) {
        if (resultSet.isEmpty()) {
            return "";
        }
        // Column names come only from the first row, while each row's values follow that row's own
        // map order, so the columns line up only when every row has the same keys in the same
        // order.
        String header = String.join("\t", resultSet.get(0).keySet());
        String data = resultSet.stream()
                .limit(rowsLimit)
                .map(row -> row.values().stream()
                        .map(it -> (it instanceof Date)
                                ? String.format("%tF %<tT", it)
                                : String.valueOf(it)
                        ).collect(Collectors.joining("\t"))
                ).collect(Collectors.joining(System.lineSeparator()));

        return header + System.lineSeparator() + data;
    }
}
