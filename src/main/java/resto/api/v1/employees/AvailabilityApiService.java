/*
 * Serves the availability list endpoint. It parses the date bounds, then inside one transaction
 * resolves the department, role and user id strings to entities. It builds an
 * EmployeesPlanningReport from them and turns each employee's timeline of date-to-flag points into
 * Availability records for that employee's id. The only instance state is the EntityManager that
 * opens the transaction.
 */
package resto.api.v1.employees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;

import resto.api.util.media.DateProvider;
import resto.api.v1.employees.dto.Availability;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.employees.planning.EmployeesPlanningReport;
import resto.back.employees.planning.EmployeesPlanningService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.utils.collect.MapsUtil;

/**
 * Возвращает информацию о доступности сотрудников на переданном диапазоне дат.
 */
@Path("employees/availability")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class AvailabilityApiService {

    // Looked up once per instance from the service locator; it is used only to wrap the entity
    // resolution and the report build in callTransacted.
    private final EntityManager em = RestoServiceLocator.get(EntityManager.class);

    /**
     * Генерирует список периодов доступности сотрудников, удовлетворяющих параметрам.
     *
     * @param dateFromStr Начало периода, для которого строится доступность.
     * @param dateToStr Конец периода, для которого строится доступность.
     * @param departmentsStr Подразделения, сотрудники которых должны войти в отчет.
     * @param rolesStr Роли, сотрудники которых должны войти в отчет.
     * @param employeesStr Список сотрудников.
     */
    @GET
    @Path("list")
    public List<Availability> list(
            @NotNull @QueryParam("from") final String dateFromStr,
            @NotNull @QueryParam("to") final String dateToStr,
            @NotNull @QueryParam("department") final List<String> departmentsStr,
            @NotNull @QueryParam("role") final List<String> rolesStr,
            @NotNull @QueryParam("user") final List<String> employeesStr)
    {
        // Both dates are parsed before the transaction is opened, so a malformed date string fails
        // before any entity lookup runs.
        final Date dateFrom = new DateProvider().parse(dateFromStr);
        final Date dateTo = new DateProvider().parse(dateToStr);

        return em.callTransacted(() -> {
            // Resolution runs inside the transaction so that the entity lookups and the report
            // build below share it.
            final List<DepartmentEntity> departments =
                    EntityResolverHelper.resolveCachedEntitiesToNull(DepartmentEntity.class, departmentsStr);
            final List<Role> roles =
                    EntityResolverHelper.resolveCachedEntitiesToNull(Role.class, rolesStr);
            final List<User> employees =
                    EntityResolverHelper.resolveCachedEntitiesToNull(User.class, employeesStr);

            // dateFrom is passed in the first, second and fourth date positions and dateTo only in
            // the third.
            final EmployeesPlanningReport report =
                    EmployeesPlanningService.getEmployeesPlanningReport(dateFrom,
                                                                       dateFrom,
                                                                       dateTo,
                                                                       dateFrom,
                                                                       departments,
                                                                       roles,
                                                                       employees);

            return convertTimeline(report);
        });
    }

    // Returns an empty immutable list when no employee has a timeline; that early return also
    // keeps the iterator().next() call below from failing on an empty map.
    private static List<Availability> convertTimeline(EmployeesPlanningReport report) {
        final Map<User, SortedMap<Date, Boolean>> timeline = report.getEmployeesTimeline();
        if (timeline.isEmpty()) {
            return Collections.emptyList();
        }

        // Capacity is only a sizing hint taken from the first timeline: for example, 3 employees
        // whose first timeline has 10 points reserve 30 slots.
        final List<Availability> availabilityList =
                new ArrayList<>(timeline.size() * timeline.values().iterator().next().size());

        // Each employee's timeline is handed to MapsUtil.processTimeline with a builder bound to
        // that employee's UUID, and the per-employee lists are appended in the map's iteration
        // order.
        report.getEmployeesTimeline().entrySet().stream()
                .map(e -> MapsUtil.processTimeline(e.getValue(), newBuilder(e.getKey().getId().toUUID())))
                .forEach(availabilityList::addAll);

        return availabilityList;
    }

    // The builder yields an Availability for a segment flagged true and null for a segment flagged
    // false.
    private static MapsUtil.TimelineEntryBuilder<Date, Boolean, Availability> newBuilder(@NotNull final UUID employeeId) {
        return (from, to, available) -> {
            return available ? new Availability(employeeId, from, to) : null;
        };
    }
}
