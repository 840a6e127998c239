/*
 * Exposes REST endpoints for reading, creating, updating and deleting employee schedule items, and
 * for listing schedule types. Every read endpoint turns its path parameters into an employee
 * and/or a department, then passes them to the shared helper's getSchedulesInPeriod with null for
 * any filter it does not take. Create and update share one path that runs inside a transaction on
 * the helper's EntityManager. That path checks the request, resolves the linked entities, writes
 * through EmployeesService and maps the stored item back to a Schedule DTO. Delete resolves the
 * item first so the deleted item can still be returned.
 */
package resto.api.v1.employees;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.UUID;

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
import resto.api.util.TypeConversions;
import resto.api.util.media.UUIDProvider;
import resto.api.v1.employees.dto.Attendance;
import resto.api.v1.employees.dto.EmployeeScheduleType;
import resto.api.v1.employees.dto.Schedule;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.EmployeesService;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.AllAttendanceEntries;
import resto.back.employees.dao.AllScheduleItems;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;

/**
 * Сервис расписаний сотрудников
 */
@Path("employees/schedule")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ScheduleApiService {

    // Shared by every endpoint; it holds the EntityManager, the schedule and attendance DAOs, the
    // transactions DAO and both DTO mappers.
    private final EmployeeDataServiceHelper helper;

    public ScheduleApiService() {
        // The same EntityManager goes to the helper and to both mappers, so lookups and mapping
        // share it.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        helper = new EmployeeDataServiceHelper(
                em,
                RestoServiceLocator.get(AllScheduleItems.class),
                RestoServiceLocator.get(AllAttendanceEntries.class),
                RestoServiceLocator.get(DbTransactionsDao.class),
                new Schedule.Mapper(em),
                new Attendance.Mapper(em));
    }

    /**
     * Вернуть расписания всех сотрудников за период.
     */
    @GET
    public List<Schedule> list(@QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                               @QueryParam("from") String dateFrom,
                               @QueryParam("to") String dateTo,
                               @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Both employee and department are passed as null, so this call applies no employee or
        // department filter of its own. revisionFrom defaults to -1 when the query omits it.
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, null, null, revisionFrom);
    }

    /**
     * Вернуть расписания указанного сотрудника
     */
    @GET
    @Path("/byEmployee/{employeeId}")
    public List<Schedule> listByEmployee(@PathParam("employeeId") @NotNull UUID employeeId,
                                         @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                                         @QueryParam("from") String dateFrom,
                                         @QueryParam("to") String dateTo,
                                         @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // The employee is resolved from its UUID before the period query, and is then the only
        // filter passed.
        User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, employee, null, revisionFrom);
    }

    /**
     * Вернуть расписания указанного отдела
     */
    @GET
    @Path("byDepartment/{departmentId}")
    public List<Schedule> listByDepartment(@PathParam("departmentId") @NotNull String departmentId,
                                           @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                                           @QueryParam("from") String dateFrom,
                                           @QueryParam("to") String dateTo,
                                           @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // This overload takes the department as a string code and resolves it by code, while the
        // "department/{id}" overload below takes a UUID.
        DepartmentEntity department = EntityResolverHelper.resolveDepartmentByCode(departmentId);
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, null, department, revisionFrom);
    }

    /**
     * Вернуть расписания указанного отдела
     */
    @GET
    @Path("department/{departmentId}")
    public List<Schedule> listByDepartment(@PathParam("departmentId") @NotNull UUID departmentId,
                                           @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                                           @QueryParam("from") String dateFrom,
                                           @QueryParam("to") String dateTo,
                                           @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Resolves the department by its UUID through the entity cache, unlike the code-based
        // lookup above.
        DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, null, department, revisionFrom);
    }

    /**
     * Вернуть список расписаний для указанного сотрудника и отдела.
     */
    @GET
    @Path("byDepartment/{departmentId}/byEmployee/{employeeId}")
    public List<Schedule> list(@PathParam("departmentId") @NotNull String departmentId,
                               @PathParam("employeeId") @NotNull UUID employeeId,
                               @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                               @QueryParam("from") String dateFrom,
                               @QueryParam("to") String dateTo,
                               @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Department is looked up by code and employee by UUID, and both filters are applied at
        // once.
        DepartmentEntity department = EntityResolverHelper.resolveDepartmentByCode(departmentId);
        User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, employee, department, revisionFrom);
    }

    /**
     * Вернуть список расписаний для указанного сотрудника и отдела.
     */
    @GET
    @Path("department/{departmentId}/byEmployee/{employeeId}")
    public List<Schedule> list(@PathParam("departmentId") @NotNull UUID departmentId,
                               @PathParam("employeeId") @NotNull UUID employeeId,
                               @QueryParam("withPaymentDetails") @DefaultValue("false") boolean withPaymentDetails,
                               @QueryParam("from") String dateFrom,
                               @QueryParam("to") String dateTo,
                               @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Same as the code-based variant, but both department and employee are resolved by UUID.
        DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
        User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        return helper.getSchedulesInPeriod(withPaymentDetails, dateFrom, dateTo, employee, department, revisionFrom);
    }


    /**
     * Вернуть список доступных типов расписаний.
     */
    @GET
    @Path("types")
    public List<EmployeeScheduleType> listTypes() {
        EmployeeScheduleType.Mapper mapper = new EmployeeScheduleType.Mapper();
        // Non-deleted schedule types are loaded as copies inside a transaction; the mapping below
        // runs on those copies after the transaction returns.
        Iterable<ScheduleType> employeePaymentSchemeEntities = helper.getEm().callTransacted(() -> helper.getEm().getAllNotDeletedCopy(ScheduleType.class));
        // Lists.newArrayList forces the lazy Iterables.transform view, so each type is mapped
        // exactly once and the response is a concrete list.
        return Lists.newArrayList(Iterables.transform(employeePaymentSchemeEntities, TypeConversions.objectMappingDirectFunction(mapper)));
    }

    /**
     * Добавить расписание
     */
    @POST
    @Path("create")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Schedule create(Schedule scheduleDto) {
        return createOrUpdate(scheduleDto, false);
    }

    /**
     * Обновить расписание
     */
    @POST
    @Path("update")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Schedule update(Schedule scheduleDto) {
        return createOrUpdate(scheduleDto, true);
    }

    // Shared by create and update; the update flag picks the EmployeesService call and makes the
    // id mandatory.
    private Schedule createOrUpdate(Schedule scheduleDto, boolean update) {
        return helper.getEm().callTransacted(() -> {
            // Only update needs an id up front. A create may still carry one, in which case that
            // id is used for the new item.
            if (update && scheduleDto.getId() == null) {
                throw new DisplayableApiException("Cannot update schedule: id not specified");
            }

            // Example: a create with no id gets Guid.next(). A create or update with id "X" uses
            // Guid.parseUUID("X").
            Guid id = scheduleDto.getId() == null ? Guid.next() : Guid.parseUUID(scheduleDto.getId());

            // Both dates are rounded before the null checks below. The checks therefore run on the
            // rounded values, and any date that rounding turns into null is rejected as well.
            Date dateFrom = EmployeeAttendanceEntry.roundDate(scheduleDto.getDateFrom());
            Date dateTo = EmployeeAttendanceEntry.roundDate(scheduleDto.getDateTo());
            if (dateFrom == null) {
                throw new DisplayableApiException("Schedule dateFrom not specified");
            }
            if (dateTo == null) {
                throw new DisplayableApiException("Schedule dateTo not specified");
            }

            // Employee and department ids are not null-checked here, unlike the role; they go
            // straight to resolveCachedEntity.
            User employee = EntityResolverHelper.resolveCachedEntity(User.class, scheduleDto.getEmployeeId());

            // The schedule type can be given by id or by code; both are handed to the resolver
            // together.
            ScheduleType scheduleType = EntityResolverHelper.resolveScheduleType(
                    scheduleDto.getScheduleTypeId(),
                    scheduleDto.getScheduleTypeCode());

            // The role id is checked before it is resolved, so a missing role gives this message
            // instead of whatever the lookup would do.
            if (scheduleDto.getRoleId() == null) {
                throw new DisplayableApiException("Schedule role not specified");
            }

            Role role = EntityResolverHelper.resolveCachedEntity(Role.class, scheduleDto.getRoleId());

            DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, scheduleDto.getDepartmentId());

            // Checked before any write, so a schedule is never stored for an employee who is not
            // assigned to the given department.
            if (!employee.isAssignedToDepartment(department)) {
                throw new DisplayableApiException(String.format("Employee does not assigned to department %s", department));
            }


            EmployeeScheduleItem scheduleItem;
            // Both branches pass the same arguments; only the service method differs.
            if (update) {
                scheduleItem = EmployeesService.updateScheduleItem(
                        id,
                        scheduleType,
                        employee,
                        dateFrom,
                        dateTo,
                        role,
                        scheduleDto.getNonPaidMinutes(),
                        department,
                        false);
            } else {
                scheduleItem = EmployeesService.addScheduleItem(
                        id,
                        scheduleType,
                        employee,
                        dateFrom,
                        dateTo,
                        role,
                        scheduleDto.getNonPaidMinutes(),
                        department,
                        false);

            }
            // The result is mapped while the transaction is still open, and that DTO is what the
            // lambda returns to the caller.
            return helper.getScheduleMapper().createSecondary(scheduleItem);

        });
    }


    // Removes one schedule item by id and returns the DTO of the item that was removed.
    @DELETE
    @Path("/byId/{scheduleId}")
    public Schedule delete(@PathParam("scheduleId") @NotNull String scheduleItemIdStr) {
        // The id string is validated before a transaction is opened.
        UUIDProvider.validateNullable(scheduleItemIdStr);
        return helper.getEm().callTransacted(() -> {
            // The entity is resolved before deletion so the returned DTO can still be built from
            // it afterwards.
            EmployeeScheduleItem scheduleItem = EntityResolverHelper.resolveCachedEntity(EmployeeScheduleItem.class, scheduleItemIdStr);
            EmployeesService.deleteScheduleItem(scheduleItem.getId());

            return helper.getScheduleMapper().createSecondary(scheduleItem);
        });
    }

}
