/*
 * Turns each five-column Hibernate result row into a SimpleCalculationDelivery, reading the values
 * only by position and ignoring the aliases. The query must therefore select the order, courier,
 * delivery operator, status and actual time in exactly that order. The finished list is passed
 * through Hibernate's DistinctResultTransformer rather than returned unchanged.
 */
package resto.incentive.transformer;

import java.util.Date;
import java.util.List;

import org.hibernate.transform.DistinctResultTransformer;
import org.hibernate.transform.ResultTransformer;

import resto.db.Guid;
import resto.front.delivery.DeliveryStatus;
import resto.incentive.context.SimpleCalculationDelivery;

public class CalculationDeliveryResultTransformer implements ResultTransformer {
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // A reordered or retyped column in the query makes these positional casts throw
        // ClassCastException.
        Guid orderId = (Guid) tuple[0];
        Guid courierId = (Guid) tuple[1];
        Guid deliveryOperatorId = (Guid) tuple[2];
        DeliveryStatus deliveryStatus = (DeliveryStatus) tuple[3];
        Date actualTime = (Date) tuple[4];

        return new SimpleCalculationDelivery(orderId, courierId, deliveryOperatorId, deliveryStatus, actualTime);
    }

    @Override
    public List transformList(List collection) {
        return DistinctResultTransformer.INSTANCE.transformList(collection);
    }
}
