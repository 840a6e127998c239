/*
 * Payment facts shared by exports: the number each payment group has in exported data (1 cash,
 * 2 bank cards, 3 write-off, 4 credit and other non-cash payments).
 */
package resto.front.payment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PaymentService {

    private static final Map<PaymentGroup, Integer> PAYMENT_GROUP_LOCAL_IDS;

    static {
        Map<PaymentGroup, Integer> ids = new EnumMap<>(PaymentGroup.class);
        ids.put(PaymentGroup.CASH, 1);
        ids.put(PaymentGroup.CARD, 2);
        ids.put(PaymentGroup.WRITEOFF, 3);
        ids.put(PaymentGroup.NON_CASH, 4);
        PAYMENT_GROUP_LOCAL_IDS = Collections.unmodifiableMap(ids);
    }

    @NotNull
    public Map<PaymentGroup, Integer> getPaymentGroupLocalIds() {
        return PAYMENT_GROUP_LOCAL_IDS;
    }
}
