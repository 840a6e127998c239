/*
 * Serves one employee's data for a date interval and a replication revision: liability-account
 * transactions, attendance and schedule entries, announcements, the personal report, and also
 * deleted entity ids and the current global revision. Each database read runs inside
 * HibernateSession.exec and maps persistent entities to DTOs, dropping or enriching items on the
 * way. The user passed to these reads is resolved first by external pin or by id, and a failed
 * lookup raises IikoBizRequestProcessException with a code and a localized message. The only state
 * held is the entity manager, a transactions DAO built on it, and the revision DAO.
 */
package resto.iikonet.employees;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.EmployeesService;
import resto.back.employees.reports.PersonalReportBuilder;
import resto.back.employees.reports.PersonalReportRow;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.announcements.Announcement;
import resto.front.announcements.AnnouncementHelper;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.employees.dto.EmployeeAttendanceEntryDto;
import resto.iikonet.employees.dto.EmployeeNewsDto;
import resto.iikonet.employees.dto.EmployeeScheduleItemDto;
import resto.iikonet.employees.dto.EmployeeTransactionDto;
import resto.iikonet.employees.dto.PersonalReportRowDto;
import resto.iikonet.employees.dto.RevisionDateIntervalDto;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.Replicatable;
import resto.rpc.UsesDB;

public class EmployeesDataService {
    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final DbTransactionsDao transactionsDao;
    @NotNull
    private final RevisionDao revisionDao;

    public EmployeesDataService(@NotNull EntityManager entityManager, @NotNull RevisionDao revisionDao) {
        this.entityManager = entityManager;
        // Built here from the same entity manager, so transaction reads see the same data source
        // as the other queries.
        this.transactionsDao = new DbTransactionsDao(entityManager);
        this.revisionDao = revisionDao;
    }

    @NotNull
    public List<EmployeeTransactionDto> getEmployeeTransactions(@NotNull final RevisionDateIntervalDto interval,
                                                             @NotNull final User user) {
        // Per its factory name, the range includes the from bound.
        final IntervalCriteria<Date> intervalCriteria =
                IntervalCriteria.betweenIncludingLower(interval.getFrom(), interval.getTo());
        // Selects entries on the employee current liabilities account for this user, limited by
        // the interval's revision, in ascending order.
        Iterator<? extends TransactionWrapper> transactions = HibernateSession.exec(() ->
                transactionsDao.selectRange(intervalCriteria,
                        CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(), user, interval.getRevision(),
                        TransactionsDao.SortOrder.ASCENDING));

        final List<EmployeeTransactionDto> result = Lists.newArrayList();
        while (transactions.hasNext()) {
            final TransactionWrapper transactionWrapper = transactions.next();

            // The converter may return null for a wrapper, and such entries are skipped, so the
            // result can be shorter than the selected range.
            EmployeeTransactionDto employeeTransactionDto = EmployeesDataConverter.toEmployeeTransactionDto(transactionWrapper);
            if (employeeTransactionDto != null) {
                result.add(employeeTransactionDto);
            }
        }

        return result;
    }

    public List<EmployeeAttendanceEntryDto> getEmployeeAttendances(@NotNull final RevisionDateIntervalDto interval, @NotNull final User user) {
        return HibernateSession.<List<EmployeeAttendanceEntryDto>>exec(() -> {
            // Uses the shared overlap and revision filter and orders the rows by DATE_TO.
            final List<EmployeeAttendanceEntry> employeeAttendances = HibernateUtil.fetchAll(EmployeeAttendanceEntry.class,
                    getCriterionForSelectEmployeeAttendanceAndScheduleItem(interval, user), EmployeeIntervalEntry.DATE_TO, true);
            // Default attendance types are computed per entry with a database call, so this
            // mapping has to stay inside the session callback.
            final List<EmployeeAttendanceEntryDto> resultDtos = employeeAttendances.stream()
                    .map(attendance -> new EmployeeAttendanceEntryDto(attendance, getDefaultAttendanceType(attendance)))
                    .collect(Collectors.toList());
            return resultDtos;
        });
    }

    public List<EmployeeScheduleItemDto> getEmployeeScheduleItems(@NotNull RevisionDateIntervalDto interval,
                                                                  @NotNull User user) {
        final List<EmployeeScheduleItem> employeeScheduleItems = HibernateSession.exec(() -> {
            final List<EmployeeScheduleItem> resultList = HibernateUtil.fetchAll(EmployeeScheduleItem.class,
                    getCriterionForSelectEmployeeAttendanceAndScheduleItem(interval, user), EmployeeIntervalEntry.DATE_TO, true);
            return resultList;
        });

        // Unlike attendances, schedule items need no extra lookup, so the DTOs are built after the
        // session call returns.
        return employeeScheduleItems.stream()
                .map(EmployeeScheduleItemDto::new)
                .collect(Collectors.toList());
    }

