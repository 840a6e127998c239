/*
 * Builds a past-order group reference from a live OrderGroupInfo, keeping only its order id and
 * number, and returns null when the source is incomplete.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.OrderGroupInfo;

@DataClass
public class PastOrderGroupInfo extends PastOrderGroupSourceInfo {

    @ConstructorWithoutArgs
    protected PastOrderGroupInfo() {
    }

    private PastOrderGroupInfo(@NotNull Guid orderId, int orderNum) {
        super(orderId, orderNum);
    }

    public static @Nullable PastOrderGroupInfo from (@Nullable OrderGroupInfo orderGroupInfo) {
        // Null is returned here instead of throwing, so callers must check the result; the null
        // check on getOrderNum also stops the unboxing to int in the next line from failing.
        if ((orderGroupInfo == null) || (orderGroupInfo.getOrderId()==null) || (orderGroupInfo.getOrderNum()==null))
            return null;
        return new PastOrderGroupInfo(orderGroupInfo.getOrderId(), orderGroupInfo.getOrderNum());
    }
}
