/*
 * Static helpers for sales reporting and accounting. Most methods build Hibernate criteria over
 * OrderPaymentEvent, ItemSaleEvent or payment transactions and return the matching rows. Every
 * search that takes closing dates routes them through getCloseTimeCriterion, so each one treats an
 * open end date the same way. The remaining helpers spread a total across item sales, post an NDS
 * accounting transaction, pick a revenue account from a single non-cash payment and combine
 * discount and increase percentages.
 */
package resto.utils;

import static resto.back.sales.OrderPaymentEvent.CLOSE_TIME;
import static resto.back.sales.OrderPaymentEvent.EXTERNAL_NUMBER;
import static resto.back.sales.OrderPaymentEvent.FISCAL_CHEQUE_NUMBERS;
import static resto.back.sales.OrderPaymentEvent.GROUP_ORDER_ID;
import static resto.back.sales.OrderPaymentEvent.ORDER_ID;
import static resto.back.sales.OrderPaymentEvent.ORDER_NUMBER;
import static resto.back.sales.OrderPaymentEvent.SUM_AFTER_DISCOUNT;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.StoreUtil;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSetup;
import resto.front.order.discount.Discount;
import resto.front.payment.NonCashPaymentType;

public class SalesUtil {

    /**
     * Copies each sale's dish discount sum into an array by index, lets
     * DecimalUtils.distributeUniformly rework it against the given total, then writes each value
     * back at the same index. The list must not be reordered between the two loops. An empty list
     * gives an empty array and changes nothing.
     */
    public static void correctSums(List<ItemSaleEvent> sales, BigDecimal sum) {
        BigDecimal[] values = new BigDecimal[sales.size()];
        for (int i = 0; i < sales.size(); i++)
            values[i] = sales.get(i).getDishDiscountSum();
        values = DecimalUtils.distributeUniformly(values, sum);
        for (int i = 0; i < sales.size(); i++)
            sales.get(i).setDishDiscountSum(values[i]);
    }

    /**
     * Searches payment events closed from startClosingTime onward by order number. With
     * restoNumbersOnly it matches only number endings; otherwise it also matches the corporate
     * number inside the fiscal cheque numbers text.
     */
    public static @NotNull Collection<OrderPaymentEvent> getOrderPaymentEventsByNumber(int corpNumber,
                                                                                       int restoNumber,
                                                                                       @NotNull Date startClosingTime,
                                                                                       @Nullable Date endClosingTime,
                                                                                       boolean restoNumbersOnly) {
        Criterion criterion;
        if (restoNumbersOnly) {
            // PostgreSQL gets a cast to varchar(255) so that like can be applied to the order
            // number column. restoNumber is an int, so it can be formatted straight into the SQL
            // text.
            String patternSQL = DBUtil.isPostgreSQL(HibernateSession.getJDBCConnection()) ?
                    "%s::varchar(255) like '%%%d'" :
                    "%s like '%%%d'";

            // The doubled percent signs survive String.format as one SQL wildcard before the
            // number. For example, restoNumber 42 gives like '%42', which matches 42, 142 and
            // 1042.
            criterion = Restrictions.sqlRestriction(String.format(patternSQL, ORDER_NUMBER.getName(), restoNumber));
        } else {
            Criterion restoCriterion = ORDER_NUMBER.isEqualTo(restoNumber);

            // Matches the corporate number only where it is wrapped in <i> tags within the stored
            // text. For example, corpNumber 7 gives like '%<i>7</i>%', which matches 7 but not a
            // bare 17 or 70.
            Criterion corpCriterion =
                    Restrictions.sqlRestriction(String.format("%s like '%%<i>%d</i>%%'", FISCAL_CHEQUE_NUMBERS.getName(), corpNumber));

            // Without restoNumbersOnly, an event qualifies if either the exact order number or the
            // corporate number matches.
            criterion = Restrictions.or(restoCriterion, corpCriterion);
        }

        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(criterion)
                .add(getCloseTimeCriterion(startClosingTime, endClosingTime))
                .list();
    }

    /**
     * Searches payment events by external number within the closing-time window. partialMatch
     * selects a substring search, and false selects exact equality.
     */
    public static @NotNull Collection<OrderPaymentEvent> getOrderPaymentEventsByExternalNumber(@NotNull String externalNumber,
                                                                                               @NotNull Date startClosingTime,
                                                                                               @Nullable Date endClosingTime,
                                                                                               boolean partialMatch) {
        Criterion criterion;
        if (partialMatch) {
            // The same PostgreSQL cast as the order-number search, so like also works on a
            // non-text column.
            String patternSQL = DBUtil.isPostgreSQL(HibernateSession.getJDBCConnection()) ?
                    "%s::varchar(255) like ?" :
                    "%s like ?";
            // the searched number is bound as a parameter, not written into the SQL text
            criterion = Restrictions.sqlRestriction(String.format(patternSQL, EXTERNAL_NUMBER.getName()),
                    "%" + externalNumber + "%", StandardBasicTypes.STRING);
        } else {
            criterion = EXTERNAL_NUMBER.isEqualTo(externalNumber);
        }

        return TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(criterion)
                .add(getCloseTimeCriterion(startClosingTime, endClosingTime))
                .list();
    }

    /**
     * Returns all payment events for one order with no closing-time restriction.
     */
    public static @NotNull Collection<OrderPaymentEvent> getOrderPaymentEventsById(@NotNull Guid restoOrderId) {
        List<OrderPaymentEvent> notPrepaid = TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(ORDER_ID.isEqualTo(restoOrderId))
                .list();

        return notPrepaid;
    }