    /**
     * Selects this user's entries that overlap the interval: an entry matches when it starts
     * before interval end and ends at or after interval start. With an interval from 10:00 to
     * 18:00, an entry from 08:00 to 10:00 matches, but one from 18:00 to 20:00 does not. Only rows
     * with a revision strictly above the given one are returned.
     */
    private static Criterion getCriterionForSelectEmployeeAttendanceAndScheduleItem(
            @NotNull RevisionDateIntervalDto interval, @NotNull User user) {
        IntervalCriteria<Date> dateToCriteria = IntervalCriteria.greaterOrEqualsThan(interval.getFrom());
        IntervalCriteria<Date> dateFromCriteria = IntervalCriteria.lessThan(interval.getTo());
        Criterion revisionCriterion = Replicatable.REVISION_PROPERTY.greaterThan(interval.getRevision());
        Criterion employeeCriterion = EmployeeIntervalEntry.EMPLOYEE.isEqualTo(user);
        return HibernateUtil.and(EmployeeIntervalEntry.DATE_FROM.satisfies(dateFromCriteria),
                EmployeeIntervalEntry.DATE_TO.satisfies(dateToCriteria),
                revisionCriterion,
                employeeCriterion
        );
    }

    @UsesDB
    @Nullable
    private AttendanceType getDefaultAttendanceType(@NotNull EmployeeAttendanceEntry entry) {
        // An entry with no end date gets a null type, and no default is looked up for it.
        return entry.getDateTo() != null 
                ? EmployeesService.getDefaultAttendanceTypeFor(entry.getDateFrom(), entry.getDateTo(), 
                        entry.getEmployee())
                : null;
    }

    public List<EmployeeNewsDto> getEmployeeNews(@NotNull RevisionDateIntervalDto interval, @NotNull User user) {
        // Every announcement is loaded and passed to the helper, which filters it by this user,
        // the interval and the revision.
        final List<Announcement> employeeAnnouncements = AnnouncementHelper.filterAnnouncements(
                entityManager.getAll(Announcement.class),
                user, null, interval.getFrom(), interval.getTo(), true, null, true, true, interval.getRevision()
        );

        return employeeAnnouncements.stream().map(EmployeeNewsDto::new).collect(Collectors.toList());
    }

    @NotNull
    public User findUserByExternalPin(String externalPin) {
        // All users are loaded before the pin is checked, even when the pin turns out to be blank.
        Collection<User> allUsers = entityManager.getAll(User.class);
        if (StringUtils.hasText(externalPin)) {
            // Deleted users and users without a pin are ignored, and the pin must match by exact
            // equals.
            List<User> usersWithSameExternalPin = allUsers.stream()
                    .filter(user -> !user.isDeleted() && StringUtils.hasText(user.getExternalPin())
                    && user.getExternalPin().equals(externalPin))
                    .collect(Collectors.toList());

            // Exactly one match is required; two or more raise an error without a code, and none
            // raises code "150" with a localized message.
            if (usersWithSameExternalPin.size() == 1) {
                return usersWithSameExternalPin.get(0);
            } else if (usersWithSameExternalPin.size() > 1) {
                throw new IikoBizRequestProcessException(String.format("More one users with same externalPin=%s", externalPin));
            } else {
                throw new IikoBizRequestProcessException(String.format("User not found by external password=%s", externalPin),
                        "150",
                        String.format(LocalizationUtil.getMessage(RestoServerErrors.UserNotFoundByExternalPin), externalPin));
            }
        } else {
            // Reached when the pin is null, empty or only whitespace.
            throw new IikoBizRequestProcessException("External pin is empty.");
        }
    }

    public User findUserById(UUID userId) {
        // Converts the UUID to the entity key type for the lookup, and a null result raises code
        // "151" below.
        User user = entityManager.get(User.class, Guid.parseUUID(userId));
        if (user != null) {
            return user;
        }

        throw new IikoBizRequestProcessException(String.format("User not found by id=%s", userId),
                "151",
                String.format(LocalizationUtil.getMessage(RestoServerErrors.UserNotFoundById), userId)
        );
    }

    public List<PersonalReportRowDto> getPersonalReport(@NotNull final RevisionDateIntervalDto intervalDto,
                                                        @NotNull final User user) {

        // The report rows are built and converted inside one session, because the builder reads
        // from the database.
        return HibernateSession.<List<PersonalReportRowDto>>exec(() -> {
            final PersonalReportBuilder personalReportBuilder =
                    new PersonalReportBuilder(user, null, intervalDto.getFrom(), intervalDto.getTo());
            List<PersonalReportRow> rows = personalReportBuilder.buildRows();

            return EmployeesDataConverter.convertPersonalReport(rows);
        });
    }

    /**
     * Получить список удаленных сущностей, начиная с определенной ревизии
     *
     * @param revision - ревизия, после которой нужно искать удаленные сущности
     * @return список id удаленных сущностей
     */
    public List<UUID> getDeletedEntities(final int revision) {
        // The comparison is strict, so passing the last revision already seen returns only
        // deletions recorded after it.
        final Criterion revisionCriterion = Replicatable.REVISION_PROPERTY.greaterThan(revision);

        // Only the list query runs in the session, and the deleted ids are turned into UUIDs after
        // it returns.
        return HibernateSession.<List<DeletedEntity>>exec(() -> TypedCriteria.forClass(DeletedEntity.class)
                .add(revisionCriterion)
                .list()).stream()
                .map(d -> d.getDeletedEntityId().toUUID())
                .collect(Collectors.toList());
    }

    public int getServerRevision() {
        // The global revision is read inside a session, so the value comes from the database at
        // call time.
        return HibernateSession.exec(revisionDao::getGlobalRevision);
    }
}
