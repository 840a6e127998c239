/*
 * Groups a time-zone id, a windows id and two DeliveryTerminalTimeZoneCheckInfo entries, current
 * and future, as an embeddable value. DeliveryTerminal stores it as its timeZoneInfo. Only tzId
 * may be null by contract; the other three are required by the public constructor's annotations
 * and are read through strict getters. Those getters throw NullPointerException if the value was
 * never set. Equality compares all four parts, including both nested entries.
 */
package resto.delivery.terminal;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class DeliveryTerminalTimeZoneInfo {
    /**
     * The only part whose getter may return null; windowsId, current and future have only strict
     * getters.
     */
    @Column(length = 255)
    @DefaultNull
    @Nullable
    private String tzId;

    @Column(length = 255)
    @DefaultNull
    @Nullable
    private String windowsId;

    /**
     * Both this field and future use the same embedded type.
     */
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneCheckInfo current;

    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneCheckInfo future;

    /**
     * Leaves all four fields null, so every strict getter on such an instance throws.
     */
    @SuppressWarnings("unused")
    protected DeliveryTerminalTimeZoneInfo() {
    }

    /**
     * The NotNull annotations are not checked here; a null passed in only fails later, in the
     * matching strict getter.
     */
    public DeliveryTerminalTimeZoneInfo(@Nullable String tzId,
                                        @NotNull String windowsId,
                                        @NotNull DeliveryTerminalTimeZoneCheckInfo current,
                                        @NotNull DeliveryTerminalTimeZoneCheckInfo future) {
        this.tzId = tzId;
        this.windowsId = windowsId;
        this.current = current;
        this.future = future;
    }

    @Nullable
    public String getTzId() {
        return tzId;
    }

    @NotNull
    public String getWindowsIdStrict() {
        return Objects.requireNonNull(windowsId);
    }

    @NotNull
    public DeliveryTerminalTimeZoneCheckInfo getCurrentStrict() {
        return Objects.requireNonNull(current);
    }

    @NotNull
    public DeliveryTerminalTimeZoneCheckInfo getFutureStrict() {
        return Objects.requireNonNull(future);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryTerminalTimeZoneInfo that = (DeliveryTerminalTimeZoneInfo) o;
        // Delegates to DeliveryTerminalTimeZoneCheckInfo.equals for the nested entries, so two
        // values match only if both utc and local agree in current and future.
        return Objects.equals(tzId, that.tzId) &&
                Objects.equals(windowsId, that.windowsId) &&
                Objects.equals(current, that.current) &&
                Objects.equals(future, that.future);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tzId, windowsId, current, future);
    }

    @Override
    public String toString() {
        // Prints only the two ids, so two unequal values can produce the same text when only their
        // current or future entries differ.
        return String.format("DeliveryTerminalTimeZoneInfo{tzId = \'%s\', windowsId = \'%s\'}",
                tzId, windowsId);
    }
}
