/*
 * How long delivery takes at a delivery terminal, in minutes, for courier orders and for
 * self-service orders; either may be unknown.
 */
package resto.front.delivery.terminalDeliveryDuration;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class TerminalDeliveryDuration {

    @Nullable
    private Long courierDurationInMinutes;
    @Nullable
    private Long selfServiceDurationInMinutes;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected TerminalDeliveryDuration() {
    }

    public TerminalDeliveryDuration(@Nullable Long courierDurationInMinutes, @Nullable Long selfServiceDurationInMinutes) {
        this.courierDurationInMinutes = courierDurationInMinutes;
        this.selfServiceDurationInMinutes = selfServiceDurationInMinutes;
    }

    @Nullable
    public Long getCourierDurationInMinutes() {
        return courierDurationInMinutes;
    }

    @Nullable
    public Long getSelfServiceDurationInMinutes() {
        return selfServiceDurationInMinutes;
    }
}
