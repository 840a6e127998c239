/*
 * Carries the outcome of a cities upload, passing server id, success flag and error text unchanged
 * to ReplicationResult.
 */
package resto.iikonet.cities;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.ReplicationResult;

public class CitiesReplicationResult extends ReplicationResult {

    public CitiesReplicationResult(@NotNull UUID serverId, boolean success, String errorText) {
        super(serverId, success, errorText);
    }
}
