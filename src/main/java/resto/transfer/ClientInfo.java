/*
 * Tells who an exchange call is for: the client (transfer) type, which selects the mappings and
 * export rules to use, and the code of the conception whose mappings apply. A coffee-house client
 * is the built-in client used for imports made by the server itself.
 */
package resto.transfer;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.transfer.menu.ExternalMenu;

/**
 * Информация о клиенте обмена.
 */
@DataClass
public class ClientInfo {

    private String clientType;

    @Nullable
    private String conceptionCode;

    /**
     * Для десериализации.
     */
    protected ClientInfo() {
    }

    public ClientInfo(@NotNull String clientType, @Nullable String conceptionCode) {
        this.clientType = clientType;
        this.conceptionCode = conceptionCode;
    }

    /**
     * Клиент, запросивший меню.
     */
    public ClientInfo(@NotNull ExternalMenu menuInfo) {
        this(menuInfo.getClientType(), menuInfo.getConceptionCode());
    }

    @NotNull
    public static ClientInfo createCoffeHouseClient() {
        return new ClientInfo(MappingConst.COFFE_HOUSE_TRANSFER_TYPE.getName(), null);
    }

    public String getClientType() {
        return clientType;
    }

    public boolean isCoffeHouseClient() {
        return MappingConst.COFFE_HOUSE_TRANSFER_TYPE.getName().equals(clientType);
    }

    @Nullable
    public String getConceptionCode() {
        return conceptionCode;
    }

    public void setConceptionCode(@Nullable String conceptionCode) {
        this.conceptionCode = conceptionCode;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientType", clientType)
                .add("conceptionCode", conceptionCode)
                .toString();
    }
}
