/*
 * Exposes read-only REST endpoints under the replication path that report per-department
 * synchronisation status and what kind of server this is. Status lookups use the EntityManager and
 * SyncroEntityDao obtained from RestoServiceLocator. DTO conversion goes through a
 * PersistedEntityServiceHelper built once per instance with ReplicationStatusMapper. The two
 * status endpoints work only on a chain server and reject any other with BadRequestException,
 * while serverType answers on every server.
 */
package resto.api.v1.replication;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.PersistedEntityServiceHelper;
import resto.api.util.exceptions.EntityNotFoundException;
import resto.api.v1.replication.dto.ReplicationStatusDto;
import resto.api.v1.replication.dto.ServerType;
import resto.chain.corporation.Department;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ServerInstance;

@Path("replication")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ReplicationApiService {
    // Loads a SynchroEntity by id and maps it to a ReplicationStatusDto; both status endpoints use
    // it.
    private final PersistedEntityServiceHelper<SynchroEntity, ReplicationStatusDto> replicationStatusHelper;

    public ReplicationApiService() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        replicationStatusHelper = new PersistedEntityServiceHelper<>(
                SynchroEntity.class,
                ReplicationStatusDto.class,
                new ReplicationStatusDto.ReplicationStatusMapper(),
                em
        );
    }

    @GET
    @Path("statuses")
    public List<ReplicationStatusDto> getStatuses() {
        if (ServerInstance.isChain()) {
            List<ReplicationStatusDto> result = Lists.newArrayList();
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            // Only not-deleted synchronisers are listed, and those that have never sent or
            // received anything produce no entry, so the result can be shorter than the entity
            // list or empty.
            List<SynchroEntity> synchroEntities = em.getAllNotDeletedCopy(SynchroEntity.class);
            for (SynchroEntity synchroEntity : synchroEntities) {
                ReplicationStatusDto dto = getReplicationStatusDto(synchroEntity);
                if (dto != null) {
                    dto = replicationStatusHelper.getDtoById(synchroEntity.getId().toUUID());
                    result.add(dto);
                }
            }
            return result;
        } else {
            throw new BadRequestException("API method supported only for Chain");
        }
    }

    @GET
    @Path("byDepartmentId/{departmentId}/status")
    public ReplicationStatusDto getReplicationStatusForDepartment(@PathParam("departmentId") UUID departmentId) {
        if (ServerInstance.isChain()) {

            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The path UUID is converted to the internal Guid for the lookup; an unknown
            // department yields EntityNotFoundException rather than an empty status.
            Department department = em.get(Department.class, Guid.fromUUID(departmentId));
            if (department == null)
                throw new EntityNotFoundException(String.format("Can not find department: %s", departmentId));

            SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);
            SynchroEntity synchroEntity = dao.getFor(department);
            ReplicationStatusDto dto = synchroEntity == null ? null : getReplicationStatusDto(synchroEntity);
            // When the department has no synchroniser, or its synchroniser has neither a last send
            // nor a last receive date, a blank status holding only the department id and name is
            // returned instead of null.
            return dto == null ? new ReplicationStatusDto(departmentId, department.getName()) : dto;
        } else {
            throw new BadRequestException("API method supported only for Chain");
        }
    }

    @GET
    @Path("serverType")
    public ServerType getServerType() {
        // Chain is checked first, so a chain server is never reported as a replicating RMS; an RMS
        // that is not replicating counts as standalone.
        if (ServerInstance.isChain()) {
            return ServerType.CHAIN;
        } else if (ServerInstance.getCurrent().isReplicatingRMS()) {
            return ServerType.REPLICATED_RMS;
        } else {
            return ServerType.STANDALONE_RMS;
        }
    }

    /**
     * Возвращает, если есть, информацию о статусе репликации для подразделения, к которому относится синхронизатор.
     */
    @Nullable
    private ReplicationStatusDto getReplicationStatusDto(@NotNull SynchroEntity synchroEntity) {
        // A synchroniser with at least one of the two dates set counts as having a status.
        return (synchroEntity.getLastReceiveDate() == null && synchroEntity.getLastSendDate() == null)
                ? null
                : replicationStatusHelper.getDtoById(synchroEntity.getId().toUUID());
    }
}
