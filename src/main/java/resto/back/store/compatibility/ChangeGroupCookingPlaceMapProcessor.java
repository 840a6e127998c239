/*
 * During chain import, edits an incoming Group's default cooking place map in place. For each
 * cooking place type whose cooking place matches the stored group's, the stored settings replace
 * the incoming ones, so other changes to that type's settings are discarded. The group is always
 * replicated afterward.
 */
package resto.back.store.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Фильтрует imported сущности, которые изменили только requestPrinterGroup. Остальные параметры не должны оказывать
 * влияние.
 */
public class ChangeGroupCookingPlaceMapProcessor extends AbstractDataProcessor<Group> {

    public ChangeGroupCookingPlaceMapProcessor() {
        super(Group.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            Group existingGroup = entityManager.get(Group.class, entity.getId());
            if (existingGroup != null) {
                // Types with no stored settings keep their incoming values, and types dropped from
                // the incoming map stay dropped.
                Map<CookingPlaceType, CookingPlaceTypeSettings> existingMapping = existingGroup.getDefaultCookingPlaceMap();
                Map<CookingPlaceType, CookingPlaceTypeSettings> importingMapping = entity.getDefaultCookingPlaceMap();
                for (Map.Entry<CookingPlaceType, CookingPlaceTypeSettings> entry : importingMapping.entrySet()) {
                    CookingPlaceTypeSettings existingValue = existingMapping.get(entry.getKey());
                    // Example: stored HOT maps to place A with printer group 1 and incoming HOT to
                    // place A with printer group 2, so HOT gets the stored settings; an incoming
                    // HOT with place B is kept.
                    if (existingValue != null && existingValue.getCookingPlace().equals(entry.getValue().getCookingPlace())) {
                        // Заменяем значение, если изменился только requestPrinterGroup, остальное не трогаем
                        entry.setValue(existingValue);
                    }
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ChangeGroupCookingPlaceMapProcessor";
    }
}
