/*
 * Turns an order's source info into a past-order record that keeps only the order id and order
 * number.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.OrderSourceInfo;

@DataClass
public class PastOrderSourceInfo extends PastOrderGroupSourceInfo {

    @ConstructorWithoutArgs
    protected PastOrderSourceInfo() {
    }

    private PastOrderSourceInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }

    /**
     * Returns null when the input, its id or its number is null. Otherwise it copies both values,
     * unboxing the number only after that check, so id G with number 15 yields a record of G and
     * 15.
     */
    public static @Nullable PastOrderSourceInfo from(@Nullable OrderSourceInfo orderSourceInfo) {
        if (orderSourceInfo == null || orderSourceInfo.getOrderId() == null || orderSourceInfo.getOrderNum() == null) {
            return null;
        }
        return new PastOrderSourceInfo(
                orderSourceInfo.getOrderId(),
                orderSourceInfo.getOrderNum()
        );
    }
}
