/*
 * Runs as a scheduled job which, once the runtime has started and the medical-analysis check
 * setting is on, scans users with medical analyses in one transaction and saves announcements
 * about analyses that are due or overdue. An analysis lapses its type's duration in months after
 * activation. From three days before that date through the date itself, the employee gets a
 * personal announcement. Every analysis past its check date, plus never-passed ones, is gathered
 * into per-department text, and each department's text becomes one announcement for roles holding
 * either of two permissions. Departments are the chain's stores, offices and manufactures, or the
 * current server's department.
 */
package resto.back.employees;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.chain.corporation.CentralOffice;
import resto.chain.corporation.CentralStore;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Manufacture;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.announcements.Announcement;
import resto.front.announcements.AnnouncementProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.utils.RtfUtils;
import resto.utils.log4j.RestoLogger;

public class MedicalAnalysisChecker extends TrackedScheduledJob {


    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Width of the warning window before the cancellation date: with a six-month duration, the
     * check date falls three days before activation plus six months.
     */
    private static final int DAYS_TO_EXPIRE = 3;

    protected MedicalAnalysisChecker(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    @Override
    public void execute() {
        // Returns quietly when either condition fails, so no announcement is created on that run.
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted() || !RestoServiceLocator.get(RestoProperties.class).isCheckMedicalAnalyzesEnabled()) {
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // All reads in performCheck and every announcement save run inside this single
        // transaction.
        em.runTransacted(MedicalAnalysisChecker::performCheck);
    }

    private static void performCheck() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        LocalDate today = LocalDate.now();
        Set<DepartmentEntity> departments = getDepartments(em);
        // Each builder collects lines for every user of its department, so each department gets
        // one manager announcement however many users qualify.
        Map<DepartmentEntity, StringBuilder> announcementToDepartmentMap = new HashMap<>();
        List<User> users = getUsers(em, departments);

        for (User user : users) {
            Set<DepartmentEntity> userDepartments = getDepartments(user, departments);
            Map<MedicalAnalysisType, Date> expiredAnalyzes = new HashMap<>();
            // getUsers already dropped users whose analysis collection is null, so this guard
            // fails only if that result changes between the two calls.
            Collection<MedicalAnalysis> analyzes = Objects.requireNonNull(user.getMedicalAnalysis());

            for (MedicalAnalysis analysis : analyzes) {
                MedicalAnalysisType type = analysis.getType();

                // MIN_DATE marks an analysis that has never been passed
                if (type.getDuration() == 0 && analysis.getDateActivate() == null) {
                    expiredAnalyzes.put(type, DateUtils.MIN_DATE);
                    continue;
                }

                // With a positive duration and no activation date, the analysis is only logged and
                // skipped, so it reaches neither announcement.
                if (analysis.getDateActivate() == null) {
                    LOG.info(String.format("Activation date of '%s' analysis of employee '%s' is null", type.getName(), user));
                    continue;
                }

                LocalDate activationDate = DateUtils.toLocalDate(analysis.getDateActivate());
                // plusMonths clamps to the last valid day of the target month; a zero duration
                // makes the cancellation date the activation date itself.
                LocalDate cancellationDate = activationDate.plusMonths(type.getDuration());
                LocalDate checkDate = cancellationDate.minusDays(DAYS_TO_EXPIRE);

                // There is no upper bound here, so an analysis that lapsed long ago is reported to
                // managers again on every run.
                if (today.compareTo(checkDate) >= 0) {
                    expiredAnalyzes.put(type, DateUtils.toDate(cancellationDate));
                }

                // Both bounds are inclusive, so the employee is notified on four consecutive days
                // when DAYS_TO_EXPIRE is 3, and no longer after the cancellation date.
                if (today.compareTo(checkDate) >= 0 && today.compareTo(cancellationDate) <= 0) {
                    Announcement announcement = createEmployeeAnnouncement(type.getName(), cancellationDate, today, user, userDepartments);
                    announcement.save();
                    LOG.info(String.format("Announcement for employee '%s' was created. Analysis '%s' will expire in %d days", user.getName(), type.getName(), DAYS_TO_EXPIRE));
                }
            }

            if (!expiredAnalyzes.isEmpty()) {
                // The same text for this user is appended once per department, and in a chain
                // those are all the departments, because only unassigned users are kept there.
                userDepartments.forEach(department -> announcementToDepartmentMap
                        .computeIfAbsent(department, k -> new StringBuilder())
                        .append(buildAnnouncements(user, expiredAnalyzes)));
            }
        }

        // These roles are the recipients of every manager announcement; a role needs only one of
        // the two permissions.
        Set<Role> roles = em.getAllNotDeletedCopy(Role.class).stream()
                .filter(r -> r.hasPermission(Permission.CAN_RECALCULATE_AND_X_REPORT) || r.hasPermission(Permission.CAN_CANCEL_BILL))
                .collect(Collectors.toSet());

        for (Map.Entry<DepartmentEntity, StringBuilder> entry : announcementToDepartmentMap.entrySet()) {
            // Built only for departments that gained text above, so a department with no flagged
            // analyses gets no announcement.
            Announcement announcement = createManagerAnnouncement(entry.getValue(), today, roles, entry.getKey());
            announcement.save();
            LOG.info(String.format("Announcement for managers was created. There are medical analyzes that will expire in %d days or were already expired.", DAYS_TO_EXPIRE));
        }
    }

