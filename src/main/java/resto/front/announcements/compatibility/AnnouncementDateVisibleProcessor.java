/*
 * Before a replicated Announcement is saved or updated, overwrites its incoming dateVisible flag
 * with the value already stored locally, so replication never changes that flag on an existing
 * record.
 */
package resto.front.announcements.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.announcements.Announcement;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Сохраняем старое значение поля dateVisible
 */
public class AnnouncementDateVisibleProcessor extends AbstractDataProcessor<Announcement> {

    private EntityManager em;

    public AnnouncementDateVisibleProcessor(EntityManager em) {
        super(Announcement.class);
        this.em = em;
    }


    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Announcement announcement, ReplicationContext replicationContext) {
        // A null result means the announcement is new here, so it keeps its incoming dateVisible
        // value.
        Announcement oldAnnouncement = em.get(Announcement.class, announcement.getId());
        if (oldAnnouncement != null) {
            announcement.getProperties().setDateVisible(oldAnnouncement.getProperties().isDateVisible());
            // The incoming entity, now carrying the stored flag, is merged into the entity
            // manager.
            em.merge(announcement);
        }
    }

    @Override
    public String getChangeId() {
        return "AnnouncementDateVisibleProcessor";
    }
}
