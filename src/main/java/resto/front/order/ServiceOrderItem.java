/*
 * Order item of a service performed through an outside system (for example an operation on a
 * payment card) rather than a dish: the operation is executed, and may be cancelled, by the item
 * itself, reporting the outcome to a callback.
 */
package resto.front.order;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

@DataClass
public abstract class ServiceOrderItem extends OrderItem {

    protected ServiceOrderItem() {
    }

    protected ServiceOrderItem(Guid id, Product serviceProduct, OrderGuest guest) {
        super(id, serviceProduct, guest);
    }

    /**
     * Performs the service of the item.
     */
    protected abstract void executeServiceOperation(Callback<AgentOkResult> callback);

    /**
     * Cancels the service performed earlier.
     */
    protected abstract void executeCancelOperation(Callback<AgentOkResult> callback);
}
