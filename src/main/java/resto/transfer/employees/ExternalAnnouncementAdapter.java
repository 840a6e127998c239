/*
 * Converts announcements between the internal Announcement entity and ExternalAnnouncement. On
 * import, toInternal looks up a stored MappingElement to find the announcement that matches the
 * external id, or creates one and saves a new mapping, then overwrites its fields and resolves key
 * strings to entities through the ImportResolvingStrategy. On export, toExternal reads the
 * announcement's id from a prepared map and maps its related entities to external keys through the
 * ExportContext.
 */
package resto.transfer.employees;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.announcements.Announcement;
import resto.replication.ServerInstance;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingElement;
import resto.transfer.dao.TransferDao;

public class ExternalAnnouncementAdapter {

    /**
     * Never returns null; every path either finds a mapped announcement or creates one with
     * newAnnouncement. The announcement itself is not saved here; only a new mapping element is.
     */
    @NotNull
    public static Announcement toInternal(@NotNull ExternalAnnouncement external,
                                          @NotNull ImportResolvingStrategy resolvingStrategy) {
        Announcement announcement = null;

        if (StringUtils.hasText(external.getId())) {
            TransferDao transferDao = RestoServiceLocator.get(TransferDao.class);
            // Loads every announcement mapping for this transfer type and scans it in order, so
            // the first element whose external id matches wins.
            Collection<MappingElement> elements = transferDao.getMappingElements(
                    resolvingStrategy.getTransferType(),
                    Arrays.asList(Announcement.class.getSimpleName()),
                    null);

            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            for (MappingElement element : elements) {
                if (external.getId().equals(element.getExternalElementId())) {
                    announcement = em.get(Announcement.class, element.getNativeElementId());
                    break;
                }
            }
            // No mapping yet for this external id: the new announcement gets a fresh Guid, and its
            // mapping is saved at once, so a later import with the same id resolves to this same
            // announcement.
            if (null == announcement) {
                announcement = newAnnouncement();
                MappingElement el = new MappingElement(
                        Guid.next(),
                        resolvingStrategy.getTransferType(),
                        Announcement.class.getSimpleName(),
                        announcement.getId(),
                        external.getId());
                el.save();
            }
        } else {
            announcement = newAnnouncement();
        }

        // All scalar fields are overwritten on every import, including deleted, so an import can
        // mark an announcement deleted or restore it.
        announcement.setDeleted(external.isDeleted());
        announcement.setDateFrom(external.getDateFrom());
        announcement.setDateTo(external.getDateTo());
        announcement.getProperties().setPriority(external.getPriority());
        announcement.getProperties().setVisibleInFront(external.isVisibleInFront());
        announcement.getProperties().setVisibleInOffice(external.isVisibleInOffice());

        // Departments are rebuilt from scratch, so any departments the announcement had before are
        // replaced, not merged.
        Set<DepartmentEntity> newDepartments = Sets.newHashSet();
        if (external.getDepartments() != null) {
            for (String id : external.getDepartments()) {
                newDepartments.add(resolvingStrategy.getEntity(Department.class, id));
            }
        }
        // Outside a chain edition an announcement always ends up with at least one department; for
        // example, a null or empty department list yields a set holding only the server instance's
        // RMS department.
        if (newDepartments.isEmpty() &&
                !EditionManager.INSTANCE.current().isChain()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            newDepartments.add(em.getSingleton(ServerInstance.class).getRmsDepartment());
        }
        announcement.getProperties().setDepartments(newDepartments);

        // Only replaced when the external list is present; the same null check applies to users
        // below.
        if (external.getRoles() != null) {
            Set<Role> roles = Sets.newHashSet();

            for (String id : external.getRoles()) {
                roles.add(resolvingStrategy.getEntity(Role.class, id));
            }

            announcement.getProperties().setRoles(roles);
        }

        if (external.getUsers() != null) {
            Set<User> users = Sets.newHashSet();

            for (String id : external.getUsers()) {
                users.add(resolvingStrategy.getEntity(User.class, id));
            }

            announcement.getProperties().setUsers(users);
        }

        announcement.setTextFormatted(external.getTextFormatted());
        announcement.getProperties().setDateVisible(external.isShowTime());

        return announcement;
    }

    /**
     * Every related entity is written by its external key, using RETURN_DEFAULT when the context
     * has no key for it.
     */
    @NotNull
    public static ExternalAnnouncement toExternal(@NotNull Announcement announcement,
                                                  @NotNull ExportContext mapping,
                                                  @NotNull Map<Guid, String> keys) {
        ExternalAnnouncement external = new ExternalAnnouncement();

        // If keys has no entry for this announcement's id, Map.get gives null and the exported id
        // is null.
        external.setId(keys.get(announcement.getId()));
        external.setDeleted(announcement.isDeleted());
        external.setDateFrom(announcement.getDateFrom());
        external.setDateTo(announcement.getDateTo());
        external.setPriority(announcement.getProperties().getPriority());
        external.setVisibleInFront(announcement.getProperties().isVisibleInFront());
        external.setVisibleInOffice(announcement.getProperties().isVisibleInOffice());

        Set<DepartmentEntity> announcementDepartments = announcement.getProperties().getDepartments();
        // A null set on the announcement stays a null list in the output, not an empty one; the
        // same holds for roles and users.
        if (announcementDepartments != null) {
            List<String> departments = Lists.newArrayList();
            for (DepartmentEntity department : announcementDepartments) {
                departments.add(
                        mapping.getExternalKey(
                                department,
                                ExportNotFoundBehavior.RETURN_DEFAULT));
            }
            external.setDepartments(departments);
        }

        Set<Role> announcementRoles = announcement.getProperties().getRoles();
        if (announcementRoles != null) {
            List<String> roles = Lists.newArrayList();
            for (Role role : announcementRoles) {
                roles.add(
                        mapping.getExternalKey(
                                role,
                                ExportNotFoundBehavior.RETURN_DEFAULT));
            }
            external.setRoles(roles);
        }

        Set<User> announcementUsers = announcement.getProperties().getUsers();
        if (announcementUsers != null) {
            List<String> users = Lists.newArrayList();
            for (User user : announcementUsers) {
                users.add(
                        mapping.getExternalKey(
                                user,
                                ExportNotFoundBehavior.RETURN_DEFAULT));
            }
            external.setUsers(users);
        }

        external.setTextFormatted(announcement.getTextFormatted());
        external.setShowTime(announcement.getProperties().isDateVisible());

        return external;
    }

    /**
     * Gives the announcement a fresh Guid but does not save it.
     */
    public static Announcement newAnnouncement() {
        Announcement res = new Announcement();
        res.setId(Guid.next());
        return res;
    }
}
