/*
 * Something that lasts over a date interval.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

public interface WithDateInterval {

    @NotNull
    DateInterval getDateInterval();
}
