/*
 * On chain export, removes deleted tables from a RestaurantSection before it replicates, leaving
 * sections in other contexts untouched. It returns the change id of
 * FilterGroupDeletedSectionsPointsOfSaleProcessor, so both filters belong to one change, which the
 * usage count of two on each annotation records.
 */
package resto.config.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.RestaurantSection;
import resto.config.Table;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class FilterRestaurantSectionDeletedTablesProcessor extends AbstractDataProcessor<RestaurantSection> {

    protected FilterRestaurantSectionDeletedTablesProcessor() {
        super(RestaurantSection.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull RestaurantSection entity, ReplicationContext data) {

        if (isExportingOnChain(data)) {
            // The remaining tables go into a fresh set that replaces the entity's collection. A
            // section whose tables are all deleted ends up with an empty set rather than null.
            final Collection<Table> tables = entity.getTables().stream().filter(i -> !i.isDeleted())
                                                                       .collect(Collectors.toSet());
            entity.setTables(tables);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return FilterGroupDeletedSectionsPointsOfSaleProcessor.CHANGE_ID;
    }

}
