/*
 * Provides the employee REST resource, restricted to the employees module and personnel-access
 * permission. A PersistedEntityServiceHelper maps User entities to Employee DTOs and always
 * filters with the is-employee predicate. Listing endpoints pass it predicates or a custom user
 * supplier. Writes run the UserValidator check first. Form-encoded updates are preprocessed before
 * the helper sees them: role codes are resolved into role ids, department-code fields yield state
 * overrides, and one field is marked for XML parsing.
 */
package resto.api.v1.employees;

import com.google.common.base.Predicates;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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

import resto.api.DisplayableApiException;
import resto.api.RestoModuleId;
import resto.api.RestoPermissions;
import resto.api.util.PersistedEntityServiceHelper;
import resto.api.util.Readonly;
import resto.api.util.Transacted;
import resto.api.v1.employees.dto.Employee;
import resto.back.employees.UserValidator;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.front.UserValidationType;
import resto.licensing.ModuleId;
import resto.permissions.Permission;

/**
 * Представляет REST API для работы с сущностью "Сотрудник".
 */
@Path("employees")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@RestoModuleId(ModuleId.API_EMPLOYEES)
@RestoPermissions(Permission.CAN_ACCESS_PERSONNEL)
public class EmployeesApiService {

    // Shared by all endpoints; its primary predicate and ordering are set once in the constructor.
    private final PersistedEntityServiceHelper<User, Employee> helper;

