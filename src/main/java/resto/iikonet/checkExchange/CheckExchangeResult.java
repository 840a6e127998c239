/*
 * Response to a CheckExchangeUploadRequest: besides the base success flag, error text and server
 * id, it reports whether exchange is allowed, whether the organization exists along with its
 * details, and which exchange protocols are outdated.
 */
package resto.iikonet.checkExchange;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.ReplicationResult;
import resto.iikonet.protocol.IikoBizExchangeType;

/**
 * объект ответа на выгрузку CheckExchangeUploadRequest
 */
public class CheckExchangeResult extends ReplicationResult {

    /**
     * Nothing in this class assigns this or the following fields, so on an instance made with the
     * constructor they stay false or null.
     */
    private boolean allowed;

    private boolean isOrganizationCreated;

    private String organizationName;

    private String address;

    private String currencyIsoName;

    private String administratorName;

    private String email;

    private IikoBizExchangeType[] outdatedProtocols;

    public CheckExchangeResult(@NotNull UUID serverId, boolean success, String errorText) {
        super(serverId, success, errorText);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isOrganizationCreated() {
        return isOrganizationCreated;
    }

    public String getEmail() {
        return email;
    }

    public String getAdministratorName() {
        return administratorName;
    }

    public String getCurrencyIsoName() {
        return currencyIsoName;
    }

    public String getAddress() {
        return address;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * May be null, for example on an instance built only through the constructor.
     */
    @Nullable
    public IikoBizExchangeType[] getOutdatedProtocols() {
        return outdatedProtocols;
    }
}
