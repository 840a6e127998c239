/*
 * Orderings of API DTOs in lists: by name, by name then code (strings in natural order, null
 * first), and of ids by their natural order.
 */
package resto.api.v1.dto;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.UUID;

public final class DtoComparators {

    private static final Ordering<String> STRING_ORDERING = Ordering.<String>natural().nullsFirst();

    public static final Comparator<IdName> BY_NAME = (o1, o2) -> STRING_ORDERING.compare(o1.getName(), o2.getName());

    public static final Comparator<IdCodeName> BY_NAME_CODE = (o1, o2) -> {
        int cmp = STRING_ORDERING.compare(o1.getName(), o2.getName());
        return cmp != 0 ? cmp : STRING_ORDERING.compare(o1.getCode(), o2.getCode());
    };

    public static final Comparator<UUID> OF_ID = Ordering.<UUID>natural().nullsFirst();

    private DtoComparators() {
    }
}
