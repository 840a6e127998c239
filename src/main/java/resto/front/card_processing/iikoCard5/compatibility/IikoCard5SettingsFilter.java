/*
 * Replication filter for IikoCard5Settings, scoped by the departments of the related payment type.
 * On ordinary replication, getDepartments and clipDepartments override the base filter so that
 * only the target departments' entries are sent. When importing into the chain, one stored record
 * per payment type is kept. The first record to arrive is replicated whole. Later arrivals merge
 * only the source RMS department's entry into the stored record, and an incoming duplicate is
 * replicated as deleted.
 */
package resto.front.card_processing.iikoCard5.compatibility;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.iikoCard5.IikoCard5DepartmentSettings;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class IikoCard5SettingsFilter extends AbstractDepartmentableFilter<IikoCard5Settings> {
    private static final RestoLogger LOG = RestoLogger.getLogger(IikoCard5SettingsFilter.class);

    public IikoCard5SettingsFilter() {
        super(IikoCard5Settings.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull IikoCard5Settings entity,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            return processImportOnChain(entity, replicationContext);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    public EntityReplicationAction processImportOnChain(@NotNull IikoCard5Settings entity,
            ReplicationContext replicationContext) {
        /*
         * Если источник импорта - РМС, то:
         * - настройки по типу оплаты (если не существуют в БД с таким типом оплаты) создаём;
         * - существующие настройки по типу оплаты (если уже существуют в БД с таким типом оплаты) изменяем,
         *   копируя в единственные настройки по этому типу оплаты в БД только настройки по данному отделению РМС.
         * Тем самым каждый РМС может изменить настройки только для своих отделений.
         */
        DepartmentEntity source = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
        PaymentType type = entity.getRelatedType();
        // Looks up the stored record by payment type id, not by the incoming entity's id.
        IikoCard5Settings dbSettings = getByRelatedType(type);
        // No stored record yet, so the incoming one is replicated whole, including entries for
        // other departments.
        if (dbSettings == null) {
            logSettings(type, source, entity.getDepartmentSpecific().get(source));
            return EntityReplicationAction.REPLICATE;
        }
        // If the map is empty, nothing is merged, but the decision below still runs.
        if (!entity.getDepartmentSpecific().isEmpty()) {
            IikoCard5DepartmentSettings departmentSettings = entity.getDepartmentSpecific().get(source);
            // If the source department has no entry, the stored record is left unchanged and a
            // null entry is logged.
            if (departmentSettings != null) {
                // The put is bracketed by updating() and update(); keep the change between them.
                dbSettings.updating();
                // Replaces only the source department's entry, so the other departments' entries
                // in the stored record stay intact.
                dbSettings.getDepartmentSpecific().put(source, departmentSettings);
                dbSettings.update();
            }
            logSettings(type, source, departmentSettings);
        } else {
            LOG.warn.format("Ignoring empty settings: %s", entity);
        }
        // Example: RMS A sends settings id 1 for a payment type, and it is stored. RMS B then
        // sends id 2 for the same type. B's entry is copied into record 1, and record 2 arrives as
        // deleted. If A resends id 1, its changes are already applied to the stored record, so it
        // is not replicated again.
        return Objects.equal(entity.getId(), dbSettings.getId())
                ? EntityReplicationAction.NOT_REPLICATE // это и есть настройки из БД
                : EntityReplicationAction.REPLICATE_AS_DELETED; // дубликат по тому же типу оплаты
    }

    @Nullable
    private IikoCard5Settings getByRelatedType(@NotNull PaymentType paymentType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Scans every not-deleted settings record on each call.
        Collection<IikoCard5Settings> all = em.getAllNotDeletedCopy(IikoCard5Settings.class);
        Collection<IikoCard5Settings> related = all.stream()
                .filter(set -> Objects.equal(set.getRelatedType().getId(), paymentType.getId()))
                .collect(Collectors.toList());
        switch (related.size()) {
            case 0:
                return null;
            case 1:
                return related.iterator().next();
            // More than one record for one payment type breaks the one-per-type rule this import
            // keeps, so the import fails.
            default:
                throw RestoException.format("Multiple IikoCard5Settings for payment type %s:\n%s",
                        paymentType, Joiner.on("\n").join(related));
        }
    }

    private static void logSettings(@Nullable PaymentType paymentType,
            @Nullable DepartmentEntity department, @Nullable IikoCard5DepartmentSettings departmentSettings) {
        // The guard skips building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("IikoCard5Settings for paymentType/department %s/%s updated: %s",
                    paymentType, department, departmentSettings));
        }
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(IikoCard5Settings entity) {
        // The scope comes from the payment type's departments, not from the keys of the settings
        // map.
        return entity.getRelatedType().getDepartments();
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull IikoCard5Settings entity,
            Collection<Guid> targetDepartmentIds) {
        // Оставляем только настройки целевых отделений.
        Map<DepartmentEntity, IikoCard5DepartmentSettings> departmentSpecific = entity.getDepartmentSpecific();
        // An explicit iterator allows removal during traversal; removing a key from keySet removes
        // its entry from the map.
        for (Iterator<DepartmentEntity> iter = departmentSpecific.keySet().iterator(); iter.hasNext(); ) {
            DepartmentEntity next = iter.next();
            if (!targetDepartmentIds.contains(next.getId())) {
                iter.remove();
            }
        }
        entity.setDepartmentSpecific(departmentSpecific);

        // Always replicates, even if every entry was removed.
        return EntityReplicationAction.REPLICATE;
    }
}
