/*
 * Stores a pair of values: a UTC number and a local text of up to 255 characters.
 * DeliveryTerminalTimeZoneInfo embeds it twice, as its current and future entries. Both fields can
 * be null only on instances made with the no-argument constructor. The strict getters throw
 * NullPointerException in that case. Equality and hashing cover both fields.
 */
package resto.delivery.terminal;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class DeliveryTerminalTimeZoneCheckInfo {
    @DefaultNull
    @Nullable
    private Long utc;

    @Column(length = 255)
    @DefaultNull
    @Nullable
    private String local;

    /**
     * Leaves both fields null; the strict getters then throw.
     */
    @SuppressWarnings("unused")
    protected DeliveryTerminalTimeZoneCheckInfo() {
    }

    /**
     * The long parameter means utc is never null on instances built here.
     */
    public DeliveryTerminalTimeZoneCheckInfo(long utc, @NotNull String local) {
        this.utc = utc;
        this.local = local;
    }

    public long getUtcStrict() {
        // Unboxes after the null check, so a null utc fails with NullPointerException from
        // requireNonNull.
        return Objects.requireNonNull(utc);
    }

    @NotNull
    public String getLocalStrict() {
        return Objects.requireNonNull(local);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryTerminalTimeZoneCheckInfo that = (DeliveryTerminalTimeZoneCheckInfo) o;
        // Null-tolerant comparison, so two instances that both have null fields are equal.
        return Objects.equals(utc, that.utc) &&
                Objects.equals(local, that.local);
    }

    @Override
    public int hashCode() {
        return Objects.hash(utc, local);
    }

    @Override
    public String toString() {
        return String.format("DeliveryTerminalTimeZoneCheckInfo{utc = \'%s\', local = \'%s\'}",
                utc, local);
    }
}
