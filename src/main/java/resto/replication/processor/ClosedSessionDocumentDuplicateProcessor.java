/*
 * Resolves conflicts when an incoming ClosedSessionDocument shares a session with a different,
 * not-deleted document. On chain import, the incoming document is marked DELETED and its
 * department is flagged to replicate now. On RMS import, the existing local document is saved as
 * DELETED instead. On chain export, deleted documents get their last-modifying node cleared. Every
 * branch still replicates the entity.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.SessionsService;
import resto.back.store.DocumentReplicationHelper;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * <b>Role</b>: Check incoming {@link ClosedSessionDocument}
 * in case there is already exist active (not {@link DocumentStatus#DELETED}) one
 * two situations can occur:
 * <ul>
 * <li>Duplication on chain
 * <p><i>Resolution</i>: incoming document becomes {@link DocumentStatus#DELETED}</p></li>
 * <li>Duplication on RMS
 * <p><i>Resolution</i>: <b>existing</b> document becomes {@link DocumentStatus#DELETED} when incoming is imported
 * in favor of incoming.</p></li>
 * </ul>
 */
public class ClosedSessionDocumentDuplicateProcessor extends AbstractDataProcessor<ClosedSessionDocument> {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    public ClosedSessionDocumentDuplicateProcessor() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Finds the non-deleted document for the same session. The id comparison ensures the
            // same document arriving again is not treated as a duplicate.
            ClosedSessionDocument existing = SessionsService.getNotDeletedCloseSessionDocumentForSessionEm(
                    entity.getSessionId());
            if (existing != null && !Objects.equals(existing.getId(), entity.getId())) {
                // An incoming document that is already deleted needs no change and triggers no
                // forced replication.
                if (entity.getStatus()!= DocumentStatus.DELETED) {
                    LOG.warn.format("Importing incoming document as deleted: %s", entity);
                    entity.setStatus(DocumentStatus.DELETED);
                    // A missing department throws NullPointerException and aborts this import,
                    // since there would be no department to flag.
                    DepartmentEntity department = Objects.requireNonNull(entity.getDepartment(), () -> "Importing document have no department: " + entity);
                    LOG.warn.format("Forcing replication with %s", department);
                    // Flags the document's department for immediate replication, passing a
                    // localized reason message built from the brand names.
                    DocumentReplicationHelper.updateDepartmentsToReplicateNow(
                            Collections.singleton(department),
                            true,
                            LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_CloseSessionDocumentUpdated, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN)
                    );
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnRms(replicationContext)) {
            ClosedSessionDocument existing =
                    SessionsService.getNotDeletedCloseSessionDocumentForSessionEm(entity.getSessionId());
            // On the RMS the incoming document wins over the local one.
            if (existing != null && !Objects.equals(existing.getId(), entity.getId()) &&
                    existing.getStatus() != DocumentStatus.DELETED) {
                LOG.warn.format("Deleting existing document in favor of incoming. Existing: %s, incoming: %s",
                        existing,
                        entity);
                // The existing document is saved as deleted, reusing its current modifying user
                // and date rather than new ones.
                existing.saveWithStatus(DocumentStatus.DELETED, existing.getUserModified(), existing.getDateModified());
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            if (entity.getStatus() == DocumentStatus.DELETED) {
                LOG.warn.format("Setting lastModifyNode = null for %s", entity);
                // Only deleted documents lose their last-modifying node; all others keep it.
                entity.setLastModifyNode(null);
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            //exporting on RMS
            return EntityReplicationAction.REPLICATE;
        }
    }
}
