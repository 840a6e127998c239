/*
 * Before replication, disables COOKING_PLACE_TYPE_REVENUE programs that cover more than one
 * cooking place type. The program is still always replicated.
 */
package resto.incentive.compatibility;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramCookingPlacesProcessor extends AbstractDataProcessor<IncentiveProgram> {

    private static final String CHANGE_ID = "IncentiveProgramCookingPlacesProcessor";

    public IncentiveProgramCookingPlacesProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        final Set<CookingPlaceType> programCookingPlaceTypes = incentiveProgram.getCookingPlaces();

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // This database query runs on every call, whatever the program's type.
        final List<CookingPlaceType> activeCookingPlaces = entityManager.getAllNotDeletedCopy(CookingPlaceType.class);

        // A null set stands for all active types. For example, a null set with 2 active types is
        // disabled, while a null set with 1 active type is kept. An explicit set of 2 is disabled;
        // a set of 1 or 0 is kept.
        if (incentiveProgram.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE &&
                (programCookingPlaceTypes == null && activeCookingPlaces.size() > 1 ||
                        programCookingPlaceTypes != null && programCookingPlaceTypes.size() > 1)) {
            incentiveProgram.setDeleted(true);
            incentiveProgram.setActive(false);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
