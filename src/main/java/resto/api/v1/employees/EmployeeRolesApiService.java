/*
 * Exposes CRUD endpoints for employee roles by delegating to a PersistedEntityServiceHelper bound
 * to the Role entity, the EmployeeRole DTO, its mapper and alphabetical ordering. Reads go
 * straight through the helper with filtering predicates. Every write passes a validator that
 * rejects a role whose code is already taken by another role. The validator must run inside the
 * RestoExecutor context and checks either only non-deleted roles or all roles, depending on the
 * caller.
 */
package resto.api.v1.employees;

import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.List;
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

import resto.DisplayableException;
import resto.api.util.PersistedEntityServiceHelper;
import resto.api.v1.employees.dto.EmployeeRole;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.localization.generated.RestoServerErrors;

@Path("employees/roles")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class EmployeeRolesApiService {

    // Holds the entity-DTO mapping, ordering and persistence calls used by every endpoint; it is
    // configured once in the constructor.
    private final PersistedEntityServiceHelper<Role, EmployeeRole> helper;

    public EmployeeRolesApiService() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The same EntityManager is given to the mapper and the helper, and validate later reads
        // roles back through helper.getEntityManager().
        helper = new PersistedEntityServiceHelper<>(Role.class, EmployeeRole.class,
                new EmployeeRole.Mapper(entityManager), entityManager);
        helper.setOrdering(EmployeeRole.ALPHABETICAL);
    }

    @GET
    public List<EmployeeRole> list(
            @QueryParam("includeDeleted") Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // With the default of -1, every role with a non-negative revision passes; revisionFrom=5
        // keeps only revisions 6 and above.
        return helper.list(role -> role != null && role.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("byCode/{code}")
    public List<EmployeeRole> listByCode(
            @PathParam("code") String code,
            @QueryParam("includeDeleted") Boolean includeDeleted) {
        // Role.FUNCTION_CODE extracts each role's code, and the composed predicate keeps roles
        // whose code equals the path value.
        return helper.list(Predicates.compose(Predicates.equalTo(code), Role.FUNCTION_CODE), includeDeleted);
    }

    @GET
    @Path("search")
    public List<EmployeeRole> search(@Context final javax.ws.rs.core.UriInfo requestInfo) {
        return helper.search(requestInfo);
    }

    @GET
    @Path("byId/{id}")
    public EmployeeRole getById(@PathParam("id") @NotNull UUID id) {
        return helper.getDtoById(id);
    }

    @PUT
    @Path("byCode/{code}")
    public Response putWithCode(
            @PathParam("code") String code,
            @QueryParam("includeDeleted") Boolean includeDeleted,
            @Context UriInfo uriInfo,
            EmployeeRole employeeRole) {
        employeeRole.setCode(code);
        // A fresh id from Guid.next is used on every call. includeDeleted is inverted into
        // ignoreDeleted, so includeDeleted=true also checks codes of deleted roles, while false or
        // absent checks only non-deleted ones.
        return helper.putById(Guid.next().toUUID(), uriInfo, employeeRole, role -> this.validate(role, !Boolean.TRUE.equals(includeDeleted)));
    }
    
    @POST
    @Path("byId/{id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response updateFields(@PathParam("id") UUID id,
                               @Context UriInfo uriInfo,
                               MultivaluedMap<String, String> params) {
        // Form-encoded partial update; it uses the default validation, which compares only against
        // non-deleted roles.
        return helper.saveOrUpdateEntityByParams(id, uriInfo, params, this::validate);
    }

    @PUT
    @Path("byId/{id}")
    public Response putById(@PathParam("id") UUID id, @Context final UriInfo uriInfo, EmployeeRole employeeRole) {
        return helper.putById(id, uriInfo, employeeRole, this::validate);
    }

    @DELETE
    @Path("byId/{id}")
    public Response delete(@PathParam("id") UUID id) {
        return helper.delete(id);
    }

    // Default validation used by updateFields and putById; deleted roles are not considered code
    // holders.
    private void validate(@NotNull Role entity) {
        validate(entity, true);
    }

    private void validate(@NotNull Role entity, boolean ignoreDeleted) {
        // A role marked deleted skips the uniqueness check entirely, so deleting a role never
        // fails on a code clash.
        if (entity.isDeleted()) {
            return;
        }

        // Precondition: validation must execute inside the RestoExecutor context, otherwise this
        // assertion stops it before any roles are read.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // getAllNotDeletedCopy limits the comparison to live roles; getAll also includes deleted
        // ones.
        final Collection<Role> existentRoles = ignoreDeleted ? helper.getEntityManager().getAllNotDeletedCopy(Role.class) :
                helper.getEntityManager().getAll(Role.class);
        for (final Role other : existentRoles) {
            // The entity is skipped when compared with itself, so saving a role with its unchanged
            // code does not collide with its own stored copy.
            if (!Objects.equals(other.getId(), entity.getId())) {
                // Objects.equals treats two null codes as equal. For example, an existing role
                // coded "waiter" makes a new role with code "waiter" fail here.
                if (Objects.equals(other.getCode(), entity.getCode())) {
                    // The displayable message names the conflicting code and the other role's
                    // name, and the formatted text adds the other role and its code.
                    throw DisplayableException
                            .message(RestoServerErrors.Role_code_already_used, entity.getCode(), other.getName())
                            .format("Code is already used by: %s, code: '%s'", other, other.getCode());
                }
            }
        }
    }
}
