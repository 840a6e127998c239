/*
 * Replication processor for SavedImage that, when the entity is imported on a chain, overwrites
 * its checksum with HashUtils.sha256Hash of the image data, and then always lets the entity
 * replicate.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.config.tableseditor.SavedImage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.HashUtils;

/*
    Класс для обработки репликации SavedImage
 */
public class SavedImageCheckSumProcessor extends AbstractDataProcessor<SavedImage> {

    protected SavedImageCheckSumProcessor() {
        super(SavedImage.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SavedImage entity, ReplicationContext replicationContext) {
        // Outside a chain import, the checksum arrives and is kept exactly as received.
        if (isImportingOnChain(replicationContext)) {
            String checkSum = HashUtils.sha256Hash(entity.getData());
            entity.setCheckSum(checkSum);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "SavedImageCheckSumProcessor";
    }
}
