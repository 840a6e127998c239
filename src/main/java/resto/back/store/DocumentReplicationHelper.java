/*
 * Switches immediate replication on or off for a set of departments by updating the shared
 * ReplicationStateSettings and, on chain servers, each department's SynchroEntity send status.
 * Reprocessed documents feed into this through forceReplicationForDocumentDepartments, which
 * gathers the documents' departments and always switches replication on.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.Document;
import resto.back.documents.ProcessableDocument;
import resto.back.employees.OperationInfoCommented;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * All methods are static, and the class holds no state besides the logger.
 */
public class DocumentReplicationHelper {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Включает или выключает немедленную репликацию для указанных подразделений и обновляет статус отправки
     * их SynchroEntity.
     *
     * @param departments     Подразделения. Если null, проапдейтятся все неудаленные подразделения.
     * @param state           Если true - подразделения добавляются к немедленной репликации, иначе - удаляются из нее.
     * @param commentLocalized Комментарий операции в локализованном виде
     */
    @Transactional
    public static void updateDepartmentsToReplicateNow(@Nullable Collection<DepartmentEntity> departments,
                                                       boolean state,
                                                       @Nls @NotNull String commentLocalized) {
        // A null collection means every department that is not deleted, loaded through the entity
        // manager.
        if (departments == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            departments = em.getAllNotDeletedCopy(DepartmentEntity.class);
        }
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ReplicationStateSettings replicationStateSettings = replicationDao.getOrCreateStateSettings();

        // Switching on records the operation info, built from the terminal session and the
        // localized comment, and marks the departments FORCED. Switching off removes them and
        // marks them SUCCESS.
        if (state) {
            OperationInfoCommented info = new OperationInfoCommented(
                    TerminalSessionImpl.getOperationInfo(),
                    commentLocalized);
            replicationStateSettings.addDepartmentsToReplicateNow(departments, info);
            updateSynchroEntitySendStatus(departments, SynchroEntityStatus.FORCED);
        } else {
            replicationStateSettings.removeDepartmentsToReplicateNow(departments);
            updateSynchroEntitySendStatus(departments, SynchroEntityStatus.SUCCESS);
        }
    }

    @Transactional
    private static void updateSynchroEntitySendStatus(@NotNull Collection<DepartmentEntity> departments, SynchroEntityStatus status) {
        SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);

        // SynchroEntity statuses are changed only on a chain server; on other instances this
        // method does nothing.
        if (ServerInstance.isChain()) {
            for (DepartmentEntity d : departments) {
                // Each department's entity is created if it is missing. updating() is called
                // before the status change and update() after it.
                SynchroEntity synchroEntity = dao.getOrCreateFor(d);
                synchroEntity.updating();
                synchroEntity.setStatus(status);
                synchroEntity.update();
            }
        }
    }

    /**
     * Запрашивает немедленную репликацию для подразделений переданных документов.
     */
    public static void forceReplicationForDocumentDepartments(@NotNull Collection<ProcessableDocument<?>> documents) {
        String fixedMessage = LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_DocumentsReprocessed);
        // Collecting into a set merges documents with identical department collections. A null
        // entry there means some document has no departments.
        Collection<Collection<DepartmentEntity>> documentDepartments = documents
                .stream()
                .map(Document::getDepartments)
                .collect(Collectors.toSet());
        // If any document lacks departments, replication is forced for all departments instead of
        // a subset.
        if (documentDepartments.contains(null)) {
            // у какого-то документа нет подразделений - реплицируем со всеми
            LOG.info("Initiating immediate replication with ALL departments");
            DocumentReplicationHelper.updateDepartmentsToReplicateNow(null, true, fixedMessage);
        } else {
            // Flattening into a set lists a department shared by several documents only once.
            Set<DepartmentEntity> affectedDepartments = documentDepartments.stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            LOG.info(String.format("Initiating immediate replication with following %d departments: %s",
                    affectedDepartments.size(),
                    affectedDepartments));
            DocumentReplicationHelper.updateDepartmentsToReplicateNow(affectedDepartments, true, fixedMessage);
        }
    }
}
