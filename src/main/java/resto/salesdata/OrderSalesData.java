/*
 * Bundles one order's payment event with its sold items, discounts, payment transactions and
 * aggregator commissions, and derives the order totals stored on the payment event.
 * recomputeAggregatedSums fills the event from the payment transactions and the items, and
 * consults flyer discount types for deleted items. The session-level roll-up reads those event
 * fields afterwards. validate checks that every sold item maps to a section, cooking place and
 * default store, and isWriteoffOrder classifies the order by the event's writeoff payment type.
 */
package resto.salesdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.DisplayableException;
import resto.back.accounting.AggregatorCommissionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Store;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.order.RemovalType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.order.discount.flyer.FlyerDiscountType;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.generated.RestoServerErrors;
import resto.utils.collect.AmountMap;

@DataClass
public class OrderSalesData {
    /**
     * Shared target of recomputeAggregatedSums, which overwrites its order sum, sum after
     * discount, payment-by-type map and non-cash payment type.
     */
    private @NotNull @org.jetbrains.annotations.NotNull OrderPaymentEvent paymentEvent;
    private @NotNull @org.jetbrains.annotations.NotNull List<ItemSaleEvent> items;
    private @NotNull @org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> discountsAndAdditions;

    private @NotNull @org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> payments;

    private @NotNull @org.jetbrains.annotations.NotNull List<AggregatorCommissionTransaction> commissions;

