/*
 * Adjusts permission owners passing through replication so that a set of permissions added by a
 * subclass survives exchange with chain nodes. Direction is chosen only in the chain edition:
 * entities whose replication source is a chain node get the new permissions reset to DEFAULT, and
 * all others get those permissions restored from the copy already stored through the
 * EntityManager. Subclasses only supply the permission set and the change id.
 */
package resto.permissions.compatibility;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Exceptions;

/**
 * Базовый обработчик обратной совместимости новых прав при репликации.
 *
 * В чейн-редакции при выгрузке из чейн-ноды сбрасывает новые права в состояние по умолчанию,
 * а при загрузке восстанавливает их значения из базы, если сущность там уже есть.
 */
@Deprecated
abstract class PermissionsBackCompatibilityProcessor extends AbstractDataProcessor<SimplePermissionOwner> {
    @NotNull
    private final EntityManager em;
    @NotNull
    private final Set<Permission> newPermissions;
    @NotNull
    private final String changeId;

    /**
     * Subclasses pass a fixed set. An empty set is rejected with the exception built by
     * Exceptions.illegalArgument, because with no permissions both loops below would do nothing.
     */
    protected PermissionsBackCompatibilityProcessor(@NotNull EntityManager em,
                                                    @NotNull @NonNls String changeId,
                                                    @NotNull Set<Permission> newPermissions) {
        super(SimplePermissionOwner.class);
        this.em = em;
        this.changeId = changeId;
        if (newPermissions.isEmpty()) {
            throw Exceptions.illegalArgument("Empty permissions set");
        }
        this.newPermissions = newPermissions;
    }

    /**
     * Outside the chain edition the entity passes through untouched. In every case the returned
     * action comes from the superclass, so this method only mutates the entity beforehand.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SimplePermissionOwner entity,
                                                          ReplicationContext replicationContext) {
        if (EditionManager.getInstance().current().isChain()) {
            if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
                processExportingEntity(entity);
            } else {
                processImportingEntity(entity);
            }
        }
        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * Each new permission is overwritten with DEFAULT whatever the incoming value was, so states
     * set on the chain node are not passed on for these permissions.
     */
    protected void processExportingEntity(@NotNull SimplePermissionOwner entity) {
        for (Permission permission : newPermissions) {
            entity.setPermission(permission, PermissionState.DEFAULT);
        }
    }

    /**
     * Looks up the stored copy by the incoming id, and if none exists the incoming values are
     * kept. Only permissions present in the stored map are copied. For example, a stored map
     * {P1=X} with the new set {P1,P2} restores P1 to X and leaves P2 as received.
     */
    protected void processImportingEntity(@NotNull SimplePermissionOwner entity) {
        SimplePermissionOwner savedEntity = em.get(SimplePermissionOwner.class, entity.getId());
        if (savedEntity != null) {
            Map<Permission, PermissionState> savedPermissions = savedEntity.getPermissions();
            for (Permission permission : newPermissions) {
                if (savedPermissions.containsKey(permission)) {
                    entity.setPermission(permission, savedPermissions.get(permission));
                }
            }
        }
    }

    @Override
    @NotNull
    public String getChangeId() {
        return changeId;
    }
}