    /**
     * Item sales are linked to their order through SOURCE_EVENT_ID, not through an order id field.
     */
    public static @NotNull Collection<ItemSaleEvent> getItemSaleEventsById(@NotNull Guid restoOrderId) {
        return TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.SOURCE_EVENT_ID.isEqualTo(restoOrderId))
                .list();
    }

    /**
     * Both sum bounds are inclusive, so a startSum of 100 and an endSum of 200 match events whose
     * sum after discount is exactly 100 or exactly 200.
     */
    public static @NotNull Collection<OrderPaymentEvent> getOrderPaymentEventsByPaymentSum(@NotNull BigDecimal startSum,
                                                                                           @NotNull BigDecimal endSum,
                                                                                           @NotNull Date startClosingTime,
                                                                                           @Nullable Date endClosingTime) {
        List<OrderPaymentEvent> notPrepaid = TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(SUM_AFTER_DISCOUNT.betweenInclusive(startSum, endSum))
                .add(getCloseTimeCriterion(startClosingTime, endClosingTime))
                .list();

        return notPrepaid;
    }

    public static @NotNull Collection<OrderPaymentEvent> getOrderPaymentEventsByCloseTime(@NotNull Date startClosingTime,
                                                                                          @Nullable Date endClosingTime) {
        List<OrderPaymentEvent> notPrepaid = TypedCriteria.forClass(OrderPaymentEvent.class)
                .add(getCloseTimeCriterion(startClosingTime, endClosingTime))
                .list();

        return notPrepaid;
    }

    /**
     * A null end date leaves the range open, so every event closed at or after the start matches.
     * Otherwise both dates bound the range through betweenIncludingLower.
     */
    private static Criterion getCloseTimeCriterion(@NotNull Date startClosingTime, @Nullable Date endClosingTime) {
        Criterion criterion;
        if (endClosingTime == null) {
            criterion = CLOSE_TIME.greaterOrEquals(startClosingTime);
        } else {
            criterion = CLOSE_TIME.betweenIncludingLower(startClosingTime, endClosingTime);
        }

        return criterion;
    }

    /**
     * @param groupOrdersId - список ID сводных заказов
     * @return - платежи, которые относятся к заданным сводным заказам
     */
    public static Collection<OrderPaymentEvent> getOrderPaymentEventsByGroupOrderId(@NotNull Collection<Guid> groupOrdersId) {
        // The ids are handed to PropertyUtil.split1, which runs this IN query once for each
        // sub-list it produces and returns its result.
        return PropertyUtil.split1(groupOrdersId, subList -> {
            return TypedCriteria.forClass(OrderPaymentEvent.class)
                    .add(GROUP_ORDER_ID.isIn(subList))
                    .list();
        });
    }

    /**
     * Loads transactions for the given orders through the TransactionsDao from the service
     * locator. It keeps every type except PREPAY, so prepayments never appear in the result.
     */
    public static @NotNull Collection<? extends OrderPaymentTransaction> getOrderPaymentTransactionsByOrdersIds(@NotNull Collection<Guid> ordersIds) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        Collection<? extends OrderPaymentTransaction> payments = transactionsDao.getByOrderIds(ordersIds)
                .stream()
                .filter(it -> it.getType() != TransactionType.PREPAY)
                .collect(Collectors.toList());

        return payments;
    }

    /**
     * Posts nothing when the cafe has no NDS account. Otherwise it computes the NDS part of
     * totalSum with StoreUtil.getSumNds and saves one NDS_SALES transaction, dated now, from the
     * NDS account to the sales NDS account.
     */
    public static void processNds(@NotNull BigDecimal totalSum, @NotNull BigDecimal ndsRate, boolean forStorno) {
        if (CafeSetup.getCafe().getNdsAccount() == null) {
            return;
        }

        BigDecimal ndsSum = StoreUtil.getSumNds(totalSum, ndsRate);
        // For a storno the same amount is posted negated, which offsets the earlier sale posting.
        if (forStorno) {
            ndsSum = ndsSum.negate();
        }

        new AccountingTransaction(new Date(), TransactionType.NDS_SALES,
                new AccountingTransactionPart(CafeSetup.getCafe().getNdsAccount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSalesNdsAccount()),
                ndsSum).save();
    }

    /**
     * Returns an account only when there is exactly one payment and it is non-cash. A null list,
     * an empty list, two or more payments, or any other payment type all give null.
     */
    public static Account getPaymentTypeRevenueAccount(List<OrderPaymentTransaction> orderPaymentTransactions) {
        Account revenueAccount = null;

        if (orderPaymentTransactions != null && orderPaymentTransactions.size() == 1) {
            OrderPaymentTransaction paymentTransaction = orderPaymentTransactions.get(0);
            if (paymentTransaction.getPaymentType() instanceof NonCashPaymentType) {
                NonCashPaymentType paymentType = (NonCashPaymentType) paymentTransaction.getPaymentType();
                revenueAccount = paymentType.getRevenueAccount();
            }
        }

        return revenueAccount;
    }

    public static void updatePaymentSystemAccount(
            ItemSaleEvent oneEvent,
            Account paymentTypeRevenueAccount
    ) {
        // Fills the account only when the event has none yet, so an existing account is never
        // overwritten, and a null account is ignored.
        if (paymentTypeRevenueAccount != null && oneEvent.getPaymentSystemAccount() == null) {
            oneEvent.setPaymentSystemAccount(paymentTypeRevenueAccount);
        }
    }

    public static BigDecimal applyDiscountAndIncrease(
            BigDecimal sum,
            BigDecimal discountPercent,
            BigDecimal increasePercent
    ) {
        // The two percentages are summed and applied in one call. For example, a discount of 10
        // and an increase of 5 pass 15 to Discount.apply.
        return Discount.apply(sum, discountPercent.add(increasePercent));
    }
}
