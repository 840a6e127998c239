/*
 * Serves employee attendance entries as a REST resource under employees/attendance, for reading,
 * creating, updating and deleting them. Every list endpoint delegates to one helper query,
 * getAttendancesInPeriod, and varies only the employee and department filters it passes. A
 * department is found by its code on the byDepartment paths and by its UUID on the department
 * paths. Create and update both run the shared convertFromDto step inside an EntityManager
 * transaction; it validates the DTO, checks for overlapping entries, and builds the entry that
 * EmployeesService then stores. Results are mapped back to DTOs through the helper's Attendance
 * mapper.
 */
package resto.api.v1.employees;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.api.util.media.UUIDProvider;
import resto.api.v1.employees.dto.Attendance;
import resto.api.v1.employees.dto.EmployeeAttendanceType;
import resto.api.v1.employees.dto.Schedule;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeesService;
import resto.back.employees.dao.AllAttendanceEntries;
import resto.back.employees.dao.AllScheduleItems;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;

@Path("employees/attendance")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class AttendanceApiService {

    private final EmployeeDataServiceHelper helper;

    // Collaborators come from RestoServiceLocator. One EntityManager instance is handed to the
    // helper and to both DTO mappers, so they all share it.
    public AttendanceApiService() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        helper = new EmployeeDataServiceHelper(
                entityManager,
                RestoServiceLocator.get(AllScheduleItems.class),
                RestoServiceLocator.get(AllAttendanceEntries.class),
                RestoServiceLocator.get(DbTransactionsDao.class),
                new Schedule.Mapper(entityManager),
                new Attendance.Mapper(entityManager)
        );
    }

    @GET
    public List<Attendance> list(
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        // Passing null for both employee and department asks the helper for attendances across all
        // employees and departments in the period.
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                null,
                null,
                revisionFrom
        );
    }

    @GET
    @Path("/byEmployee/{employeeId}")
    public List<Attendance> listByEmployee(
            @PathParam("employeeId") @NotNull UUID employeeId,
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        // The employee is resolved before the query runs, so an unknown id is handled by
        // EntityResolverHelper rather than producing an empty list.
        final User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                employee,
                null,
                revisionFrom
        );
    }

    @GET
    @Path("byDepartment/{departmentId}")
    public List<Attendance> listByDepartment(
            @PathParam("departmentId") @NotNull String departmentId,
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        // This overload takes the department's code as a string. The overload below, on the
        // department/ path, takes its UUID instead.
        final DepartmentEntity department = EntityResolverHelper.resolveDepartmentByCode(departmentId);
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                null,
                department,
                revisionFrom
        );
    }

    @GET
    @Path("department/{departmentId}")
    public List<Attendance> listByDepartment(
            @PathParam("departmentId") @NotNull UUID departmentId,
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        final DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                null,
                department,
                revisionFrom
        );
    }

    @GET
    @Path("byDepartment/{departmentId}/byEmployee/{employeeId}")
    public List<Attendance> list(
            @PathParam("departmentId") @NotNull String departmentId,
            @PathParam("employeeId") @NotNull UUID employeeId,
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        // Both filters are passed to the helper together, so only this employee's attendances in
        // this department are returned.
        final DepartmentEntity department = EntityResolverHelper.resolveDepartmentByCode(departmentId);
        final User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                employee,
                department,
                revisionFrom
        );
    }

    @GET
    @Path("department/{departmentId}/byEmployee/{employeeId}")
    public List<Attendance> list(
            @PathParam("departmentId") @NotNull UUID departmentId,
            @PathParam("employeeId") @NotNull UUID employeeId,
            @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
            @QueryParam("from") String dateFrom,
            @QueryParam("to") String dateTo,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        final DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        final User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getAttendancesInPeriod(
                withPaymentDetails,
                dateFrom,
                dateTo,
                employee,
                department,
                revisionFrom
        );
    }

    @GET
    @Path("types")
    public List<EmployeeAttendanceType> listTypes(
            @QueryParam("includeDeleted") @DefaultValue("false") Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom
    ) {
        final EmployeeAttendanceType.Mapper mapper = new EmployeeAttendanceType.Mapper();
        // revisionFrom defaults to -1, so with no parameter every type with revision 0 or higher
        // passes. Deleted types are dropped unless includeDeleted is true.
        return helper.getEm()
                .getAll(AttendanceType.class).stream()
                .filter(type -> type.getRevision() > revisionFrom)
                .filter(type -> includeDeleted || !type.isDeleted())
                .map(mapper::createSecondary).collect(Collectors.toList());

    }

    @POST
    @Path("create")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Attendance create(Attendance attendanceDto) {
        final EntityManager em = helper.getEm();
        // Conversion runs inside the transaction as well, so entity resolution, the overlap check
        // and the insert all see the same state.
        return em.callTransacted(() -> {
            final EmployeeAttendanceEntry convertedAttendanceEntry = convertFromDto(attendanceDto);
            EmployeesService.addAttendanceEntry(convertedAttendanceEntry);
            return helper.getAttendanceMapper().createSecondary(convertedAttendanceEntry);
        });
    }

    @POST
    @Path("update")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Attendance update(Attendance attendanceDto) {

        // The id is checked before any transaction is opened. convertFromDto copies it onto the
        // entry, and the overlap check then uses it to recognise the entry's own stored copy.
        if (attendanceDto.getId() == null) {
            throw new DisplayableApiException("Cannot update existing attendance: id not specified");
        }

        final EntityManager em = helper.getEm();
        return em.callTransacted(() -> {
            final EmployeeAttendanceEntry convertedAttendanceEntry = convertFromDto(attendanceDto);
            // Only the attendance type's id is passed. A missing type is sent as null instead of
            // being dereferenced.
            final EmployeeAttendanceEntry newAttendanceEntry = EmployeesService.updateAttendanceEntry(
                    convertedAttendanceEntry.getId(),
                    convertedAttendanceEntry.getDateFrom(),
                    convertedAttendanceEntry.getDateTo(),
                    convertedAttendanceEntry.getPersonalSessionStart(),
                    convertedAttendanceEntry.getPersonalSessionEnd(),
                    convertedAttendanceEntry.getComment(),
                    convertedAttendanceEntry.getAttendanceType() == null ? null : convertedAttendanceEntry.getAttendanceType().getId(),
                    convertedAttendanceEntry.getDepartment(),
                    convertedAttendanceEntry.getRole(),
                    convertedAttendanceEntry.isConfirmedManually()
            );
            // The mapped result comes from the entry returned by updateAttendanceEntry, not from
            // the converted DTO.
            return helper.getAttendanceMapper().createSecondary(newAttendanceEntry);
        });
    }

    @Transactional
    @NotNull
    private static EmployeeAttendanceEntry convertFromDto(Attendance attendanceDto) {
        // All four dates go through roundDate before any check or comparison, so validation and
        // overlap detection work on rounded values.
        Date dateFrom = EmployeeAttendanceEntry.roundDate(attendanceDto.getDateFrom());
        Date dateTo = EmployeeAttendanceEntry.roundDate(attendanceDto.getDateTo());
        Date personalDateFrom = EmployeeAttendanceEntry.roundDate(attendanceDto.getPersonalDateFrom());
        Date personalDateTo = EmployeeAttendanceEntry.roundDate(attendanceDto.getPersonalDateTo());
        String comment = attendanceDto.getComment();
        Boolean confirmedManually = attendanceDto.isConfirmedManually();

        // Only dateFrom is required. A null dateTo leaves the entry open-ended, and the overlap
        // check below then treats it as ending now.
        if (dateFrom == null) {
            throw new DisplayableApiException("Attendance dateFrom not specified");
        }

        final User employee = EntityResolverHelper.resolveCachedEntity(User.class, attendanceDto.getEmployeeId());
        final AttendanceType attendanceType = EntityResolverHelper.resolveAttendanceType(attendanceDto.getAttendanceTypeId(), attendanceDto.getAttendanceType());

        // When no role is given, the employee's effective or default main role as of dateFrom is
        // used. That lookup may still produce null, which the next check rejects.
        final Role role = attendanceDto.getRoleId() == null ?
                EmployeeHelper.getEffectiveOrDefaultMainRole(employee, dateFrom) :
                EntityResolverHelper.resolveCachedEntity(Role.class, attendanceDto.getRoleId());

        if (role == null) {
            throw new DisplayableApiException("Attendance role not specified and employee have no main role set");
        }

        final DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, attendanceDto.getDepartmentId());
        // The department must be one the employee is assigned to; otherwise conversion fails
        // before any entry is built.
        if (!employee.isAssignedToDepartment(department)) {
            throw new DisplayableApiException(String.format("Employee does not assigned to department %s", department));
        }

        final EmployeeAttendanceEntry attendanceEntry = new EmployeeAttendanceEntry(dateFrom, dateTo, employee, role, department);
        // When the DTO carries an id, it is parsed onto the entry so that the update path and the
        // overlap check refer to that existing entry.
        if (attendanceDto.getId() != null) {
            attendanceEntry.setId(Guid.parseUUID(attendanceDto.getId()));
        }

        attendanceEntry.setAttendanceType(attendanceType);
        EmployeeHelper.restoreSalaryDepartment(attendanceEntry);
        if (personalDateFrom != null) {
            attendanceEntry.setPersonalSessionStart(personalDateFrom);
        }
        if (personalDateTo != null) {
            attendanceEntry.setPersonalSessionEnd(personalDateTo);
        }
        // A missing comment is stored as an empty string, never null.
        attendanceEntry.setComment(comment == null ? "" : comment);
        // An explicit confirmedManually value always wins. Without one, the entry is marked
        // manually confirmed only when neither personal session date was given; otherwise the
        // value set by the constructor is kept.
        if (confirmedManually != null) {
            attendanceEntry.setConfirmedManually(confirmedManually);
        } else if (personalDateFrom == null && personalDateTo == null) {
            attendanceEntry.setConfirmedManually(true);
        }

        // An open-ended entry is checked up to the current time, since no end date exists to
        // compare against.
        final Collection<EmployeeAttendanceEntry> intersection = EmployeesService.getEmployeeAttendanceEntriesByIntersection(
                attendanceEntry.getDateFrom(),
                attendanceEntry.getDateTo() != null ? attendanceEntry.getDateTo() : new Date(),
                employee
        );
        // NB: no error if updating existing item preserving its interval
        if (!intersection.isEmpty() && (intersection.size() != 1 || !Objects.equals(attendanceEntry.getId(), intersection.iterator().next().getId())))
            throw new DisplayableApiException(
                    String.format(
                            "Cannot create attendance entry which intersects other attendance entries: %s",
                            intersection.stream()
                                    .map(EmployeeIntervalEntry::getDateInterval)
                                    .map(interval -> interval.toString(DateUtils.DATETIME_ISO_FORMAT_TZ))
                                    .collect(Collectors.toList())
                    )
            );
        return attendanceEntry;
    }

    @DELETE
    @Path("/byId/{attendanceId}")
    public Attendance delete(
            @PathParam("attendanceId") @NotNull String attendanceItemIdStr
    ) {
        final EntityManager em = helper.getEm();
        // The id string is validated before a transaction is opened.
        UUIDProvider.validateNullable(attendanceItemIdStr);
        return em.callTransacted(() -> {
            final EmployeeAttendanceEntry attendanceEntry = EntityResolverHelper.resolveCachedEntity(EmployeeAttendanceEntry.class, attendanceItemIdStr);
            EmployeesService.deleteAttendanceEntry(attendanceEntry.getId());
            // The returned DTO is mapped from the entry as it was resolved before
            // deleteAttendanceEntry ran.
            return helper.getAttendanceMapper().createSecondary(attendanceEntry);
        });
    }

}
