/*
 * Holds one delivery terminal's identifiers, group and restaurant names, address, revision and
 * technical details. All values are set once through the constructor and read through getters. The
 * protocol version is the only value that can change afterwards, through its setter.
 * DeliveryTerminalsResponse collects these objects into a list.
 */
package resto.iikonet.deliverySettings.deliveryTerminals;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Информация о терминале для доставки.
 */
public class DeliveryTerminalInfo
{
    /**
     * Идентификатор терминала доставки.
     */
    @NotNull
    private final UUID deliveryTerminalId;
    /**
     * CRM Id терминала доставки.
     */
    @NotNull
    private final String crmId;
    /**
     * Имя группы.
     */
    private final String groupName;
    /**
     * Имя ресторана.
     */
    @NotNull
    private final String restaurantName;
    /**
     * Адрес.
     */
    @Nullable
    private final String address;
    /**
     * Внешняя ревизия.
     */
    private final int externalRevision;
    /**
     * Техническая информация о терминале доставки.
     */
    @Nullable
    private final String technicalInformation;
    /**
     * Номер версии протокола.
     */
    private int protocolVersion;

    /** Конструктор. */
    public DeliveryTerminalInfo(@NotNull UUID deliveryTerminalId, @NotNull String crmId, String groupName, @NotNull String restaurantName, @Nullable String technicalInformation, @Nullable String address, int externalRevision, int protocolVersion)
    {
        // Values are stored exactly as passed, with no null checks, so the annotations only record
        // expectations. The parameters take technicalInformation before address, unlike the field
        // order, so two swapped string arguments still compile.
        this.deliveryTerminalId = deliveryTerminalId;
        this.crmId = crmId;
        this.groupName = groupName;
        this.restaurantName = restaurantName;
        this.externalRevision = externalRevision;
        this.technicalInformation = technicalInformation;
        this.address = address;
        this.protocolVersion = protocolVersion;
    }

    @NotNull
    public UUID getDeliveryTerminalId()
    {
        return deliveryTerminalId;
    }

    @NotNull
    public String getCrmId()
    {
        return crmId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    @NotNull
    public String getRestaurantName()
    {
        return restaurantName;
    }

    @Nullable
    public String getAddress()
    {
        return address;
    }

    @Nullable
    public String getTechnicalInformation()
    {
        return technicalInformation;
    }

    /**
     * The field is not final, so after setProtocolVersion has been called this can differ from the
     * value given at construction.
     */
    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * This is the only mutator, so a shared instance can change only in its protocol version.
     */
    public void setProtocolVersion(int protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }
}
