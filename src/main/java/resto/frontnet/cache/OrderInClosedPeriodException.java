/*
 * Signals that orders fall outside an opened period, and keeps the group and source order ids
 * involved so a handler can reload their payment events. loadOrdersFromDb does this in one
 * read-only session. It reads the events for the given ids, for the group, and for every order up
 * each source chain, keeping one event per order id.
 */
package resto.frontnet.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.RestoException;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

class OrderInClosedPeriodException extends RestoException {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Set<Guid> groupOrderIds;

    @NotNull
    private final Set<Guid> sourceOrderIds;

    /**
     * Both sets are kept by reference, not copied, and are also formatted into the message.
     */
    OrderInClosedPeriodException(@NotNull Set<Guid> groupOrderIds, @NotNull Set<Guid> sourceOrderIds) {
        super(Err.RMS_54628, null, "Orders not in opened period. groupOrderIds: %s, sourceOrderIds: %s", groupOrderIds, sourceOrderIds);
        this.groupOrderIds = groupOrderIds;
        this.sourceOrderIds = sourceOrderIds;
    }

    @NotTransacted
    @NotNull
    Set<OrderPaymentEvent> loadOrdersFromDb() {
        return HibernateSession.execReadonly(() -> {
            final OrderPaymentEventsDao dao = RestoServiceLocator.get(OrderPaymentEventsDao.class);

            // Insertion order is kept: events found by order id come first, then group events,
            // then source chains. guids tracks the order ids already taken, so the later queries
            // never add an order twice.
            final Set<OrderPaymentEvent> result = new LinkedHashSet<>(dao.getByOrderIds(groupOrderIds));
            final Set<Guid> guids = result.stream().map(OrderPaymentEvent::getOrderId).collect(Collectors.toSet());

            final Collection<OrderPaymentEvent> byGroupOrderIds = dao.getByGroupOrderIds(groupOrderIds);
            for (OrderPaymentEvent eventFromOtherGroup : byGroupOrderIds) {
                if (guids.add(eventFromOtherGroup.getOrderId())) {
                    result.add(eventFromOtherGroup);
                }
            }

            // walk up the chain of source orders, stopping on a cycle or a missing parent
            for (Guid sourceOrderId : sourceOrderIds) {
                // A fresh set for each starting id, so separate chains may pass through the same
                // orders, while a cycle such as A to B to A stops when A comes up again.
                final Set<Guid> parents = new HashSet<>();
                OrderPaymentEvent eventWithSource = dao.getByOrderId(sourceOrderId);
                while (eventWithSource != null && parents.add(eventWithSource.getOrderId())) {
                    if (guids.add(eventWithSource.getOrderId())) {
                        result.add(eventWithSource);
                    }
                    if (eventWithSource.getSourceOrder() == null || eventWithSource.getSourceOrder().getOrderId() == null)
                        break;

                    eventWithSource = dao.getByOrderId(eventWithSource.getSourceOrder().getOrderId());
                }
            }

            LOG.info.format("Orders loaded from DB: %s", result);

            return result;
        });
    }
}
