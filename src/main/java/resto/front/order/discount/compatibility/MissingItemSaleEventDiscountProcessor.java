/*
 * Runs the parent's discount creation on chain import only for storno events, those with a
 * negative dish amount, that the parent has not registered in the replication context. This
 * override checks that registry but never adds to it, so only events the parent registered before
 * this processor runs are skipped.
 */
package resto.front.order.discount.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.utils.DecimalUtils;

/**
 * Данный процессор вычисляет скидки на строки для сторнированных ISE,
 * которые не были обработаны ItemSaleEventDiscountProcessor.
 */
@MultipleChangeIdUsage(usageCount = 2)
public final class MissingItemSaleEventDiscountProcessor extends ItemSaleEventDiscountProcessor {
    @Override
    @NotNull
    public String getChangeId() {
        return "PermissionTechnologistPlanBackCompatibilityProcessor";
    }

    @Override
    protected boolean isNeedToBeInvoked(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {
        return isImportingOnChain(ctx) &&
                !ctx.isIseAlreadyProcessedByItemSaleEventDiscountProcessor(ise) &&
                DecimalUtils.isNotNullAndNegative(ise.getDishAmount());
    }
}
