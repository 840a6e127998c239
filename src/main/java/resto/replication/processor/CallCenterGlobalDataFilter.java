/*
 * Shapes replication between the chain and call-center RMS nodes. On the way to a call center,
 * entities bound to other departments are sent as deleted, unless their exact class is in the
 * configured class set. In pull replication, getCriterion restricts classes outside that set.
 * isDeletionAllowed lets a call center delete department-bound entities only when it is their only
 * department. Department membership for these checks comes from getEntityDepartments. Every
 * processed delivery terminal also updates the replication state's slave-department revision for
 * its department.
 */
package resto.replication.processor;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.RestrictionUtils;
import resto.db.metadata.ClassConverterClassRegistry;
import resto.db.metadata.ClassesRegistry;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;

/**
 * Фильтр для колл-центра
 *      - разрешает колл-центру удалять сущности следующих типов, только если они принадлежат только ему:
 *          1. <code>resto.chain.corporation.DepartmentableEntity</code>
 *          2. <code>resto.chain.corporation.MultiDepartmentable</code>
 *          3. <code>resto.back.employees.EmployeeIntervalEntry</code>
 *
 */
public class CallCenterGlobalDataFilter extends AbstractDataProcessor<CachedEntity> {

    /**
     * Holds the configured entity classes plus all their registered subclasses. Entities whose
     * runtime class is in this set reach a call center whatever their department. The set is empty
     * when the registry is a ClassConverterClassRegistry.
     */
    private final Set<Class<? extends CachedEntity>> classes;

    protected CallCenterGlobalDataFilter(ClassesRegistry classesRegistry, Set<String> classNames) throws ClassNotFoundException {
        super(CachedEntity.class);
        // With a ClassConverterClassRegistry the names are never resolved, so no class is exempt.
        if (classesRegistry instanceof ClassConverterClassRegistry) {
            this.classes = Collections.emptySet();
        } else {
            final ImmutableSet.Builder<Class<? extends CachedEntity>> builder = ImmutableSet.builder();
            for (String className : classNames) {
                // This cast is unchecked; the real type check is the isAssignableFrom test below.
                // Class.forName throws ClassNotFoundException for an unknown name, which aborts
                // construction.
                Class<? extends CachedEntity> cls = (Class<? extends CachedEntity>) Class.forName(className);
                if (CachedEntity.class.isAssignableFrom(cls)) {
                    // Each name expands to every subclass the registry knows. The set is later
                    // matched against an entity's exact class with contains, not with
                    // isAssignableFrom.
                    for (Class<? extends CachedEntity> subClass : classesRegistry.getSubClasses(cls)) {
                        builder.add(subClass);
                    }
                }
                else {
                    // A name that is not a CachedEntity fails the whole constructor rather than
                    // being skipped.
                    throw new ClassCastException(String.format("CachedEntity subclass expected but %s found.", className));
                }
            }
            classes = builder.build();
        }
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Runs for every entity, before and regardless of the direction checks below.
        processDeliveryTerminal(entity, replicationContext);
        // entities of other departments are sent to the call center as deleted
        if (isExportingOnChain(replicationContext) && !replicationContext.isPushReplication()
            || isImportingOnRms(replicationContext) && replicationContext.isPushReplication()) {
            // Reached when the chain exports for a pull, or when the RMS imports a push. The
            // target node read here is the receiver in both cases.
            final ServerNode target = replicationContext.getSourceTargetPair().getTarget();
            if (!target.isChainNode() && target.getRmsDepartment().isCallCenter() && !classes.contains(entity.getClass())) {
                DepartmentEntity targetRmsDepartment = target.getRmsDepartment();
                Guid targetId = targetRmsDepartment.getId();
                Collection<DepartmentEntity> entityDepartments = getEntityDepartments(entity);
                // Entities whose departments are unknown (null) pass through unchanged. Only
                // entities with known departments, none of them the target, are hidden.
                if (entityDepartments != null && !entityDepartments.contains(targetRmsDepartment)) {
                    // This repeats the check by id, so a department object that is not equal to
                    // the target but has the same id still counts as a match.
                    if (!Collections2.transform(entityDepartments, Entity.FUNCTION_ID).contains(targetId)) {
                        // The entity is not omitted; the target receives it in deleted form.
                        return EntityReplicationAction.REPLICATE_AS_DELETED;
                    }
                }
            }
        }
        // Entities of allowed classes or matching departments, and all other directions, follow
        // the base rule.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isDeletionAllowed(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Only RMS sources are restricted here; a chain source always gets the base rule.
        if (!replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            DepartmentEntity source = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            if (source.isCallCenter() && (entity instanceof DepartmentableEntity ||
                    entity instanceof MultiDepartmentable ||
                    entity instanceof EmployeeIntervalEntry)) {
                Collection<DepartmentEntity> entityDepartments = getEntityDepartments(entity);
                // Example: an entity bound only to the calling call center may be deleted. One
                // bound to the call center plus another department, or to no department, may not.
                return entityDepartments != null && entityDepartments.size() == 1 && entityDepartments.contains(source);
            }
        }
        return super.isDeletionAllowed(entity, replicationContext);
    }

