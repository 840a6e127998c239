/*
 * Guards assembly charts that carry product size data as they move between chain and RMS. On
 * export it refuses any chart with size-specific items or a non-COMMON size strategy, throwing a
 * displayable error that names the target department, the chart's product, its start date and up
 * to MAX_SHOWN_ITEMS offending items. On import it forces the strategy to COMMON and logs a
 * warning when the stored chart being replaced used another strategy. Other directions fall back
 * to the base processor.
 */
package resto.front.processing.compatibility;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.AssemblyChart;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class AssemblyChartProductSizeCompatibilityProcessor extends AbstractDataProcessor<AssemblyChart> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Caps how many offending items are listed in the error text; the document item processor
     * reuses this same limit.
     */
    public static final int MAX_SHOWN_ITEMS = 10;

    public static final String CHANGE_ID = "AssemblyChartProductSizeCompatibilityProcessor";

    public AssemblyChartProductSizeCompatibilityProcessor() {
        super(AssemblyChart.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // The limit applies after filtering, so only the first ten sized items appear, each on
            // its own line as name(number)(size short name) amount.
            String notSupportedItems = entity.getItems()
                    .stream()
                    .filter(i -> i.getProductSizeSpecification() != null)
                    .limit(AssemblyChartProductSizeCompatibilityProcessor.MAX_SHOWN_ITEMS)
                    .map(i -> MessageFormat.format("{0}({1})({2}) {3}",
                            i.getProduct().getName(),
                            i.getProduct().getNum(),
                            Objects.requireNonNull(i.getProductSizeSpecification()).getShortName(),
                            i.getAmountIn()
                    ))
                    .collect(Collectors.joining("\n"));

            // A chart whose strategy is not COMMON is rejected even when no item has a size, and
            // its item list in the message is then empty.
            if (!notSupportedItems.isEmpty() || entity.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON) {
                // The target must have an RMS department, because requireNonNull throws
                // NullPointerException before the displayable error is built.
                @NotNull DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());
                throw DisplayableException.message(RestoServerErrors.Replication_cant_send_AssemblyChartWithProductSize_title, BrandInfo.SERVER_INSTANCE)
                        .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_AssemblyChartWithProductSize_text,
                                department.getName(),
                                department.getDepartmentId(),
                                entity.getProduct(),
                                DateUtils.DATE_FORMAT.format(entity.getDateFrom()),
                                notSupportedItems,
                                BrandInfo.SERVER_INSTANCE
                        ))
                        .cause(null);
            }

            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnChain(replicationContext)) {
            // The stored copy is read before the strategy is overwritten, because only it shows
            // whether size-specific data is being discarded.
            AssemblyChart existingEntity = RestoServiceLocator.get(EntityManager.class).get(AssemblyChart.class, entity.getId());
            if (existingEntity != null && existingEntity.getProductSizeAssemblyStrategy() != ProductSizeAssemblyStrategy.COMMON) {
                LOG.warn.format("Product size specific items of assembly chart are lost: %s", entity);
            }
            entity.setProductSizeAssemblyStrategy(ProductSizeAssemblyStrategy.COMMON);
            return EntityReplicationAction.REPLICATE;
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
