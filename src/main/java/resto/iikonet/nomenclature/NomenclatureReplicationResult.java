/*
 * Response to a nomenclature upload, adding nothing to the ReplicationResult server id, status and
 * error message.
 */
package resto.iikonet.nomenclature;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.ReplicationResult;

public class NomenclatureReplicationResult extends ReplicationResult {

    /**
     * Empty constructor, available to the JSON result mapping in sendNomenclature.
     */
    public NomenclatureReplicationResult() {
    }

    public NomenclatureReplicationResult(@NotNull UUID serverId, boolean status, String errorMessage) {
        super(serverId, status, errorMessage);
    }
}
