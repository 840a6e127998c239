/*
 * REST endpoints that create, read, update and delete waiter teams through
 * PersistedEntityServiceHelper, with list results in alphabetical order. Reads filter by revision,
 * department, code or free query parameters. Every write first calls
 * WaiterTeamDao.assertModificationsAllowed, then passes validate to the helper as a callback on
 * the entity. validate requires a non-empty name and rejects a code or name already held by
 * another non-deleted team.
 */
package resto.api.v1.employees;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.api.util.PersistedEntityServiceHelper;
import resto.api.util.Readonly;
import resto.api.util.Transacted;
import resto.api.v1.employees.dto.WaiterTeamDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.waiterteam.WaiterTeam;
import resto.front.waiterteam.WaiterTeamDao;
import resto.localization.generated.RestoServerErrors;

@Path("employees/waiterTeams")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class WaiterTeamsApiService {

    private final PersistedEntityServiceHelper<WaiterTeam, WaiterTeamDto> helper;

    public WaiterTeamsApiService() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        helper = new PersistedEntityServiceHelper<>(WaiterTeam.class, WaiterTeamDto.class,
                new WaiterTeamDto.WaiterTeamMapper(), entityManager);
        helper.setOrdering(WaiterTeamDto.ALPHABETICAL);
    }

    @GET
    public WaiterTeamDto.Many list(
            @QueryParam("includeDeleted") Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // includeDeleted is a boxed Boolean and stays null when the query parameter is absent; it
        // goes to the helper unchanged.
        return WaiterTeamDto.many(
                helper.list(o -> o != null && o.getRevision() > revisionFrom, includeDeleted));
    }

    @GET
    @Path("byDepartment/{departmentId}")
    public WaiterTeamDto.Many listByDepartment(
            @PathParam("departmentId") @NotNull UUID departmentId,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom,
            @QueryParam("includeDeleted") Boolean includeDeleted) {
        return WaiterTeamDto.many(helper
                .list(Transacted.TRUE, Readonly.TRUE, Transacted.FALSE,
                        () -> {
                            DepartmentEntity department =
                                    EntityResolverHelper.resolveCachedEntity(DepartmentEntity.class, departmentId);
                            // The department is resolved inside the supplier, so the lookup
                            // happens within the helper's transacted, read-only call.
                            return RestoServiceLocator.get(WaiterTeamDao.class)
                                    .getAllTeamsByDepartment(department);
                        },
                        t -> t != null && t.getRevision() > revisionFrom,
                        includeDeleted));
    }

    @GET
    @Path("byCode/{code}")
    public WaiterTeamDto.Many listByCode(
            @PathParam("code") String code,
            @QueryParam("includeDeleted") Boolean includeDeleted) {
        Predicate<String> eqCode = Predicates.equalTo(code);
        // The composed predicate reads each team's code and compares it with equals, so matching
        // is exact and case-sensitive.
        return WaiterTeamDto.many(helper.list(
                Predicates.compose(eqCode, WaiterTeam::getCode),
                includeDeleted));
    }

    @GET
    @Path("search")
    public WaiterTeamDto.Many search(@Context UriInfo requestInfo) {
        return WaiterTeamDto.many(helper.search(requestInfo));
    }

    @GET
    @Path("byId/{id}")
    public WaiterTeamDto getById(@PathParam("id") @NotNull UUID id) {
        return helper.getDtoById(id);
    }

    @PUT
    @Path("byCode/{code}")
    public Response putWithCode(
            @PathParam("code") String code,
            @Context UriInfo uriInfo,
            WaiterTeamDto team) {
        WaiterTeamDao.assertModificationsAllowed();
        team.setCode(code);
        // A fresh id is generated on every call, so this never updates an existing team with that
        // code. It always goes through putById with a new id, and a repeat with the same code then
        // faces validate's code-uniqueness check.
        return helper.putById(Guid.next().toUUID(), uriInfo, team, this::validate);
    }

    @POST
    @Path("byId/{id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response updateFields(
            @PathParam("id") UUID id,
            @Context UriInfo uriInfo,
            MultivaluedMap<String, String> params) {
        WaiterTeamDao.assertModificationsAllowed();
        // Partial update from form fields; the same validate runs on the resulting entity.
        return helper.saveOrUpdateEntityByParams(id, uriInfo, params, this::validate);
    }

    @PUT
    @Path("byId/{id}")
    public Response putById(
            @PathParam("id") UUID id,
            @Context UriInfo uriInfo,
            WaiterTeamDto team) {
        WaiterTeamDao.assertModificationsAllowed();
        return helper.putById(id, uriInfo, team, this::validate);
    }

    @DELETE
    @Path("byId/{id}")
    public Response delete(@PathParam("id") UUID id) {
        WaiterTeamDao.assertModificationsAllowed();
        return helper.delete(id);
    }

    private void validate(@NotNull WaiterTeam entity) {
        // Deleted entities skip every check, so deleting a team never fails because of a name or
        // code clash.
        if (entity.isDeleted()) {
            return;
        }

        // Asserts that the call runs inside the executor context before reading all teams.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        if (!StringUtils.hasText(entity.getName())) {
            throw DisplayableException.message(RestoServerErrors.WaiterTeam_name_must_not_be_empty)
                    .format("Waiter team name is not specified");
        }

        // Compares against every non-deleted team, skipping the entity's own id, so re-saving an
        // unchanged team passes.
        for (WaiterTeam other : helper.getEntityManager().getAllNotDeletedCopy(WaiterTeam.class)) {
            if (Objects.equals(other.getId(), entity.getId())) {
                continue;
            }
            // A blank or missing code never counts as a clash, so any number of teams may lack a
            // code. The code check comes first, so when both code and name clash, the code error
            // is reported.
            if (StringUtils.hasText(entity.getCode()) && entity.getCode().equals(other.getCode())) {
                throw DisplayableException.message(RestoServerErrors.WaiterTeam_code_already_used,
                                entity.getCode(), other.getName())
                        .format("Code is already used by: %s, code: '%s'", other, entity.getCode());
            }
            // Names must already be non-empty here and are compared exactly: "Bar" and "bar" may
            // coexist, but two teams named "Bar" may not.
            if (Objects.equals(other.getName(), entity.getName())) {
                throw DisplayableException.message(RestoServerErrors.WaiterTeam_name_already_used,
                                entity.getName(), other.getId())
                        .format("Name is already used by: %s", other);
            }
        }
    }
}
