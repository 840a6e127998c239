/*
 * Replication filter for the singleton iikoCard51 settings, which hold global connection fields,
 * campaign maps and a per-department settings map. On chain import, the sending department's entry
 * is merged into the local singleton, keeping only field groups with newer timestamps. Global
 * fields and campaign maps are then overwritten from the incoming copy, and the incoming object
 * itself is not replicated, or is replicated as deleted when its id differs from the local one.
 * On RMS import, the reverse happens: field groups where the local copy is newer are copied into
 * the incoming object before the base filter stores it.
 * getLocalSettings enforces that at most one non-deleted settings object exists, and
 * clipDepartments trims the department map to the target departments.
 */
package resto.front.card_processing.iikoCard51.compatibility;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51MarketingCampaign;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class IikoCard51SettingsFilter extends AbstractDepartmentableFilter<IikoCard51Settings> {
	private static final RestoLogger LOG = RestoLogger.getLogger(IikoCard51SettingsFilter.class);

	public IikoCard51SettingsFilter() {
		super(IikoCard51Settings.class);
	}

	@Override
	public EntityReplicationAction processReplicatable(@NotNull IikoCard51Settings entity, final ReplicationContext replicationContext) {
		// Order matters: the department entry is merged first, then processMerge overwrites the
		// shared fields. Each call opens its own updating()/update() pair on the local singleton.
		if (isImportingOnChain(replicationContext)) {
			EntityReplicationAction action = processImportOnChain(entity, replicationContext);
			processMerge(entity);
			return action;
		}

		if (isImportingOnRms(replicationContext)) {
			processImportOnRms(entity, replicationContext);
		}
		return super.processReplicatable(entity, replicationContext);
	}

	/**
	 * The key is the target's department, the one receiving the settings. If no local settings
	 * exist, or either side lacks an entry for that department, the incoming object is left as
	 * received.
	 */
	private static void processImportOnRms (IikoCard51Settings incoming, ReplicationContext replicationContext) {
		// settings singleton, just copy fields
		DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();
		IikoCard51Settings existing = getLocalSettings();

		if (existing == null) {
			return;
		}

		IikoCard51DepartmentSettings existingDepSettings = existing.getDepartmentSpecific().get(rmsDepartment);
		IikoCard51DepartmentSettings incomingDepSettings = incoming.getDepartmentSpecific().get(rmsDepartment);

		if (incomingDepSettings==null || existingDepSettings==null) {
			return;
		}

		// Example: if the local entry has a newer timestamp for one field group and an older one
		// for another, only the first group is copied into the incoming entry; the returned set
		// names the groups actually copied.
		Set<IikoCard51DepartmentSettings.FieldGroup> whichFieldsCopied =
                incomingDepSettings.copyFrom(
                        existingDepSettings,
                        existingDepSettings.whichFieldGroupsAreNewerThanIn(incomingDepSettings)
                );
		if (!whichFieldsCopied.isEmpty()) {
			// Reached only when at least one local group won, so the incoming object no longer
			// matches what the source sent.
			incoming.setChangeLastModifyNode(false);
		}
	}

	// returns either NOT_REPLICATE, or REPLICATE_AS_DELETED if the incoming settings have another id
	private EntityReplicationAction processImportOnChain (@NotNull IikoCard51Settings incoming, ReplicationContext replicationContext) {
        // Unlike the RMS path, the key is the source's department, the one that sent these
        // settings.
        DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
		IikoCard51Settings existing = getLocalSettings();		// only one max

		if (existing == null) {
			// On the chain the singleton must already exist; a missing one aborts the import
			// instead of creating it.
			throw RestoException.format("IikoCard51Settings singleton does not exist on Chain.");
		}

		// An empty department map is only logged; the id comparison at the end still runs.
		if (incoming.getDepartmentSpecific().isEmpty()) {
			LOG.warn.format("Ignoring empty settings: %s", incoming);
		} else {
			// there should be settings of certain department only
			IikoCard51DepartmentSettings incomingDepSettings = incoming.getDepartmentSpecific().get(rmsDepartment);

			if (incomingDepSettings != null) {
				IikoCard51DepartmentSettings existingDepSettings = existing.getDepartmentSpecific().get(rmsDepartment);

				// No entry yet for this department, so the incoming entry object is inserted as-is
				// inside an updating()/update() bracket.
				if (existingDepSettings == null) {
					existing.updating();
					existing.getDepartmentSpecific().put(rmsDepartment, incomingDepSettings);
					existing.update();
				} else {
					Set<IikoCard51DepartmentSettings.FieldGroup> newerFieldGroupsInIncoming =
							incomingDepSettings.whichFieldGroupsAreNewerThanIn(existingDepSettings);

					// Only the field groups whose incoming timestamps are newer are copied; all
					// others keep their local values.
					if (!newerFieldGroupsInIncoming.isEmpty()) {
						existing.updating();
						existingDepSettings.copyFrom(incomingDepSettings, newerFieldGroupsInIncoming);
						existing.update();
					} else if (existingDepSettings.equals(incomingDepSettings)) {
						LOG.warn.format("Ignoring same settings: %s", incomingDepSettings);
					} else {
						LOG.warn.format("Ignoring settings with older or same timestamps: %s. Existing: %s", incomingDepSettings, existingDepSettings);
					}
				}
			}

			// Runs even when the incoming map had no entry for this department, in which case null
			// is logged.
			logSettings(rmsDepartment, incomingDepSettings);
		}

		//если мы получили Settings с id отличным от того, что имеется в базе, то мы должны при последующем мерже удалить загруженный Settings
		return Objects.equals(incoming.getId(), existing.getId()) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE_AS_DELETED;
	}

	/**
	 * Overwrites the chain singleton's global fields from the incoming settings and merges both
	 * campaign maps. Incoming entries replace local ones, while local-only entries survive.
	 */
	private static void processMerge(@NotNull IikoCard51Settings entity) {
		final IikoCard51Settings localEntity = getLocalSettings();

		if (localEntity == null) {
			throw RestoException.format("IikoCard51Settings singleton does not exist on Chain.");
		}

		localEntity.updating();

        Map<IikoCard51MarketingCampaign, DiscountCardType> localMapping = localEntity.getDiscountsMapping();
        if (!entity.getDiscountsMapping().isEmpty()) { //обновляем discountsMapping
            // Local keys are matched by campaign id, not by object equality. Example: a local
            // campaign with id X mapped to type A, and an incoming campaign X mapped to type B,
            // leaves one key X mapped to B.
            for (IikoCard51MarketingCampaign importingMc : entity.getDiscountsMapping().keySet()) {
                DiscountCardType importingDiscountCardType = entity.getDiscountsMapping().get(importingMc);

                //ищем в local соответствующий id,
                List<IikoCard51MarketingCampaign> camps = localMapping.keySet().stream()
                        .filter(localPt -> Objects.equals(localPt.getId(), importingMc.getId()))
                        .collect(Collectors.toList());

                // удаляем найденные маркетинговые кампании
                camps.forEach(localMapping::remove);

                // добавляем загруженную маркетинговую кампанию
                localMapping.put(importingMc, importingDiscountCardType);
            }
        }

        //обновляем маркетинговые кампании по типам оплаты
		Map<Guid, Collection<IikoCard51MarketingCampaign>> localMarketingCampaigns = localEntity.getMarketingCampaigns();
		// Here the payment type id is the key, so this amounts to replacing the whole campaign
		// collection for each incoming payment type. Payment types present only locally are left
		// untouched.
		if (!entity.getMarketingCampaigns().isEmpty()) {
			for (Guid importingPaymentTypeId : entity.getMarketingCampaigns().keySet()) {
				Collection<IikoCard51MarketingCampaign> importingCampaigns = entity.getMarketingCampaigns().get(importingPaymentTypeId);

				//ищем в local соответствующий id,
				List<Guid> paymentTypesToRemove = localMarketingCampaigns.keySet().stream().filter(localPaymentTypeId -> Objects.equals(localPaymentTypeId, importingPaymentTypeId)).collect(Collectors.toList());

				// удаляем найденные типы оплат
				paymentTypesToRemove.forEach(localMarketingCampaigns::remove);

				// добавляем загруженные кампании для типа оплаты
				localMarketingCampaigns.put(importingPaymentTypeId, importingCampaigns);
			}
		}

		// These scalar fields are copied unconditionally, with no timestamp check, so whatever the
		// incoming copy holds, including null, replaces the local value.
		localEntity.setEnabled(entity.isEnabled());
		localEntity.setMainServerAddress(entity.getMainServerAddress());

		localEntity.setUseDefaultMqCredentials(entity.isUseDefaultMqCredentials());
		localEntity.setMqHost(entity.getMqHost());
		localEntity.setMqPort(entity.getMqPort());
		localEntity.setMqProtocol(entity.getMqProtocol());
		localEntity.setMqLogin(entity.getMqLogin());
		localEntity.setMqPassword(entity.getMqPassword());

		localEntity.setPosServerLocationCallCenter(entity.getPosServerLocationCallCenter());
		localEntity.setPosServerAddressCallCenter(entity.getPosServerAddressCallCenter());

		localEntity.setDiscountsMapping(localMapping);
		localEntity.setMarketingCampaigns(localMarketingCampaigns);

		localEntity.update();
	}

	@Nullable
	private static IikoCard51Settings getLocalSettings() {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		Collection<IikoCard51Settings> all = em.getAllNotDeletedCopy(IikoCard51Settings.class);

		if (all.isEmpty()) {
			return null;
		} else if (all.size() > 1) {
			throw RestoException.format("Multiple IikoCard51Settings. %s", Joiner.on("\n").join(all));
		}

		return all.iterator().next();
	}

	private static void logSettings(@Nullable DepartmentEntity rmsDepartment, @Nullable IikoCard51DepartmentSettings departmentSettings) {
		// The guard skips building the message string when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("IikoCard51Settings for department %s updated: %s", rmsDepartment, departmentSettings));
		}
	}

	@Nullable
	@Override
	public Collection<? extends DepartmentEntity> getDepartments(IikoCard51Settings entity) {
		// Always null for these settings; department scoping is done by clipDepartments, which
		// edits the department map directly.
		return null;
	}

	@NotNull
	@Override
	public EntityReplicationAction clipDepartments(@NotNull IikoCard51Settings entity, Collection<Guid> targetDepartmentIds) {
		// Example: entries for departments A and B with target ids {A} leave only A. The
		// iterator's remove is used so that deleting while iterating does not throw.
		Map<DepartmentEntity, IikoCard51DepartmentSettings> departmentSpecific = entity.getDepartmentSpecific();
		Iterator<DepartmentEntity> iterator = departmentSpecific.keySet().iterator();

		while (iterator.hasNext()) {
			DepartmentEntity department = iterator.next();

			if (!targetDepartmentIds.contains(department.getId())) {
				iterator.remove();
			}
		}

		entity.setDepartmentSpecific(departmentSpecific);
		// The answer is REPLICATE even when every entry was removed and the map is empty.
		return EntityReplicationAction.REPLICATE;
	}
}
