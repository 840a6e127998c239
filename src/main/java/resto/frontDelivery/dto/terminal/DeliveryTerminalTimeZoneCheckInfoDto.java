/*
 * Holds one pair of values for a time-zone check: a long utc and a required String local. local
 * carries both the javax validation and JetBrains NotNull annotations, so bean validation and
 * static analysis both treat it as mandatory.
 */
package resto.frontDelivery.dto.terminal;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DeliveryTerminalTimeZoneCheckInfoDto {
    private long utc;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String local;

    /**
     * Leaves utc at 0 and local null until the setters or field population fill them.
     */
    @ConstructorWithoutArgs
    protected DeliveryTerminalTimeZoneCheckInfoDto() {
        local = null;
    }

    public DeliveryTerminalTimeZoneCheckInfoDto(long utc, @org.jetbrains.annotations.NotNull String local) {
        this.utc = utc;
        this.local = local;
    }

    public long getUtc() {
        return utc;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    @org.jetbrains.annotations.NotNull
    public String getLocal() {
        return local;
    }

    public void setLocal(@org.jetbrains.annotations.NotNull String local) {
        this.local = local;
    }

    /**
     * utc goes through %s, so it prints as plain decimal digits inside quotes.
     */
    @Override
    public String toString() {
        return String.format("DeliveryTerminalTimeZoneCheckInfoDto{utc = '%s', local = '%s'}",
                utc, local);
    }
}
