/*
 * REST endpoints that read and replace the map from waiter employees to waiter teams. Both reads
 * pass the shared helper a supplier of assignment entities plus a revision filter. The PUT runs in
 * one transaction: it fetches or creates the department's assignments entity, merges the request
 * into it, then refills the same DTO from the entity to answer. The merge first collapses the
 * request into one team id per employee, rejecting duplicates. Only then does it apply removals
 * and changes to a copy of the current map, which replaces the entity's map.
 */
package resto.api.v1.employees;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.api.util.ObjectsMapper;
import resto.api.util.PersistedEntityServiceHelper;
import resto.api.util.Readonly;
import resto.api.util.Transacted;
import resto.api.v1.employees.dto.WaiterTeamAssignmentsDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.front.waiterteam.WaiterTeam;
import resto.front.waiterteam.WaiterTeamAssignments;
import resto.front.waiterteam.WaiterTeamDao;
import resto.localization.generated.RestoServerErrors;

@Path("employees/waiterTeams/assignments")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class WaiterTeamAssignmentsApiService {

    private final EntityManager entityManager;
    private final ObjectsMapper<WaiterTeamAssignments, WaiterTeamAssignmentsDto> mapper;
    private final PersistedEntityServiceHelper<WaiterTeamAssignments, WaiterTeamAssignmentsDto> helper;

    public WaiterTeamAssignmentsApiService() {
        this.entityManager = RestoServiceLocator.get(EntityManager.class);
        this.mapper = new WaiterTeamAssignmentsDto.WaiterTeamAssignmentsMapper();
        this.helper = new PersistedEntityServiceHelper<>(
                WaiterTeamAssignments.class, WaiterTeamAssignmentsDto.class, this.mapper, entityManager);
    }

    @GET
    public WaiterTeamAssignmentsDto.Many list(
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        boolean includeDeleted = false;
        // With the default revisionFrom of -1, every assignment entity whose revision is zero or
        // more passes the filter. A client that passes its last seen revision gets something only
        // when that revision has been exceeded.
        return WaiterTeamAssignmentsDto.many(helper.list(
                Transacted.TRUE, Readonly.TRUE, Transacted.FALSE,
                () -> RestoServiceLocator.get(WaiterTeamDao.class).getAssignments(),
                o -> o != null && o.getRevision() > revisionFrom,
                includeDeleted));
    }

    @GET
    @Path("byDepartment/{departmentId}")
    public Response getByDepartment(
            @PathParam("departmentId") String departmentId,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        boolean includeDeleted = false;
        // The first DTO that passes the revision filter is answered with 200 and that body. If the
        // department has no assignments, or their revision is not above revisionFrom, the answer
        // is 204 with no body.
        return helper.list(
                Transacted.TRUE, Readonly.TRUE, Transacted.FALSE,
                () -> {
                    DepartmentEntity department = EntityResolverHelper.resolveCachedEntity(
                            DepartmentEntity.class, departmentId);
                    WaiterTeamAssignments assignments = RestoServiceLocator
                            .get(WaiterTeamDao.class)
                            .getAssignmentsByDepartment(department);
                    // A department without assignments yields an empty list rather than a list
                    // holding null, so the filter and findFirst simply see nothing.
                    return assignments == null ? Lists.newArrayList() : Lists.newArrayList(assignments);
                },
                o -> o != null && o.getRevision() > revisionFrom,
                includeDeleted)
                .stream()
                .findFirst()
                .map(d -> Response.ok(d).build())
                .orElseGet(() -> Response.status(Response.Status.NO_CONTENT).build());
    }

    @PUT
    public Response updateAssignments(WaiterTeamAssignmentsDto dto) {
        // Reading, merging and copying back run in one transacted call, so the answer reflects the
        // state the merge produced within that transaction.
        return entityManager.callTransacted(() -> {
            WaiterTeamDao dao = RestoServiceLocator.get(WaiterTeamDao.class);
            WaiterTeamAssignments entity = dao.getOrCreateAssignmentsInDepartment();
            mergeDtoIntoEntity(dto, entity);
            // Refills the request DTO from the merged entity before returning it, so the reply
            // carries the entity's state rather than the request as sent.
            mapper.copyForward(entity, dto);
            return Response.ok(dto).build();
        });
    }

    // Only employees named in the request are touched; every other employee keeps the team the
    // entity already holds for them.
    private static void mergeDtoIntoEntity(
            @NotNull WaiterTeamAssignmentsDto dto, @NotNull WaiterTeamAssignments entity) {
        // An empty team id marks the employee's assignment for removal
        UUID emptyUuid = Guid.EMPTY.toUUID();
        Map<UUID, UUID> validAssignments = new HashMap<>();
        if (dto.getAssignments() != null) {
            for (WaiterTeamAssignmentsDto.Assignment assignment : dto.getAssignments()) {
                // The remapping function always throws, so a second entry for the same employee
                // rejects the whole request before the entity changes, even when both entries name
                // the same team. Null teams become the empty id because Map.merge refuses null
                // values. Example: entries (E, T) and (E, null) raise the several-teams error.
                validAssignments.merge(assignment.getEmployeeId(),
                        assignment.getTeamId() == null ? emptyUuid : assignment.getTeamId(),
                        (oldTeamId, newTeamId) -> throwOnMultipleTeamsAssignment(
                                assignment.getEmployeeId(), dto.getAssignments()));
            }
        }

        // Works on a copy and hands the new map to setAssignments instead of mutating the entity's
        // own map in place.
        HashMap<User, WaiterTeam> entityAssignments = new HashMap<>(entity.getAssignments());
        validAssignments.forEach((employeeId, teamId) -> {
            User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
            // Removing an employee who has no current team is a no-op on the map.
            if (emptyUuid.equals(teamId)) {
                entityAssignments.remove(employee);
            } else {
                WaiterTeam team = EntityResolverHelper.resolveCachedEntity(WaiterTeam.class, teamId);
                entityAssignments.put(employee, team);
            }
        });
        entity.setAssignments(entityAssignments);
    }

    // Declared to return UUID only so it fits the merge remapping function; it always throws. The
    // message lists every team the request gave that employee, with null for a removal entry.
    private static UUID throwOnMultipleTeamsAssignment(
            @NotNull UUID employeeId, @NotNull Collection<WaiterTeamAssignmentsDto.Assignment> assignments) {
        User employee = EntityResolverHelper.resolveCachedEntity(User.class, employeeId);
        List<WaiterTeam> teams = assignments.stream()
                .filter(a -> a.getEmployeeId().equals(employeeId))
                .map(a -> a.getTeamId() == null
                        ? null
                        : EntityResolverHelper.resolveCachedEntity(WaiterTeam.class, a.getTeamId()))
                .collect(Collectors.toList());
        throw DisplayableException.message(RestoServerErrors.WaiterTeam_employee_assigned_to_several_teams,
                employee.getName(),
                teams.stream()
                        .map(t -> t == null ? null : t.getName())
                        .collect(Collectors.toList()))
                .warning(true)
                .format("Employee is assigned to several waiter teams. Employee: %s, teams: %s", employee, teams);
    }
}
