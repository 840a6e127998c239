/*
 * Moves SavedImage bytes in and out of the object store during push replication only. In other
 * replication modes it just calls the base processor. On export from the chain it stores the bytes
 * by image id and empties the entity's data. On import on the RMS it puts back the bytes that the
 * import service already fetched for that id.
 */
package resto.replication.push;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Additional processing for {@link SavedImage}
 * <p>
 * Moves image data to the object store on the chain and restores it from the imported images data on the RMS.
 */
public class SavedImageObjectStoreProcessor extends AbstractDataProcessor<SavedImage> {

    /**
     * One zero-length array is shared by every exported image whose bytes were moved to the object
     * store.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    protected SavedImageObjectStoreProcessor() {
        super(SavedImage.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
        @NotNull SavedImage image,
        ReplicationContext replicationCtx
    ) {

        if (!replicationCtx.isPushReplication())
            return super.processReplicatable(image, replicationCtx);

        try {
            if (isExportingOnChain(replicationCtx)) {
                // This assert is made before the object store is written to.
                RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();

                RestoServiceLocator.get(PushReplicationExportService.class)
                    .putToObjectStoreByGuid(image.getId(), image.getData());

                // Emptying the data after storing it means the exported entity carries no image
                // bytes, only its id, which is the key for the stored bytes.
                image.setData(EMPTY_DATA);
            }

            if (isImportingOnRms(replicationCtx)) {
                Map<Guid, byte[]> imagesData = RestoServiceLocator.get(PushReplicationImportService.class).getImagesData();

                // When no data was fetched for this id, the image keeps the data it already had.
                byte[] data = imagesData.get(image.getId());

                if (data != null)
                    image.setData(data);
            }
        } catch (Exception e) {
            // Any failure, from the object store or from the context assert, is rethrown, so the
            // image is not passed on to the base processor.
            throw RestoException.rethrow(e);
        }

        // Both branches can run on the same call, and the base processing always happens after the
        // image data has been changed.
        return super.processReplicatable(image, replicationCtx);
    }
}
