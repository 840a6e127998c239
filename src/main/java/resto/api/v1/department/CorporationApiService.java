/*
 * Exposes read-only REST endpoints under "corporation" that list, search and look up departments,
 * stores, terminals and groups as XML or JSON. The constructor builds one
 * PersistedEntityServiceHelper per entity kind. Each helper gets the same EntityManager, a one-way
 * mapper to the DTO and a sort order. Every endpoint then delegates to its helper, so listing,
 * revision filtering and search behave the same for all four kinds.
 */
package resto.api.v1.department;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.jetbrains.annotations.NotNull;

import resto.api.util.PersistedEntityServiceHelper;
import resto.api.v1.department.dto.CorporateItemDto;
import resto.api.v1.department.dto.GroupDto;
import resto.api.v1.department.dto.TerminalDto;
import resto.api.v1.dto.DtoComparators;
import resto.back.store.Store;
import resto.chain.corporation.CorporatedEntity;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.devices.Terminal;

@Path("corporation")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class CorporationApiService {

    // Helpers are built once per service instance and never reassigned, so every request served by
    // this instance uses the same mapper and ordering.
    private PersistedEntityServiceHelper<CorporatedEntity, CorporateItemDto> departmentHelper;

    private PersistedEntityServiceHelper<Store, CorporateItemDto> storeHelper;

    private PersistedEntityServiceHelper<Terminal, TerminalDto> terminalHelper;

    private PersistedEntityServiceHelper<Group, GroupDto> groupHelper;

    public CorporationApiService() {
        // A single EntityManager from the service locator is shared by all helpers and their
        // mappers, so mapping reads from the same source that the helper lists from.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        departmentHelper = new PersistedEntityServiceHelper<>(CorporatedEntity.class, CorporateItemDto.class, new CorporateItemDto.DepartmentMapper(entityManager), entityManager);
        // Departments and stores sort by name and then code, so items with the same name come out
        // in code order. Terminals and groups sort by name alone.
        departmentHelper.setOrdering(DtoComparators.BY_NAME_CODE);

        storeHelper = new PersistedEntityServiceHelper<>(Store.class, CorporateItemDto.class, new CorporateItemDto.StoreMapper(entityManager), entityManager);
        storeHelper.setOrdering(DtoComparators.BY_NAME_CODE);

        terminalHelper = new PersistedEntityServiceHelper<>(Terminal.class, TerminalDto.class, new TerminalDto.TerminalMapper(entityManager), entityManager);
        terminalHelper.setOrdering(DtoComparators.BY_NAME);

        groupHelper = new PersistedEntityServiceHelper<>(Group.class, GroupDto.class, new GroupDto.GroupDtoMapper(entityManager), entityManager);
        groupHelper.setOrdering(DtoComparators.BY_NAME);
    }

    @GET
    @Path("departments")
    public List<CorporateItemDto> departmentList(@QueryParam("includeDeleted") Boolean includeDeleted,
                                                 @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // The predicate keeps only entities newer than revisionFrom. The default of -1 admits any
        // entity with revision 0 or higher; revisionFrom=120 returns only items at revision 121 or
        // later. includeDeleted is a boxed Boolean and stays null when the query omits it, and the
        // helper decides what null means.
        return departmentHelper.list((corporatedEntity) -> corporatedEntity != null && corporatedEntity.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("departments/search")
    public List<CorporateItemDto> searchDepartment(@Context UriInfo requestInfo) {
        // The whole request URI is passed on, so the helper reads its own search criteria from the
        // query string.
        return departmentHelper.search(requestInfo);
    }


    @GET
    @Path("stores")
    public List<CorporateItemDto> storeList(@QueryParam("includeDeleted") Boolean includeDeleted,
                                            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Uses the same revision rule as departmentList. The null check keeps the lambda from
        // throwing if the helper hands it a null entry.
        return storeHelper.list((store) -> store != null && store.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("stores/search")
    public List<CorporateItemDto> searchStore(@Context UriInfo requestInfo) {
        return storeHelper.search(requestInfo);
    }

    @GET
    @Path("terminals")
    public List<TerminalDto> terminalList(@QueryParam("includeDeleted") Boolean includeDeleted,
                                          @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Terminals follow the same revision and includeDeleted rules, and the result is ordered
        // by name only.
        return terminalHelper.list((terminal) -> terminal != null && terminal.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("terminals/search")
    public List<TerminalDto> searchTerminal(@Context UriInfo requestInfo) {
        return terminalHelper.search(requestInfo);
    }

    @GET
    @Path("groups")
    public List<GroupDto> groupList(@QueryParam("includeDeleted") Boolean includeDeleted,
                                    @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // Groups follow the same revision rule. Each returned GroupDto also carries its points of
        // sale and restaurant sections, built by GroupDtoMapper.
        return groupHelper.list((group) -> group != null && group.getRevision() > revisionFrom, includeDeleted);
    }

    @GET
    @Path("groups/search")
    public List<GroupDto> searchGroup(@Context UriInfo requestInfo) {
        return groupHelper.search(requestInfo);
    }

    @GET
    @Path("groupById/{id}")
    public GroupDto getGroupById(@PathParam("id") @NotNull UUID id) {
        // JAX-RS builds the UUID from the path segment through UUID.fromString, so a malformed id
        // never reaches getDtoById.
        return groupHelper.getDtoById(id);
    }
}
