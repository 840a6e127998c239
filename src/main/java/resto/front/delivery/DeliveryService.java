/*
 * Exposes delivery operations as a remote service named "delivery" and converts Delivery entities
 * to DTOs. convertToDto sends deliveries without an order straight to plain DTOs. It keys the rest
 * by order id and runs one grouped query over prepayment transactions, and fillAmountMaps writes
 * each order's summed amount onto its DTO.
 */
package resto.front.delivery;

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
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.rpc.RemoteService;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@RemoteService(name = "delivery")
public class DeliveryService {

    /**
     * Sums transaction amounts grouped by order id, so each result row carries one order's total
     * together with its id for lookup.
     */
    private static final TypedProjection<Decimal> SUM_PROJECTION = OrderPaymentTransaction.SUM.typedSum();
    private static final TypedProjection<Guid> ORDER_ID_PROJECTION = OrderPaymentTransaction.ORDER_ID.typedGroupValue();

    @Op
    public static void updateDeliveryCancelCauses(@Arg("causes") List<ByValue<DeliveryCancelCause>> deliveryCancelCauses) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<DeliveryCancelCause> causeByValue : deliveryCancelCauses) {
            final DeliveryCancelCause deliveryCancelCause = causeByValue.value();
            em.mergeSaveOrUpdate(deliveryCancelCause);
        }
    }

    @NotNull
    public static Collection<DeliveryDto> convertToDto(@NotNull Collection<Delivery> deliveries) {
        if (deliveries.isEmpty()) return Lists.newArrayList();

        ListMultimap<Guid, DeliveryDto> deliveriesByOrderId = ArrayListMultimap.create();
        List<DeliveryDto> result = Lists.newArrayList();

        for(Delivery delivery: deliveries) {
            // A delivery without an order has no prepayments to look up, so it is added to the
            // result as it is.
            if (delivery.getOrderId() == null) {
                result.add(new DeliveryDto(delivery));
                continue;
            } else {
                DeliveryDto deliveryDto = new DeliveryDto(delivery);
                // Deliveries that share an order id are all kept under that id.
                deliveriesByOrderId.put(delivery.getOrderId(), deliveryDto);
            }
        }

        ProjectionBuilder pb = new ProjectionBuilder().append(SUM_PROJECTION).append(ORDER_ID_PROJECTION);
        // split1 runs the query once per batch of order ids and collects the rows; PREPAY and
        // PREPAY_RETURN transactions are summed together.
        List<CriteriaResult> queryResult = PropertyUtil.split1(deliveriesByOrderId.keySet(), (PropertyValues<Guid> orderIds) -> {
            Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class)
                    .add(OrderPaymentTransaction.ORDER_ID.isIn(orderIds))
                    .add(OrderPaymentTransaction.TYPE.isIn(TransactionType.PREPAY, TransactionType.PREPAY_RETURN));
            return pb.buildAndList(criteria);
        });
        fillAmountMaps(queryResult, deliveriesByOrderId);
        // Order-linked DTOs come after the order-less ones, in HashMap iteration order, so the
        // input order is not kept.
        result.addAll(deliveriesByOrderId.values());

        return result;
    }

    /**
     * guardNulls turns a null sum into zero. Orders with no prepayment transactions produce no row
     * and keep whatever prepay sum their DTO was built with.
     */
    private static void fillAmountMaps(Iterable<CriteriaResult> queryResult, ListMultimap<Guid, DeliveryDto> withPrepaySums) {
        for (CriteriaResult r: queryResult) {
            BigDecimal sumPrepay = DecimalUtils.guardNulls(r.get(SUM_PROJECTION)).toBigDecimal();
            final Guid orderId = r.get(ORDER_ID_PROJECTION);
            for (DeliveryDto deliveryDto : withPrepaySums.get(orderId)) {
                deliveryDto.setPrepaySum(sumPrepay);
            }
        }
    }

}
