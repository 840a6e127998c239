/*
 * Fixed times of day used for EGAIS work. The single constant is the default time at which
 * updating stops, parsed from text once when the enum loads.
 */
package resto.external.egais;

import java.time.LocalTime;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public enum EgaisTimeConstants {

    DEFAULT_STOP_UPDATING_TIME(LocalTime.parse("08:00"));

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalTime time;

    EgaisTimeConstants(@org.jetbrains.annotations.NotNull LocalTime time) {
        this.time = time;
    }

    @org.jetbrains.annotations.NotNull
    public LocalTime getTime() {
        return time;
    }
}