    @NotNull
    private static Set<DepartmentEntity> getDepartments(EntityManager em) {
        Set<DepartmentEntity> departments;

        // In a chain the set is the union of the departments owning central stores, central
        // offices and manufactures.
        if (ServerInstance.isChain()) {
            departments = em.getAllNotDeletedCopy(CentralStore.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet());
            departments.addAll(em.getAllNotDeletedCopy(CentralOffice.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet()));
            departments.addAll(em.getAllNotDeletedCopy(Manufacture.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet()));
        } else {
            // This single-element set is only read afterwards, so being immutable does no harm.
            departments = Collections.singleton(ServerInstance.getCurrent().getRmsDepartment());
        }

        return departments;
    }

    @NotNull
    private static Set<DepartmentEntity> getDepartments(@NotNull final User user, @NotNull final Set<DepartmentEntity> departments) {
        boolean isAssignedToAllDepartments = isAssignedToAllDepartments(user);
        // A user with no live assignment falls back to the full department set, and one with
        // assignments keeps exactly them.
        Set<DepartmentEntity> userDepartments = isAssignedToAllDepartments ? null : user.getAssignedToDepartments();

        return Optional.ofNullable(userDepartments)
                .orElse(departments);
    }

    @NotNull
    private static List<User> getUsers(final EntityManager em, final Set<DepartmentEntity> departments) {
        // In a chain, only users without a live assignment are kept; otherwise, users assigned to
        // the current department. The sort fixes the order of lines in manager text.
        return em.getAllNotDeletedCopy(User.class).stream()
                .filter(user -> user.getMedicalAnalysis() != null)
                .filter(user -> ServerInstance.isChain() ? isAssignedToAllDepartments(user) : user.isAssignedToDepartments(departments))
                .sorted(Named.COMPARATOR)
                .collect(Collectors.toList());
    }

    private static boolean isAssignedToAllDepartments(@NotNull final User user) {
        Set<DepartmentEntity> assignedToDepartments = user.getAssignedToDepartments();
        // Null, empty, or assignments that are all deleted each count as assigned everywhere.
        return assignedToDepartments == null || assignedToDepartments.isEmpty() || assignedToDepartments.stream().allMatch(PersistedEntity::isDeleted);
    }

    private static Announcement createAnnouncement(@NotNull String text, @NotNull LocalDate today, @NotNull Set<User> users,
                                            @NotNull Set<Role> roles, @NotNull Set<DepartmentEntity> departments) {
        // The announcement is visible only from the start of today to END_OF_DAY, so each run
        // issues a fresh one for that day.
        Announcement announcement = new Announcement();

        announcement.setDateFrom(DateUtils.toDate(today));
        announcement.setDateTo(DateUtils.toDate(today, Announcement.END_OF_DAY));
        announcement.setTextPlain(text);
        announcement.setTextFormatted(RtfUtils.toRtf(text));

        AnnouncementProperties properties = announcement.getProperties();
        properties.setDepartments(departments);
        properties.setUsers(users);
        properties.setRoles(roles);
        properties.setVisibleInFront(true);
        properties.setVisibleInOffice(true);
        // Marked non-replicatable, so each server keeps its own announcements.
        properties.setReplicatable(false);

        return announcement;
    }

    private static Announcement createEmployeeAnnouncement(@NotNull String analysisName, @NotNull LocalDate cancellationDate,
                                                    @NotNull LocalDate today, @NotNull User user, @NotNull Set<DepartmentEntity> departments) {
        String formattedDate = DateUtils.DATE_FORMAT.format(DateUtils.toDate(cancellationDate));
        String text = LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_EMPLOYEE_ANNOUNCEMENT,
                new Object[]{formattedDate, analysisName});

        // Addressed to the single user with no roles, and scoped to that user's departments.
        return createAnnouncement(text, today, Collections.singleton(user), Collections.emptySet(), departments);
    }

    private static Announcement createManagerAnnouncement(@NotNull StringBuilder analysisText, @NotNull LocalDate today,
                                                   @NotNull Set<Role> roles, @NotNull DepartmentEntity department) {
        final String text = LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_MANAGER_ANNOUNCEMENT) + analysisText;
        // Addressed by roles only and scoped to one department; the localized header is followed
        // by the lines from buildAnnouncements.
        return createAnnouncement(text, today, Collections.emptySet(), roles, Collections.singleton(department));
    }

    private static StringBuilder buildAnnouncements(@NotNull User user, @NotNull Map<MedicalAnalysisType, Date> expiredAnalyzes) {
        StringBuilder result = new StringBuilder();

        // Ascending by date, so never-passed analyses, stored as MIN_DATE, come first, then the
        // earliest cancellation dates.
        expiredAnalyzes.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getValue))
                .forEach(entry -> {
                    // The MIN_DATE marker is shown as the localized not-passed text instead of a
                    // formatted date.
                    String lastPassDate = Objects.equals(entry.getValue(), DateUtils.MIN_DATE)
                            ? LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_MANAGER_ANNOUNCEMENT_NOT_PASSED)
                            : DateUtils.DATE_FORMAT.format(entry.getValue());

                    // Each entry starts with a newline so it sits below the header: date or
                    // not-passed text, quoted analysis name, then user name.
                    result.append(String.format("\n%s \"%s\" %s", lastPassDate, entry.getKey().getName(), user.getName()));
                });

        return result;
    }

}
