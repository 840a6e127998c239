package resto.incentive.transformer;

import java.util.Date;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

import resto.db.Guid;
import resto.incentive.context.SimpleCalculationOrderPaymentEvent;

public class CalculationOrderPaymentEventResultTransformer implements ResultTransformer {
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        Guid sessionId = (Guid) tuple[0];
        Guid orderId = (Guid) tuple[1];
        // a null flag counts as not storned, as OrderPaymentEvent.isStorned reads it
        boolean storned = Boolean.TRUE.equals(tuple[2]);
        Date closeTime = (Date) tuple[3];
        boolean delivery = (boolean) tuple[4];
        Date openTime = (Date) tuple[5];
        Guid waiterId = (Guid) tuple[6];
        Guid id = (Guid) tuple[7];

        return new SimpleCalculationOrderPaymentEvent(sessionId, orderId, storned, closeTime, delivery, openTime,
            waiterId, id);
    }

    @Override
    public List transformList(List collection) {
        return collection;
    }
}