    /**
     * Leaves every list but commissions null, so the setters must run before
     * recomputeAggregatedSums or validate, which read the fields without null checks.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
	@SuppressWarnings("unused")
    protected OrderSalesData() {
        paymentEvent = null;
        items = null;
        discountsAndAdditions = null;
        payments = null;
        commissions = Lists.newArrayList();
    }

    public OrderSalesData(@org.jetbrains.annotations.NotNull OrderPaymentEvent paymentEvent,
                          @org.jetbrains.annotations.NotNull List<ItemSaleEvent> items,
                          @org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> discountsAndAdditions,
                          @org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> payments,
                          @org.jetbrains.annotations.NotNull List<AggregatorCommissionTransaction> commissions) {
        this.paymentEvent = paymentEvent;
        this.items = items;
        this.discountsAndAdditions = discountsAndAdditions;
        this.payments = payments;
        this.commissions = commissions;
    }

    public @org.jetbrains.annotations.NotNull OrderPaymentEvent getPaymentEvent() {
        return paymentEvent;
    }

    public void setPaymentEvent(@org.jetbrains.annotations.NotNull OrderPaymentEvent paymentEvent) {
        this.paymentEvent = paymentEvent;
    }

    public @org.jetbrains.annotations.NotNull List<ItemSaleEvent> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ItemSaleEvent> items) {
        this.items = items;
    }

    public @org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> getDiscountsAndAdditions() {
        return discountsAndAdditions;
    }

    public void setDiscountsAndAdditions(@org.jetbrains.annotations.NotNull List<ItemSaleEventDiscount> discountsAndAdditions) {
        this.discountsAndAdditions = discountsAndAdditions;
    }

    public @org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> getPayments() {
        return payments;
    }

    public void setPayments(@org.jetbrains.annotations.NotNull List<OrderPaymentTransaction> payments) {
        this.payments = payments;
    }

    public @org.jetbrains.annotations.NotNull List<AggregatorCommissionTransaction> getCommissions() {
        return commissions;
    }

    public void setCommissions(@org.jetbrains.annotations.NotNull List<AggregatorCommissionTransaction> commissions) {
        this.commissions = commissions;
    }


    public void recomputeAggregatedSums() {
        final AmountMap<TransactionType, BigDecimal> paymentByType = AmountMap.newInstance();

        for (OrderPaymentTransaction payment : getPayments()) {
            // Amounts are grouped by the transaction's TransactionType, while its separate
            // PaymentType only drives the non-cash type below.
            paymentByType.add(payment.getType(), payment.getSum());
            PaymentType paymentType = payment.getPaymentType();
            // If several non-cash payments exist, the last one in list order is the one left on
            // the event.
            if (paymentType instanceof NonCashPaymentType) {
                paymentEvent.setNonCashPaymentType((NonCashPaymentType) paymentType);
            }
        }

        // Closed prepayments and their returns are taken out of the total; e.g. CASH 50, CARD 30,
        // PREPAY_CLOSED 20, PREPAY_CLOSED_RETURN -5 sum to 95, and 95 - 20 - (-5) gives 80.
        BigDecimal paymentSum = paymentByType.sumOfItems()
                .subtract(paymentByType.getAmount(TransactionType.PREPAY_CLOSED))
                .subtract(paymentByType.getAmount(TransactionType.PREPAY_CLOSED_RETURN));

        BigDecimal orderSum = BigDecimal.ZERO;
        BigDecimal orderFinalSum = BigDecimal.ZERO;

        for (ItemSaleEvent saleEvent : getItems()) {
            // deleted items are skipped unless they were removed by a flyer discount
            boolean isCanceled = saleEvent.getDeletionMethodId() != null;

            // A deleted item still counts when its removal type belongs to a flyer discount type,
            // and isFlayer queries the entity manager again for each such item.
            if (isCanceled && !isFlayer(saleEvent.getRemovalType())) {
                continue;
            }

            orderFinalSum = orderFinalSum.add(saleEvent.getDishDiscountSum());
            // orderSum adds each counted item's dish sum before discount.
            orderSum = orderSum.add(saleEvent.getDishSum());
        }

        //Save to event
        paymentEvent.setOrderSum(orderSum);
        // The sum after discount comes from the payment transactions, not from the item sums added
        // above.
        paymentEvent.setOrderSumAfterDiscount(paymentSum);
        paymentEvent.setPaymentByType(paymentByType.getAmounts());
    }

    /**
     * A null removal type is never a flyer; otherwise it matches when any non-deleted
     * FlyerDiscountType has an equal removal type.
     */
    private boolean isFlayer(RemovalType removalType) {
        if (removalType == null) {
            return false;
        }
        List<FlyerDiscountType> flyerTypes = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(FlyerDiscountType.class);
        for (FlyerDiscountType flyerDiscountType : flyerTypes) {
            if (flyerDiscountType.getRemovalType().equals(removalType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws a DisplayableException at the first item that lacks, in this order, a section, a
     * cooking place type, a cooking place of that type in the section, or a default store; with no
     * items nothing is checked, not even the section.
     */
    public void validate() {
        for (ItemSaleEvent saleEvent : items) {
            // The section comes from the payment event, so it is the same for every item, and a
            // missing one is reported with the order number.
            RestaurantSection restaurantSection = paymentEvent.getRestaurantSection();
            if (restaurantSection == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_section_not_specified,
                        new Object[]{paymentEvent.getOrderNum()});
            }

            CookingPlaceType placeType = saleEvent.getCookingPlaceType();
            if (placeType == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_not_specified,
                        new Object[]{saleEvent.getDishInfo().getName()});
            }

            RestaurantSection cookingPlace = restaurantSection.getCookingPlaceByType(placeType);
            if (cookingPlace == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_type_place_is_not_specified_for_section,
                        new Object[]{placeType.getName(), restaurantSection.getName()});
            }

            Store store = cookingPlace.getDefaultStore();
            if (store == null) {
                throw DisplayableException.error(RestoServerErrors.Sale_cooking_place_type_store_not_specified,
                        new Object[]{placeType.getName(), restaurantSection.getName()});
            }
        }
    }

    /**
     * A non-null writeoff payment type marks a writeoff order, except a configurable type, which
     * counts only when its base payment type is a WriteoffPaymentType; no writeoff type gives
     * false.
     */
    public boolean isWriteoffOrder() {
        final OrderPaymentEvent event = getPaymentEvent();
        if (event.getWriteoffPaymentType() != null) {
            if (event.getWriteoffPaymentType() instanceof ConfigurablePaymentType) {
                final ConfigurablePaymentType configurablePaymentType = (ConfigurablePaymentType) event.getWriteoffPaymentType();
                return configurablePaymentType.getBasePaymentType() instanceof WriteoffPaymentType;
            } else {
                return true;
            }
        }
        return false;
    }

}
