/*
 * Parsed registration reply. Besides the server id, success flag and error text kept by
 * ReplicationResult, it holds a free-text fail reason. IikoBizRestRegistrationClient matches that
 * reason, ignoring case, against IikoBizRegistrationStatus constants.
 */
package resto.iikonet.iikoBizRegistration;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.ReplicationResult;

public class IikoBizRegistrationResult extends ReplicationResult {

    private final String registrationFailReason;

    public IikoBizRegistrationResult(@NotNull UUID serverId,
                                     boolean success,
                                     String errorText,
                                     String registrationFailReason) {
        super(serverId, success, errorText);
        this.registrationFailReason = registrationFailReason;
    }

    public String getRegistrationFailReason() {
        return registrationFailReason;
    }

}
