/*
 * Settings a delivery terminal reports when it registers: its name, front group, conception,
 * client price category, average processing times of courier and self-service orders, server
 * version, protocol version and time zone.
 */
package resto.frontDelivery.dto.terminal;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.clientPriceCategory.ClientPriceCategoryDto;
import resto.frontDelivery.dto.conception.ConceptionDto;

@DataClass
public class DeliveryTerminalSettingsDto {

    /**
     * Every reference field is nullable, so a terminal may report only part of its settings, and
     * each value must be checked for null before use.
     */
    @Nullable
    private String name;
    @Nullable
    private Guid groupId;
    @Nullable
    private ConceptionDto conception;
    @Nullable
    private ClientPriceCategoryDto clientPriceCategory;
    /**
     * This field and the self-service time below are primitive ints, so a time that was never set
     * reads as 0, not null.
     */
    private int averageDeliveryProcessingTimeInMinutes;
    private int averageDeliverySelfServiceProcessingTimeInMinutes;
    @Nullable
    private String fullRMSVersion;
    /**
     * This is a boxed Integer, so null means no protocol version was reported, which is a
     * different value from 0.
     */
    @Nullable
    private Integer protocolVersion;
    @Nullable
    private DeliveryTerminalTimeZoneInfoDto timeZoneInfo;

    /**
     * There is no constructor taking values and no setter, so a fresh instance holds nulls and
     * zeros until its fields are filled.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryTerminalSettingsDto() {
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }

    @Nullable
    public ConceptionDto getConception() {
        return conception;
    }

    @Nullable
    public ClientPriceCategoryDto getClientPriceCategory() {
        return clientPriceCategory;
    }

    /**
     * The value is returned in minutes as stored, with no conversion.
     */
    public int getAverageDeliveryProcessingTimeInMinutes() {
        return averageDeliveryProcessingTimeInMinutes;
    }

    public int getAverageDeliverySelfServiceProcessingTimeInMinutes() {
        return averageDeliverySelfServiceProcessingTimeInMinutes;
    }

    @Nullable
    public String getFullRMSVersion() {
        return fullRMSVersion;
    }

    @Nullable
    public Integer getProtocolVersion() {
        return protocolVersion;
    }

    @Nullable
    public DeliveryTerminalTimeZoneInfoDto getTimeZoneInfo() {
        return timeZoneInfo;
    }
}
