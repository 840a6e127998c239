/*
 * Holds the orders and cash pay-in/out events of one closed cafe session and rolls them up into
 * the session's CloseSessionEvent. recomputeAggregatedSums first makes every order refresh its own
 * payment event. It then reads those events and the pay-in/out list and writes the totals onto
 * sessionEvent, so the event holds current totals only after that call.
 */
package resto.salesdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.DataClass;
import resto.utils.collect.AmountMap;

@DataClass
public class CafeSessionSalesData {
	/**
	 * Receives every total written by recomputeAggregatedSums and must be non-null before that
	 * call.
	 */
	private CloseSessionEvent sessionEvent;
    private @NotNull @org.jetbrains.annotations.NotNull List<OrderSalesData> orders;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PayInOutEvent> payInOutEvents = new ArrayList<>();

	/**
	 * Leaves sessionEvent and orders null until the setters fill them.
	 */
	@SuppressWarnings("unused")
    protected CafeSessionSalesData() {
    }

    public CafeSessionSalesData(CloseSessionEvent sessionEvent, @org.jetbrains.annotations.NotNull List<OrderSalesData> orders) {
        this.sessionEvent = sessionEvent;
        this.orders = orders;
    }

    public CloseSessionEvent getSessionEvent() {
        return sessionEvent;
    }

    public void setSessionEvent(CloseSessionEvent sessionEvent) {
        this.sessionEvent = sessionEvent;
    }

    public @org.jetbrains.annotations.NotNull List<OrderSalesData> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull List<OrderSalesData> orders) {
        this.orders = orders;
    }

    /**
     * Builds a new list on each call, in the same order as orders.
     */
    public List<OrderPaymentEvent> getOrderPaymentEvents() {
        return orders.stream()
                .map(OrderSalesData::getPaymentEvent)
                .collect(Collectors.toList());
    }

    public void recomputeAggregatedSums() {
        final AmountMap<TransactionType, BigDecimal> revenueByType = AmountMap.newInstance();
        BigDecimal sumWriteoffOrders = BigDecimal.ZERO;

        for (OrderSalesData order : orders) {
            // Must run first, because the writeoff flag, sum after discount and payment-by-type
            // map read below come from the order's freshly recomputed payment event.
            order.recomputeAggregatedSums();
            // A writeoff order adds only its sum after discount and stays out of revenueByType, so
            // it counts in no sales total.
            if (order.getPaymentEvent().isWriteoff()) {
                sumWriteoffOrders = sumWriteoffOrders.add(order.getPaymentEvent().getOrderSumAfterDiscount());
            } else {
                revenueByType.addAll(order.getPaymentEvent().getPaymentByType());
            }
        }

        sessionEvent.setSumWriteoffOrders(sumWriteoffOrders);
        sessionEvent.setPayOrders(revenueByType.sumOfItems());
        sessionEvent.setSalesCash(revenueByType.getAmount(TransactionType.CASH));
        sessionEvent.setSalesCard(revenueByType.getAmount(TransactionType.CARD));
        sessionEvent.setSalesCredit(revenueByType.getAmount(TransactionType.CREDIT));

        // payIn, payOut, payIncome
        BigDecimal payIncome = BigDecimal.ZERO;
        BigDecimal payIn = BigDecimal.ZERO;
        BigDecimal payOut = BigDecimal.ZERO;

        // Events of any other transaction type are ignored.
        for (PayInOutEvent event : payInOutEvents) {
            if (event.getType() == TransactionType.PAYIN) {
                payIn = payIn.add(event.getSum());
            } else if (event.getType() == TransactionType.PAYOUT) {
                payOut = payOut.add(event.getSum());
            } else if (event.getType() == TransactionType.PAY_COLLECTION) {
                payIncome = payIncome.add(event.getSum());
            }
        }

        // Cash remaining is computed below as sales cash plus pay-ins minus the absolute values of
        // collections and pay-outs, so their stored sign does not matter; e.g. cash 100, payIn 20,
        // payIncome -30, payOut 10 gives 100 + 20 - 30 - 10 = 80.
        sessionEvent.setPayOut(payOut);
        sessionEvent.setPayIncome(payIncome);
        sessionEvent.setPayIn(payIn);

        // cashRemain
        sessionEvent.setCashRemain(sessionEvent.getSalesCash()
                .add(payIn)
                .subtract(payIncome.abs())
                .subtract(payOut.abs())
        );
    }

    /**
     * Stops at the first order whose validate throws.
     */
    public void validate() {
        for (OrderSalesData order : orders) {
            order.validate();
        }
    }

    @org.jetbrains.annotations.NotNull
    public List<PayInOutEvent> getPayInOutEvents() {
        return payInOutEvents;
    }

    public void setPayInOutEventsn(@org.jetbrains.annotations.NotNull List<PayInOutEvent> payInOutEvents) {
        this.payInOutEvents = payInOutEvents;
    }
}
