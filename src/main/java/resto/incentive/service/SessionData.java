/*
 * Groups the data recorded for one closed session: its close event together with the order
 * payments, item sales and deliveries in it. All fields are final and set only by the
 * constructors. FUNCTION_SESSION_EVENT lets collections of these be indexed or transformed by
 * their close event.
 */
package resto.incentive.service;

import com.google.common.base.Function;

import java.util.Collection;

import resto.back.sales.CloseSessionEvent;
import resto.incentive.context.CalculationDelivery;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;

public class SessionData
{
    public static final Function<SessionData, CloseSessionEvent> FUNCTION_SESSION_EVENT = SessionData::getCloseEvent;

    private final CloseSessionEvent closeEvent;
    private final Collection<CalculationOrderPaymentEvent> orders;
    private final Collection<CalculationItemSaleEvent> dishes;
    private final Collection<CalculationDelivery> deliveries;

    /**
     * Leaves every field null, so each getter returns null for an instance built this way.
     */
    public SessionData()
    {
        closeEvent = null;
        orders = null;
        dishes = null;
        deliveries = null;
    }

    public SessionData(CloseSessionEvent closeEvent, Collection<CalculationOrderPaymentEvent> orders, Collection<CalculationItemSaleEvent> dishes, Collection<CalculationDelivery> deliveries)
    {
        this.closeEvent = closeEvent;
        this.orders = orders;
        this.dishes = dishes;
        this.deliveries = deliveries;
    }

    public CloseSessionEvent getCloseEvent()
    {
        return closeEvent;
    }

    public Collection<CalculationOrderPaymentEvent> getOrders()
    {
        return orders;
    }

    public Collection<CalculationItemSaleEvent> getDishes()
    {
        return dishes;
    }

    public Collection<CalculationDelivery> getDeliveries()
    {
        return deliveries;
    }

    @Override
    public String toString()
    {
        // The text representation is the close event's own representation.
        return String.valueOf(closeEvent);
    }
}
