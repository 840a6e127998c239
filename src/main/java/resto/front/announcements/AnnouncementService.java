/*
 * Publishes announcements as the remote service "announcements", with three read operations and
 * one save operation. Each read loads every Announcement entity through the shared EntityManager
 * and passes it to AnnouncementHelper.filterAnnouncements with either fixed or caller-supplied
 * filters. The full listing and the save both check CAN_EDIT_ANNOUNCEMENTS first. Saving validates
 * the text size of each announcement before merging it.
 */
package resto.front.announcements;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;

@RemoteService(name = "announcements")
public class AnnouncementService {
    /**
     * Resolved once when the class is initialised, so RestoServiceLocator must already provide an
     * EntityManager at that point; every operation shares this instance.
     */
    private static EntityManager em = RestoServiceLocator.get(EntityManager.class);


    /**
     * Возвращает список оповещений для фронтов, с учётом ограничений.
     *
     *
     * @param user пользователь, оповещения для которого нужно отфильтровать.
     * @return список оповещений.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static List<Announcement> getAnnouncementsFront(@Arg("user") @NotNull User user) {
        // Passing the current time as both bounds keeps only the announcements active right now.
        // Only announcements visible in the front are kept, and the office flag is ignored.
        // Deleted and expired announcements are excluded, and -1 turns off the revision test.
        // Departments are null because isVisibleFor already checks the user's own departments.
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class),
                user,
                null,
                new Date(),
                new Date(),
                true,
                null,
                false,
                false,
                -1);
    }

    /**
     * Возвращает список оповещений для офиса, с учётом ограничений.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static List<Announcement> getAnnouncementsOffice() {
        // Mirrors the front query but keys on the office flag and uses the user of the current
        // terminal session; if getUserSafe yields null, the user test in filterAnnouncements is
        // skipped.
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class),
                TerminalSessionImpl.getUserSafe(),
                null,
                new Date(),
                new Date(),
                null,
                true,
                false,
                false,
                -1);
    }

    /**
     * Возвращает все оповещения, с учётом ограничений.
     *
     * @param user пользователь для которого нужно отфильтровать список (null - не фильтровать по пользователям)
     * @param departments подразделения по которым нужно отфильтровать список (null - не фильтровать по подразделениям)
     * @param dateFrom начало временного интервала
     * @param dateTo конец временного интервала
     * @param visibleInFront флаг отображения на фронте (null - не фильтровать)
     * @param visibleInOffice флаг отображения в офисе (null - не фильтровать)
     * @param includeDeleted флаг отоброжения удаленных
     * @param includeExpired флаг отображения просроченных
     * @return список оповещений.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    public static List<Announcement> getAllAnnouncements(@Arg("user") @Nullable User user,
                                                         @Arg("departments")
                                                         @Nullable Set<DepartmentEntity> departments,
                                                         @Arg("dateFrom") @NotNull Date dateFrom,
                                                         @Arg("dateTo") @NotNull Date dateTo,
                                                         @Arg("visibleInFront") @Nullable Boolean visibleInFront,
                                                         @Arg("visibleInOffice") @Nullable Boolean visibleInOffice,
                                                         @Arg("includeDeleted") boolean includeDeleted,
                                                         @Arg("includeExpired") boolean includeExpired) {
        // The permission check runs before any entities are loaded. Every filter here comes from
        // the caller, and with includeExpired set to true the dateFrom and dateTo bounds no longer
        // limit the result.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ANNOUNCEMENTS);
        return AnnouncementHelper.filterAnnouncements(
                em.getAll(Announcement.class),
                user,
                departments,
                dateFrom,
                dateTo,
                visibleInFront,
                visibleInOffice,
                includeDeleted,
                includeExpired,
                -1);

    }

    /**
     * Сохраняет или добавляет в БД список оповещений
     *
     * @param announcements list of announcements
     */
    @Op(waitFlush = false)
    public static void saveOrUpdateAnnouncements(@Arg("announcements") @NotNull Collection<Announcement> announcements) {
        // Runs before any announcement is validated or merged.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_ANNOUNCEMENTS);
        // Announcements are handled one at a time, so when a later one fails the size check, the
        // earlier ones in the collection have already been passed to mergeSaveOrUpdate in this
        // call; an empty collection does nothing beyond the permission check.
        for (Announcement announcement : announcements) {
            AnnouncementHelper.checkFormattedTextSize(announcement);
            em.mergeSaveOrUpdate(announcement);
        }
    }

}
