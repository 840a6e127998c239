/*
 * Turns a date into whole seconds since the epoch, flooring away milliseconds, so 1500 ms gives 1.
 */
package resto.db.upgrade.helpers;

import java.time.Instant;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Helper is used to generate Database Revision value (seconds since the epoch of the given date).
 */
public class UpgradeRevisionHelper {

    public static long newOperationStamp(@NotNull Date date) {
        return Instant.ofEpochMilli(date.getTime()).getEpochSecond();
    }
}
