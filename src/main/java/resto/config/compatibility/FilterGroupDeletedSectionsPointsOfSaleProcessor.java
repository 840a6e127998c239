/*
 * On chain export, removes deleted restaurant sections and deleted points of sale from a Group
 * before it replicates; groups in any other context pass through unchanged. Its change id is
 * shared with the restaurant-section table filter, as the annotation's usage count of two records.
 */
package resto.config.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class FilterGroupDeletedSectionsPointsOfSaleProcessor extends AbstractDataProcessor<Group> {

    /**
     * Public so that FilterRestaurantSectionDeletedTablesProcessor can return the same id.
     */
    public static final String CHANGE_ID = "FilterGroupCollectionsProcessor";

    protected FilterGroupDeletedSectionsPointsOfSaleProcessor() {
        super(Group.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group entity, ReplicationContext data) {

        if (isExportingOnChain(data)) {
            // Both collections are rebuilt as new sets and written back through the setters, so
            // the entity itself is modified. Duplicates collapse, and the original order is not
            // kept.
            final Collection<RestaurantSection> restaurantSections = entity.getRestaurantSections().stream().filter(i -> !i.isDeleted())
                                                                            .collect(Collectors.toSet());
            final Collection<PointOfSale> pointOfSales = entity.getPointsOfSale().stream().filter(i -> !i.isDeleted()).
                                                                            collect(Collectors.toSet());
            entity.setRestaurantSections(restaurantSections);
            entity.setPointsOfSale(pointOfSales);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
