/*
 * Selects the announcements that apply to a date range, a user or a set of departments, and checks
 * the size of announcement text before it is saved. filterAnnouncements is the main path. It takes
 * a collection that is already loaded and runs each candidate through the date, deletion,
 * visibility-flag, user, department and revision tests. It then sorts the survivors by
 * Announcement.DISPLAY_ORDER. loadAllByDate expresses a similar date-overlap test as a database
 * criteria query instead of filtering in memory, and every method is static with no shared state.
 */
package resto.front.announcements;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.TypedCriteria;
import resto.front.Role;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class AnnouncementHelper {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Builds an overlap query at day granularity: an announcement matches when its DATE_FROM is no
     * later than DateUtils.toStartOfTheNextDay(dateTo) and it either has no DATE_TO or one no
     * earlier than DateUtils.toStartOfTheDay(dateFrom); a null bound leaves that side open, so
     * with both null every announcement is returned.
     */
    @UsesDB
    public static Collection<Announcement> loadAllByDate(@Nullable Date dateFrom, @Nullable Date dateTo) {
        TypedCriteria<Announcement> criteria = TypedCriteria.forClass(Announcement.class);
        if (dateTo != null) {
            criteria.add(Announcement.DATE_FROM.lessOrEquals(DateUtils.toStartOfTheNextDay(dateTo)));
        }
        if (dateFrom != null) {
            // A null DATE_TO counts as open-ended, so announcements without an end date always
            // pass this bound.
            criteria.add(Restrictions.or(Announcement.DATE_TO.isNull(),
                            Announcement.DATE_TO.greaterOrEquals(DateUtils.toStartOfTheDay(dateFrom))));
        }
        return criteria.list();
    }

    public static List<Announcement> filterAnnouncements(
            @NotNull Collection<Announcement> announcementsAll,
            @Nullable final User user,
            @Nullable final Set<DepartmentEntity> departments,
            @NotNull final Date dateFrom,
            @NotNull final Date dateTo,
            @Nullable final Boolean showInFront,
            @Nullable final Boolean showInOffice,
            boolean includeDeleted,
            boolean includeExpired,
            int revision) {
        // Collections2.filter returns a lazy view, so it is copied into an ArrayList to evaluate
        // the predicate once per element and to give sort a mutable list.
        final List<Announcement> announcementsChosen = new ArrayList<>(Collections2.filter(
                announcementsAll,
                announcement -> {
                    // Each test is ANDed into r, and a null filter argument, a true include flag
                    // or a revision of -1 switches its test off; because &= does not
                    // short-circuit, the remaining tests still run after one has failed.
                    boolean r = true;
                    r &= includeDeleted || !announcement.isDeleted();
                    r &= includeExpired || isActiveOnceInInterval(announcement, dateFrom, dateTo);
                    r &= showInFront == null || announcement.getProperties().isVisibleInFront() == showInFront;
                    r &= showInOffice == null || announcement.getProperties().isVisibleInOffice() == showInOffice;
                    r &= user == null || isVisibleFor(announcement, user);
                    r &= departments == null || checkDepartmentVisibility(announcement, departments);
                    // For example, with revision 5 an announcement of revision 4 is dropped while
                    // revisions 5 and above are kept.
                    r &= revision == -1 || announcement.getRevision() >= revision;
                    return r;
                }));
        announcementsChosen.sort(Announcement.DISPLAY_ORDER);
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                    String.format("AnnouncementHelper.filterAnnouncements(%s, %s, %s, %s, %s, %s, %s) returned %d of %d cached announcements",
                            user, dateFrom, dateTo, showInFront, showInOffice, includeDeleted, includeExpired,
                            announcementsChosen.size(), announcementsAll.size()));
        }
        return announcementsChosen;
    }

    /**
     * A single instant is treated as an interval of zero length, so the announcement must have
     * started by date and must not have ended before it.
     */
    public static boolean isActiveAt(@NotNull Announcement announcement, @NotNull Date date) {
        return isActiveOnceInInterval(announcement, date, date);
    }

    public static boolean isActiveOnceInInterval(@NotNull Announcement announcement,
                                                 @NotNull Date targetDateFrom, @NotNull Date targetDateTo) {
        // Both bounds are inclusive and a null end date means no end; an announcement running from
        // the 10th to the 20th is active once in the 15th–25th (10 ≤ 25 and 20 ≥ 15) but not in
        // the 21st–25th, since 20 < 21.
        return DateUtils.isBeforeOrEqual(announcement.getDateFrom(), targetDateTo)
                && (announcement.getDateTo() == null ||
                DateUtils.isAfterOrEqual(announcement.getDateTo(), targetDateFrom));
    }

    public static boolean isVisibleFor(@NotNull Announcement announcement, @NotNull User user) {
        return checkDepartmentVisibility(announcement, user) &&
                checkUserListedVisibility(announcement, user);
    }

    private static boolean checkDepartmentVisibility(@NotNull Announcement announcement, @NotNull User user) {
        // If either of the user's department sets is null, the department test is skipped and the
        // announcement counts as visible.
        if (user.getAssignedToDepartments() == null || user.getResponsibilityDepartments() == null)
            return true;

        // Departments the user is assigned to and departments they are responsible for both count
        // towards the overlap.
        final Set<DepartmentEntity> userDepartments =
                Sets.union(user.getAssignedToDepartments(), user.getResponsibilityDepartments());
        return checkDepartmentVisibility(announcement, userDepartments);
    }

    private static boolean checkDepartmentVisibility(
            @NotNull Announcement announcement,
            @NotNull Set<DepartmentEntity> departments) {
        // An announcement with no department list is visible everywhere; otherwise at least one
        // shared department is required, so an empty list matches nothing.
        if (announcement.getProperties().getDepartments() == null) return true;
        return !Sets.intersection(
                announcement.getProperties().getDepartments(),
                departments
        ).isEmpty();
    }

    private static boolean checkUserListedVisibility(@NotNull Announcement announcement, @NotNull User user) {
        // The user and role restriction applies only when both lists are present; if either one is
        // null, any user passes.
        if (announcement.getProperties().getRoles() == null || announcement.getProperties().getUsers() == null)
            return true;

        // Being listed by name is enough on its own, before any roles are consulted.
        if (announcement.getProperties().getUsers().contains(user))
            return true;

        // Copying leaves user.getRoles() unchanged while the main role is added, so a match on the
        // main role alone is enough.
        final Set<Role> allUserRoles = new HashSet<>(user.getRoles());
        allUserRoles.add(user.getMainRole());

        return !Sets.intersection(
                announcement.getProperties().getRoles(),
                allUserRoles
        ).isEmpty();
    }

    public static void checkFormattedTextSize(@NotNull Announcement announcement) {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        try {
            // Size is measured in UTF-8 bytes rather than characters, so text that is not ASCII
            // reaches the limit sooner.
            int length = announcement.getTextFormatted().getBytes("UTF-8").length;
            final int maxSizeMb = properties.getSavedImageMaxSizeMb();
            // For example, a setting of 2 gives 2,097,152 bytes; a text of 3,000,000 bytes is
            // rejected and the message reports about 2.86 megabytes.
            final int maxSizeBytes = maxSizeMb * 1024 * 1024;
            if (length > maxSizeBytes) {
                throw DisplayableException.message(RestoServerErrors.Announcement_text_max_size_exceeded, maxSizeMb, ((double)length / (1024*1024)))
                        .format("Announcement max size exceeded! Max size is %d bytes and this image is %d bytes", maxSizeBytes, length);
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch only wraps the checked
            // exception.
            throw RestoException.rethrow(e);
        }
    }
}
