/*
 * Keeps, in one persisted singleton, a map from order id to customer id for orders that have no
 * payment event yet, and hands each customer over once the order's OrderPaymentEvent exists.
 * saveOrderCustomer either writes straight to an existing event or parks the customer in the map.
 * restoreOrderCustomer later moves a parked customer onto the event and drops the map entry. Every
 * change to the map is bracketed by updating(), a fresh modified date and update() on this entity.
 */
package resto.front.compatibility;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;
import resto.utils.log4j.RestoLogger;

/**
 * Буфер клиентов чеков
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class OrderCustomerPersistentBuffer extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected OrderCustomerPersistentBuffer() {
        super(PredefinedGuids.ORDER_CUSTOMER_PERSISTENT_BUFFER.getId());
    }

    /**
     * Returns the single buffer stored under its predefined id, creating it with the current time
     * as its creation date only when none exists yet.
     */
    @Transactional
    public static OrderCustomerPersistentBuffer getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getOrCreateSingleton(OrderCustomerPersistentBuffer.class, () -> {
            OrderCustomerPersistentBuffer buffer = new OrderCustomerPersistentBuffer();
            buffer.setCreated(new Date());
            return buffer;
        });
    }

    @Transactional
    public void saveOrderCustomer(@Nullable Guid orderId, WithCustomer entity) {
        Customer customer = entity.getCustomer();
        if (customer == null) {
            return;
        }
        // A customer without an order id has no key to be stored under, so it is only logged at
        // debug level and dropped.
        if (orderId == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot extract customer from entity customer %s: %s", customer, entity));
            }
            return;
        }
        Guid customerId = customer.getId();
        OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        OrderPaymentEvent order = dao.getByOrderId(orderId);
        // With no payment event yet, the customer is parked. put replaces any customer already
        // parked for this order, so only the latest one is kept: saving A and then B for the same
        // order leaves B and logs "existing".
        if (order == null) {
            updating();
            this.setModified(new Date());
            Guid savedCustomerId = getCustomerIds().put(orderId, customer.getId());
            this.update();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saved %s customer for orderId %s to buffer: %s extracted from entity %s. New buffer size: %d",
                        savedCustomerId == null ? "new" : "existing", orderId, customer, entity, getCustomerIds().size()));
            }
        } else if (!order.getCustomerIds().contains(customerId)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Adding to orderId %s new %s from %s", orderId, customer, entity));
            }
            // The event already exists, so the buffer is bypassed and the customer goes straight
            // onto the event, with true passed as the flag.
            order.addCustomerIfNecessary(customerId, true);
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Order with id %s already contains %s from %s", orderId, customer, entity));
            }
        }
    }

    @Transactional
    public void restoreOrderCustomer(OrderPaymentEvent order, boolean update) {
        // Does nothing when no customer is parked for this order. Otherwise the entry is removed
        // first, whether or not the event already lists the customer, so each parked customer is
        // handed over at most once.
        Guid customerId = getCustomerIds().get(order.getOrderId());
        if (customerId != null) {
            this.updating();
            this.setModified(new Date());
            getCustomerIds().remove(order.getOrderId());
            this.update();
            if (order.getCustomerIds().contains(customerId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Deleted previously saved customerId %s from buffer: it is already present in %s. New buffer size: %d",
                            customerId, order, getCustomerIds().size()));
                }
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Adding previously saved customerId %s to %s. New buffer size: %d",
                        customerId, order, getCustomerIds().size()));
            }
            // With update true, the addition is wrapped in the event's own updating() and update()
            // calls; with false the customer is added without that bracket.
            if (update) {
                order.updating();
            }
            order.addCustomerIfNecessary(customerId, update);
            if (update) {
                order.update();
            }
        }
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + String.format(" (%d entities)", customerIds.size());
    }

    /**
     * Sorted map from order id to parked customer id. The getter exposes it directly, and
     * toStringOverride reports its size.
     */
    @NotNull @org.jetbrains.annotations.NotNull private final Map<Guid, Guid> customerIds = new TreeMap<>();

    @org.jetbrains.annotations.NotNull
    public Map<Guid, Guid> getCustomerIds() {
        return customerIds;
    }
}
