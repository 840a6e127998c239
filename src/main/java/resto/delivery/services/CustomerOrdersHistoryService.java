/*
 * Serves a remote operation that loads a customer's closed delivery orders and counts how often
 * each dish appears across them. The orders are optionally capped by a configured maximum and
 * copied into the result unchanged. Their live, non-aggregated items are then grouped into a
 * per-dish map, and each entry of that map becomes one item of the same result's preferred-dishes
 * list.
 */
package resto.delivery.services;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.services.history.CustomerOrdersHistoryResult;
import resto.delivery.services.history.CustomerPreferredDishesItemResult;
import resto.delivery.services.history.PreferredDishesItem;
import resto.delivery.services.history.PreferredDishesItemValues;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "customerOrdersHistory")
@RefuseWhileStarting
public class CustomerOrdersHistoryService {

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    public static @NotNull CustomerOrdersHistoryResult loadCustomerOrdersHistory(@Arg("customerId") @NotNull Guid customerId) {
        final DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        final CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        Customer customer = customerDao.getCustomerById(customerId);

        // The cap applies only when the property switch is on; otherwise null is passed and the
        // number of rows is left to the DAO.
        Integer maxResults = restoProperties.isEnableCustomerDeliveryHistoryMaxResults() ? restoProperties.getCustomerDeliveryHistoryMaxResults() : null;
        List<DeliveryOrder> abstractDeliveryOrders = deliveryOrdersDao.getCustomerClosedDeliveryOrders(customer, maxResults);

        CustomerOrdersHistoryResult result = new CustomerOrdersHistoryResult();
        result.getDeliveryOrders().addAll(abstractDeliveryOrders);

        // Grouping relies on PreferredDishesItem equality and hashing: items that build equal keys
        // share one values object, which increase() updates once per occurrence.
        Map<PreferredDishesItem, PreferredDishesItemValues> preferredDishes = Maps.newHashMap();
        for (DeliveryOrder order : abstractDeliveryOrders) {
            for (DeliveryOrderItem item : order.getItems()) {
                // Deleted items and items carrying an aggregation id are not counted, so an item
                // that belongs to an aggregation never adds to a dish's tally.
                if (!item.isDeleted() && (item.getOrderItemsAggregationId() == null)) {
                    PreferredDishesItem currentDish = new PreferredDishesItem(item);
                    PreferredDishesItemValues findResult = preferredDishes.get(currentDish);
                    // The first sighting of a dish creates and stores its accumulator before the
                    // shared increase below.
                    if (findResult == null) {
                        findResult = new PreferredDishesItemValues();
                        preferredDishes.put(currentDish, findResult);
                    }
                    findResult.increase(item);
                }
            }
        }

        // One result entry per distinct dish; HashMap iteration order means the list has no
        // defined order.
        for (Map.Entry<PreferredDishesItem, PreferredDishesItemValues> preferredDish : preferredDishes.entrySet()) {
            CustomerPreferredDishesItemResult customerPreferredDishesItemResult = new CustomerPreferredDishesItemResult(preferredDish.getKey(), preferredDish.getValue());
            result.getCustomerPreferredDishes().add(customerPreferredDishesItemResult);
        }

        return result;
    }
}