    @Nullable
    private static Collection<DepartmentEntity> getEntityDepartments(@NotNull CachedEntity entity) {
        // Returns null when departments are unknown, either for an unsupported type or for a
        // departmentable entity without a department. For EmployeeIntervalEntry it always returns
        // a singleton, even if getDepartment gives null, because Collections.singleton accepts
        // null.
        if (entity instanceof DepartmentableEntity) {
            DepartmentEntity department = ((DepartmentableEntity) entity).getDepartment();
            return department == null ? null : Collections.<DepartmentEntity>singleton(department);
        } else if (entity instanceof MultiDepartmentable) {
            return ((MultiDepartmentable) entity).getDepartments();
        } else if (entity instanceof EmployeeIntervalEntry) {
            DepartmentEntity department = ((EmployeeIntervalEntry) entity).getDepartment();
            return Collections.singleton(department);
        }
        return null;
    }

    @Override
    public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext) {
        // Push replication is never restricted here.
        if (replicationContext.isPushReplication()) {
            return super.getCriterion(replicatedClass, replicationContext);
        }
        // restricting classes to replicate to the call center
        final ServerNode target = replicationContext.getSourceTargetPair().getTarget();
        if (!target.isChainNode() && target.getRmsDepartment().isCallCenter()) {
            // The restriction applies only to classes outside the configured set, and only when
            // the context is a CallCenterReplicationResultInternal. Such a class gets
            // RestrictionUtils.FALSE_CRITERION instead of the base criterion.
            if (!classes.contains(replicatedClass)) {
                if (replicationContext instanceof ReplicationResult.CallCenterReplicationResultInternal) {
                    return RestrictionUtils.FALSE_CRITERION;
                }
            }
        }
        return super.getCriterion(replicatedClass, replicationContext);
    }

    /**
     * Handles only DeliveryTerminal entities. It keeps the replication state's revision entry for
     * the source node's department and the terminal's department in step with whether the
     * department still has a live terminal. The method is public and static, so it can be called
     * without a processor instance.
     */
    public static void processDeliveryTerminal(@NotNull final CachedEntity entity, ReplicationContext replicationContext) {
        if (!DeliveryTerminal.class.isAssignableFrom(entity.getClass()))
            return;
        final DeliveryTerminal deliveryTerminal = (DeliveryTerminal) entity;
        final Guid departmentId = deliveryTerminal.getDepartmentEntityId();
        if (departmentId == null)
            return;
        // The source node's RMS department id serves as the call-center department id, so the
        // source must have an RMS department.
        final Guid callCenterDepartmentId = replicationContext.getSourceTargetPair().getSource().getRmsDepartment().getId();

        final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        final ReplicationState replicationState = replicationDao.getOrCreateState();

        final DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<DeliveryTerminal> allDepartmentTerminals = Lists.newArrayList();
        // Terminals are loaded before the transaction starts. The list may include this terminal
        // itself, which the loop skips by id.
        allDepartmentTerminals.addAll(deliveryTerminalDao.getNotDeletedDeliveryTerminals(departmentId));
        em.runTransacted(() -> {
            // Becomes true as soon as any other non-deleted terminal exists for the department.
            boolean existsDeliveryTerminalForDepartment = false;
            for (DeliveryTerminal otherTerminal : allDepartmentTerminals) {
                if (deliveryTerminal.getId().equals(otherTerminal.getId())){
                    continue;
                }
                existsDeliveryTerminalForDepartment = true;
                break;
            }
            // A deleted terminal that was the department's last one disables the existing revision
            // entry, if there is one. Example: if terminal T of department D is deleted while
            // terminal U of D is still live, nothing changes.
            if (deliveryTerminal.isDeleted() && !existsDeliveryTerminalForDepartment) {
                ReplicationState.RevisionEntry revisionForSlaveDepartment =
                        replicationState.getLastRevisionForSlaveDepartment(callCenterDepartmentId, departmentId);
                if (revisionForSlaveDepartment != null) {
                    revisionForSlaveDepartment.setDisabled(true);
                }
            } else if (!deliveryTerminal.isDeleted()) {
                ReplicationState.RevisionEntry revisionForSlaveDepartment =
                        replicationState.getLastRevisionForSlaveDepartment(callCenterDepartmentId, departmentId);
                // A terminal in the call center's own department creates or re-enables nothing.
                // Otherwise a missing entry is created with revision -1 and enabled, and an
                // existing one is re-enabled.
                if (!callCenterDepartmentId.equals(departmentId)) {
                    if (revisionForSlaveDepartment == null) {
                        replicationState.setLastRevisionForSlaveDepartment(callCenterDepartmentId, departmentId,
                                new ReplicationState.RevisionEntry(-1, false));
                    } else {
                        revisionForSlaveDepartment.setDisabled(false);
                    }
                }
            }
        });
    }

}
