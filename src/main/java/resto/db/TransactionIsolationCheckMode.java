/*
 * How strictly a transaction checks that entities are changed between onUpdating and onUpdated:
 * NONE repairs and logs quietly, LENIENT logs, STRICT fails the transaction.
 */
package resto.db;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum TransactionIsolationCheckMode {
    NONE,
    LENIENT,
    STRICT;

    /** The names of the modes, as written in the setting. */
    public static final Set<String> NAMES = Arrays.stream(values()).map(Enum::name).collect(Collectors.toUnmodifiableSet());
}
