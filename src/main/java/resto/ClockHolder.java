/*
 * The clock the server takes the current time from where time must be replaceable (tests,
 * tools); the system clock unless another one is set.
 */
package resto;

import java.time.Clock;

import org.jetbrains.annotations.NotNull;

public final class ClockHolder {
    @NotNull
    private static volatile Clock clock = Clock.systemDefaultZone();

    private ClockHolder() {
    }

    @NotNull
    public static Clock getClock() {
        return clock;
    }

    public static void setClock(@NotNull Clock newClock) {
        clock = newClock;
    }
}
