/*
 * Works per replicated ItemSaleEvent. isNeedToBeInvoked both decides whether the event is handled
 * and records it in the replication context, which a subclass reads later to skip events already
 * handled here. Storno is taken from a negative dish amount and drives the sign of every stored
 * sum and, for discount card types, the discount flag. The event itself is always replicated,
 * whether or not any discount entities were created.
 */
package resto.front.order.discount.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.DiscountSums;
import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.front.card.DiscountCardType;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DecimalUtils;

/**
 * Данный процессор при импорте на chain создаёт сущности ItemSaleEventDiscount
 * для ItemSaleEvent по суммам скидок из DiscountSums.
 */
public class ItemSaleEventDiscountProcessor extends AbstractDataProcessor<ItemSaleEvent> {

    protected ItemSaleEventDiscountProcessor() {
        super(ItemSaleEvent.class);
    }

    @Override
    public String getChangeId() {
        return "ItemSaleEventDiscountProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ItemSaleEvent ise, ReplicationContext ctx) {
        // Events that are not handled, or that carry no DiscountSums, get no discount entities and
        // replicate as they are.
        if (!isNeedToBeInvoked(ise, ctx)) {
            return EntityReplicationAction.REPLICATE;
        }

        DiscountSums discountSums = ise.getDiscountSums();
        if (discountSums == null) {
            return EntityReplicationAction.REPLICATE;
        }

        List<ItemSaleEventDiscount> discounts = Lists.newArrayList();

        for (Map.Entry<DiscountType, BigDecimal> entry: discountSums.getSums().entrySet()) {
            boolean storno = DecimalUtils.isNotNullAndNegative(ise.getDishAmount());
            boolean isDiscount = isDiscount(entry.getKey(), entry.getValue(), storno);
            BigDecimal sum = adjustSumSign(entry.getValue(), storno);

            // Each entity gets a new Guid and carries the event's amount next to the sign-adjusted
            // sum, and it is saved before it is added to the list.
            ItemSaleEventDiscount d = new ItemSaleEventDiscount(ise, Guid.next(), entry.getKey(), sum, ise.getAmount(), isDiscount, 0);
            d.mergeSaveOrUpdate();
            discounts.add(d);
        }

        if (!discounts.isEmpty()) {
            //Отметим, что для ISE созданы скидки и их нужно проверить в БД
            ctx.setNeedCheckIseWithDiscountsInDb(true);
        }

        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Для скидки на скидочную карту с нулевой суммой признак скидки обратен признаку наценки типа скидки,
     * для ненулевой суммы он определяется знаком суммы с учётом сторно.
     * Для остальных типов признак скидки берётся из типа скидки.
     */
    private static boolean isDiscount(@NotNull DiscountType discountType,
                                      @NotNull BigDecimal sum,
                                      boolean storno) {
        if (discountType instanceof DiscountCardType) {
            if (DecimalUtils.isZero(sum)) {
                return !discountType.isIncrease();
            } else {
                // With storno a negative card sum counts as a discount, so -3 gives true and 3
                // gives false; without storno it is the other way round.
                return storno ? DecimalUtils.isNotNullAndNegative(sum) :
                        DecimalUtils.isNotNullAndPositive(sum);
            }
        } else {
            return discountType.isDiscount();
        }
    }

    /**
     * Registers the event in the context as a side effect, so the event counts as processed even
     * if it later turns out to have no sums.
     */
    protected boolean isNeedToBeInvoked(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            ctx.addIseToItemsProcessedByItemSaleEventDiscountProcessor(ise);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the magnitude of the sum, non-negative for a normal sale and negative for storno: 5
     * or -5 becomes 5 without storno and -5 with it, and zero stays zero.
     */
    private static BigDecimal adjustSumSign(@NotNull BigDecimal sum, boolean storno) {
        if (DecimalUtils.isNotNullAndNegative(sum)) {
            return storno ? sum : sum.negate();
        } else {
            return storno ? sum.negate() : sum;
        }
    }

}