    public EmployeesApiService() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        helper = new PersistedEntityServiceHelper<>(User.class, Employee.class, new Employee.UserMapper(entityManager),
                entityManager);
        // Users failing PREDICATE_USER_IS_EMPLOYEE are excluded as the helper's primary filter.
        helper.setPrimaryPredicate(User.PREDICATE_USER_IS_EMPLOYEE);
        helper.setOrdering(Employee.ALPHABETICAL);
    }

    @GET
    public List<Employee> list(
            @QueryParam("includeDeleted") Boolean includeDeleted,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom)
    {
        // The default revisionFrom of -1 admits every user with a non-negative revision; a client
        // polling with its last seen revision gets only newer ones.
        return helper.list(user -> user != null && user.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("byDepartment/{departmentId}")
    public List<Employee> listByDepartment(
            @PathParam("departmentId") String departmentId,
            @QueryParam("includeDeleted") Boolean includeDeleted) {
        // The supplier runs under the given transacted and read-only flags. It returns the users
        // found for a null department id followed by those of the requested department. The fixed
        // revision > -1 filter keeps any non-negative revision.
        return helper.list(Transacted.TRUE, Readonly.TRUE, Transacted.FALSE,
                           () -> {
                               final UsersDao dao = RestoServiceLocator.get(UsersDao.class);
                               final List<User> users = new ArrayList<>(dao.getUsersByDepartmentId(null));
                               users.addAll(dao.getUsersByDepartmentId(departmentId));
                               return users;
                           },
                user -> user != null && user.getRevision() > -1,
                includeDeleted);
    }

    @GET
    @Path("byCode/{code}")
    public List<Employee> listByCode(
            @PathParam("code") String code,
            @QueryParam("includeDeleted") Boolean includeDeleted) {
        // Keeps employees whose code, read through User.FUNCTION_CODE, equals the path value.
        return helper.list(Predicates.compose(Predicates.equalTo(code), User.FUNCTION_CODE), includeDeleted);
    }

    @GET
    @Path("search")
    public List<Employee> search(@Context final javax.ws.rs.core.UriInfo requestInfo) {
        return helper.search(requestInfo);
    }

    /**
     * Ищет и возвращает всех сотрудников, у которых будет такой логин.
     */
    @GET
    @Path("byLogin/{login}")
    public List<Employee> byLogin(@PathParam("login") @NotNull final String loginName) {
        // Runs in a read-only transaction and bypasses helper.list. Results come in the order the
        // DAO returns them and are mapped with createSecondary, still limited to employees.
        final List<Employee> users = helper.getEntityManager().callTransactedReadonly(() -> {
            final Collection<User> users1 = RestoServiceLocator.get(UsersDao.class).getUsersByLogin(loginName, User.PREDICATE_USER_IS_EMPLOYEE);
            return users1.stream().map(user -> helper.getMapper().createSecondary(user)).collect(Collectors.toList());
        });
        return users;
    }

    @GET
    @Path("byId/{id}")
    public Employee getById(@PathParam("id") @NotNull UUID id) {
        return helper.getDtoById(id);
    }

    @PUT
    @Path("byCode/{code}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putWithCode(@PathParam("code") String code, @Context UriInfo uriInfo, Employee employee) {
        employee.setCode(code);
        // Each call generates a new id via Guid.next and stores the employee under it after
        // validation.
        return helper.putById(Guid.next().toUUID(), uriInfo, employee, this::validate);
    }

    @POST
    @Path("byId/{id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response updateFields(@PathParam("id") UUID id,
                               @Context UriInfo uriInfo,
                               MultivaluedMap<String, String> params) {
        // Must run before the helper reads params, so that role codes are already turned into
        // mainRoleId and rolesIds values.
        addRolesIds(params);
        return helper.saveOrUpdateEntityByParams(id, uriInfo, params,
                this::validate, this::parseFieldValueAsXml, getFieldValuesOverride(params));
    }

    // Maps each code list present in the request to a null value for its companion "State" field;
    // a request with departmentCodes yields {"departmentCodesState": null}.
    private Map<String, String> getFieldValuesOverride(MultivaluedMap<String, String> params) {
        Map<String, String> result = new HashMap<>();
        if (params.containsKey("responsibilityDepartmentCodes")) {
            result.put("responsibilityDepartmentCodesState", null);
        }
        if (params.containsKey("departmentCodes")) {
            result.put("departmentCodesState", null);
        }
        return result;
    }

    // Only Employee.publicExternalData is flagged for XML parsing; every other field returns
    // false.
    private boolean parseFieldValueAsXml(Field field) {
        return field.getDeclaringClass().equals(Employee.class)
                && field.getName().equals("publicExternalData");
    }

    // Explicit ids win: a code is resolved only when the matching id parameter is absent. Only the
    // first mainRoleCode value is used. For example, roleCodes=a,b with roles a→id1 and b→id2 adds
    // rolesIds=id1,id2. Codes matching no non-deleted role add nothing.
    private static void addRolesIds(MultivaluedMap<String, String> params) {
        String mainRoleCode = null;
        if (!params.containsKey("mainRoleId") && params.containsKey("mainRoleCode")) {
            mainRoleCode = params.get("mainRoleCode").get(0);
        }
        Set<String> roleCodes = null;
        if (!params.containsKey("rolesIds") && params.containsKey("roleCodes")) {
            roleCodes = new HashSet<>(params.get("roleCodes"));
        }
        if (mainRoleCode != null || roleCodes != null) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            for (Role role : entityManager.getAllNotDeletedCopy(Role.class)) {
                // When only roleCodes was sent, mainRoleCode is null and this comparison never
                // matches.
                if (role.getCode().equals(mainRoleCode)) {
                    // putSingle replaces any existing mainRoleId value, whereas rolesIds below
                    // accumulates one entry per matched role.
                    params.putSingle("mainRoleId", role.getId().toString());
                }
                if (roleCodes != null && roleCodes.contains(role.getCode())) {
                    params.add("rolesIds", role.getId().toString());
                }
            }
        }
    }

    @PUT
    @Path("byId/{id}")
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response putById(@PathParam("id") UUID id, @Context final UriInfo uriInfo, Employee employee) {
        // Stores the body under the caller's id after the same UserValidator check used by the
        // other writes.
        return helper.putById(id, uriInfo, employee, this::validate);
    }

    @DELETE
    @Path("byId/{id}")
    public Response delete(@PathParam("id") UUID id) {
        return helper.delete(id);
    }

    // Any validation type other than SUCCESS aborts the write with a DisplayableApiException
    // carrying the validator's message.
    private void validate(@NotNull final User entity) {
        UserValidationInfo validationInfo = UserValidator.verifyUser(entity);

        if (validationInfo.getType() != UserValidationType.SUCCESS) {
            throw new DisplayableApiException(validationInfo.getMessage());
        }
    }
}
