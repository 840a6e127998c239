/*
 * Imports numbering settings into the local numbering manager instead of storing the incoming
 * object directly. processReplicatable finds the settings' corporated entity locally, saving it
 * first if it is missing. It then gets or creates the local settings for that document type and
 * entity, and copies the template and deleted flag onto them. It returns NOT_REPLICATE, so the
 * generic replication path never stores the incoming settings as well.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.chain.corporation.CorporatedEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DocumentNumberingSettingsImporter extends AbstractDataProcessor<DocumentNumberingSettings> {

    private final DocumentNumberManager numberManager;
    private final EntityManager entityManager;

    public DocumentNumberingSettingsImporter(
            final DocumentNumberManager numberManager,
            final EntityManager entityManager
    ) {
        super(DocumentNumberingSettings.class);
        this.numberManager = numberManager;
        this.entityManager = entityManager;
    }

    @Override
    @NotNull
    public EntityReplicationAction processReplicatable(
            @NotNull final DocumentNumberingSettings remoteSettings,
            final ReplicationContext replicationContext
    ) {
        CorporatedEntity corporatedEntity = remoteSettings.getCorporatedEntity();
        // The owner is looked up by the incoming entity's class and id. A null result means it is
        // not stored locally, so the incoming entity is merge-saved and the saved instance is
        // passed to getOrCreateSettings.
        final CorporatedEntity localCorporatedEntity = 
                entityManager.get(corporatedEntity.getClass(), corporatedEntity.getId());

        final DocumentNumberingSettings localSettings = numberManager.getOrCreateSettings(
                remoteSettings.getDocumentType(),
                localCorporatedEntity != null ? localCorporatedEntity 
                        : entityManager.mergeSaveOrUpdate(corporatedEntity)
        );
        // Only the template and the deleted flag are taken from the remote settings. Every other
        // field of the local settings keeps its local value.
        localSettings.setTemplate(remoteSettings.getTemplate());
        localSettings.setDeleted(remoteSettings.isDeleted());

        return EntityReplicationAction.NOT_REPLICATE;
    }
}
