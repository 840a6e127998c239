/*
 * Filters announcements by department in both directions. On export from the chain, each
 * announcement is either narrowed to the target's RMS department or sent only as a deletion. On
 * import to the chain, the department list already stored there overrides the incoming one, so a
 * narrowed copy coming back does not shrink the chain's list. isReplicatable delegates to the
 * announcement's own properties.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.front.announcements.Announcement;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

public class AnnouncementDepartmentFilter extends AbstractDataProcessor<Announcement> {

    @NotNull
    private final EntityManager em;

    public AnnouncementDepartmentFilter(@NotNull EntityManager em) {
        super(Announcement.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Announcement announcement, ReplicationContext replicationContext) {
        SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
        if (isExportingOnChain(replicationContext)) {

            DepartmentEntity targetDepartment = sourceTargetPair.getTarget().getRmsDepartment();
            Set<DepartmentEntity> announcementDepartments = announcement.getProperties().getDepartments();

            // Если объявление привязано к целевому отделу или не привязано ни к каким отделам,
            // то реплицируем его с привязкой только к целевому отделу
            if (announcementDepartments == null || announcementDepartments.contains(targetDepartment)) {
                // The set on the outgoing object is replaced, so the target sees only its own
                // department even if several were assigned.
                announcement.getProperties().setDepartments(Collections.singleton(targetDepartment));
            } else {
                // иначе отправляем только удаления
                return EntityReplicationAction.REPLICATE_AS_DELETED;
            }
        }

        // In every direction other than export from the chain, announcements pass unchanged.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Announcement announcement, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // сохраняем на ЦО только список отделов,
            // который указан в ЦО
            Announcement chainAnnouncement = em.get(Announcement.class, announcement.getId());
            // An announcement unknown to the chain keeps the departments it arrived with.
            if (chainAnnouncement != null) {
                announcement.getProperties().setDepartments(chainAnnouncement.getProperties().getDepartments());
            }
        }
    }

    @Override
    public boolean isReplicatable(@NotNull Announcement o) {
        return o.getProperties().isReplicatable();
    }
}
