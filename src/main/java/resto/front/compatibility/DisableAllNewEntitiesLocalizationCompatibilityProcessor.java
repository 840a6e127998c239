/*
 * Keeps the localized names of LocalizableNamePersistedEntity instances consistent across
 * replication for the resource ids listed in RESOURCE_IDS_6_3. On export it writes the entity's
 * plain name into the custom value when the current resource id is in that list. On import it
 * swaps in the localized name stored locally for the same id. Any other context falls back to the
 * superclass processing.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.upgrade.script.v6_3.RestoreDefaultNameLocalizedEntityUpgrade;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableAllNewEntitiesLocalizationCompatibilityProcessor extends AbstractDataProcessor<LocalizableNamePersistedEntity> {

    /**
     * The string reads Entity where the class name reads Entities. getChangeId returns this
     * constant, not the class name.
     */
    public static final String CHANGE_ID = "DisableAllNewEntityLocalizationCompatibilityProcessor";

    public DisableAllNewEntitiesLocalizationCompatibilityProcessor() {
        super(LocalizableNamePersistedEntity.class);
    }

    /**
     * При экспорте для всех сущностей с ресурсами из RESOURCE_IDS_6_3
     * будет использоваться пользовательское значение имени.
     * При импорте же ресурсы у сущности восстанавливаются из БД.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull LocalizableNamePersistedEntity namedEntity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // при экспорте
            // игнорируем ресурсы из RESOURCE_IDS_6_3 и заменяем CustomValue
            if (namedEntity.getNameLocalized().getCurrentResourceId() != null) {
                if (RestoreDefaultNameLocalizedEntityUpgrade.RESOURCE_IDS_6_3.contains(namedEntity.getNameLocalized().getCurrentResourceId())) {
                    namedEntity.getNameLocalized().setCustomValue(namedEntity.getName());
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnChain(replicationContext)) {
            // при импорте
            // берем ресурсы оригинальной сущности из БД
            LocalizableNamePersistedEntity existingEntity = RestoServiceLocator.get(EntityManager.class).get(LocalizableNamePersistedEntity.class, namedEntity.getId());
            // If no entity is stored locally, or the stored one has no resource id, the incoming
            // localized name is kept. Otherwise the stored localized-name object replaces it
            // wholesale.
            if (existingEntity != null && existingEntity.getNameLocalized().getCurrentResourceId() != null) {
                namedEntity.setNameLocalized(existingEntity.getNameLocalized());
            }
            return EntityReplicationAction.REPLICATE;
        }
        return super.processReplicatable(namedEntity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
