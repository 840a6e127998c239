/*
 * How long delivery takes at a delivery terminal, as its plugin reports it: courier delivery and
 * self-service times in minutes.
 */
package resto.frontDelivery.dto.terminalDeliveryDurationDto;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class TerminalDeliveryDurationDto {

    @Nullable
    private Long courierDeliveryTime;
    @Nullable
    private Long selfServiceDeliveryTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    public TerminalDeliveryDurationDto() {
    }

    @Nullable
    public Long getCourierDeliveryTime() {
        return courierDeliveryTime;
    }

    @Nullable
    public Long getSelfServiceDeliveryTime() {
        return selfServiceDeliveryTime;
    }
}
