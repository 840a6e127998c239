/*
 * Converts banquet reserves to DTOs for the reports. Reserves of one order are keyed by the order
 * id, and one grouped query over the order's prepayment and prepayment-return transactions gives
 * the prepaid sum put on each DTO. A reserve without an order gets a DTO without a prepaid sum.
 */
package resto.back.reserves;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveDto;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * convertToDto keeps reserves without an order as plain DTOs. It files each reserve that has an
 * order under its order id, so one query serves all reserves of an order.
 */
public class ReservesService {

    private static final TypedProjection<Decimal> SUM_PROJECTION = OrderPaymentTransaction.SUM.typedSum();
    /**
     * Grouping by order id makes the query return one row per order, carrying that order's summed
     * payments.
     */
    private static final TypedProjection<Guid> ORDER_ID_PROJECTION = OrderPaymentTransaction.ORDER_ID.typedGroupValue();

    protected ReservesService() {
    }

    @NotNull
    public static Collection<ReserveDto> convertToDto(@NotNull Collection<Reserve> reserves) {
        List<ReserveDto> result = Lists.newArrayList();
        ListMultimap<Guid, ReserveDto> reservesByOrderId = ArrayListMultimap.create();
        for (Reserve reserve : reserves) {
            ReserveDto reserveDto = new ReserveDto(reserve);
            if (reserve.getOrderId() == null) {
                result.add(reserveDto);
            } else {
                reservesByOrderId.put(reserve.getOrderId(), reserveDto);
            }
        }
        // With no order to look up there is nothing to query, and result already holds every DTO.
        if (reservesByOrderId.isEmpty()) {
            return result;
        }

        ProjectionBuilder pb = new ProjectionBuilder().append(SUM_PROJECTION).append(ORDER_ID_PROJECTION);
        // split1 hands the order ids to the lambda as PropertyValues and returns the rows as one
        // list.
        List<CriteriaResult> queryResult = PropertyUtil.split1(reservesByOrderId.keySet(), (PropertyValues<Guid> orderIds) -> {
            Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class)
                    .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIds))
                    .add(OrderPaymentTransaction.TYPE.isIn(TransactionType.PREPAY, TransactionType.PREPAY_RETURN));
            return pb.buildAndList(criteria);
        });
        for (CriteriaResult row : queryResult) {
            // A null sum is read as zero before conversion.
            BigDecimal sumPrepay = DecimalUtils.guardNulls(row.get(SUM_PROJECTION)).toBigDecimal();
            // Every reserve of the order gets the same sum. An order without such transactions
            // returns no row, so its DTOs get no prepaid sum.
            for (ReserveDto reserveDto : reservesByOrderId.get(row.get(ORDER_ID_PROJECTION))) {
                reserveDto.setPrepaySum(sumPrepay);
            }
        }
        // DTOs of reserves with an order come after those without one. For example, reserve A
        // without an order and reserves B and C of one order give A, B, C.
        result.addAll(reservesByOrderId.values());
        return result;
    }
}
