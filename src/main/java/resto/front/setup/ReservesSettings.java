/*
 * Reservation settings embedded as a data-class field: allowed lateness and preparation time in
 * minutes, plus a default start time. The constructor sets them, and they expose only getters.
 */
package resto.front.setup;

import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class ReservesSettings {
    private int allowedLateMinutes;
    private int preparedTimeMinutes;
    private DayTime defaultReserveStart;

    /**
     * Persistence constructor; the minutes stay zero and the default start stays null.
     */
    protected ReservesSettings() {
    }

    public ReservesSettings(int allowedLateMinutes, int preparedTimeMinutes, DayTime defaultReserveStart) {
        this.defaultReserveStart = defaultReserveStart;
        this.allowedLateMinutes = allowedLateMinutes;
        this.preparedTimeMinutes = preparedTimeMinutes;
    }

    public int getAllowedLateMinutes() {
        return allowedLateMinutes;
    }

    public int getPreparedTimeMinutes() {
        return preparedTimeMinutes;
    }

    public DayTime getDefaultReserveStart() {
        // A null stored start falls back to DayTime.of(19, 0), so this getter never returns null.
        return defaultReserveStart != null ? defaultReserveStart : DayTime.of(19, 0);
    }

}
