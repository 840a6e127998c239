/*
 * The time zone Java runs with does not give the operating system's local time (or the OS time
 * can't be read), so the server would work with wrong times; the message tells how to fix it.
 */
package resto.utils.timezone;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

public class TimeZoneCheckException extends RestoException {

    public TimeZoneCheckException(@NotNull String message) {
        super(Err.class, null, ErrorGroup.FATAL, null, null, message);
    }
}
