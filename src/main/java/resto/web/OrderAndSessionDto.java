/*
 * The sales events of a set of orders or sessions for the client: per order id its payment, sale
 * and transaction events (pay-ins and pay-outs under the key Guid.named("PayInOut")), the close
 * events of the sessions and the VAT invoice data per order id.
 */
package resto.web;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.vatinvoice.dto.OrderVatInvoiceCustomerDto;
import resto.db.DataClass;
import resto.db.Guid;
import resto.event.RestoEvent;

@DataClass
public class OrderAndSessionDto {

    @NotNull
    private Map<Guid, Collection<RestoEvent>> orderEvents;

    @NotNull
    private Collection<CloseSessionEvent> closeSessionEvents;

    @NotNull
    private Map<Guid, OrderVatInvoiceCustomerDto> vatInvoices;

    protected OrderAndSessionDto() {
    }

    public OrderAndSessionDto(@NotNull Map<Guid, Collection<RestoEvent>> orderEvents,
                              @NotNull Collection<CloseSessionEvent> closeSessionEvents,
                              @NotNull Map<Guid, OrderVatInvoiceCustomerDto> vatInvoices) {
        this.orderEvents = orderEvents;
        this.closeSessionEvents = closeSessionEvents;
        this.vatInvoices = vatInvoices;
    }

    @NotNull
    public Map<Guid, Collection<RestoEvent>> getOrderEvents() {
        return orderEvents;
    }

    @NotNull
    public Collection<CloseSessionEvent> getCloseSessionEvents() {
        return closeSessionEvents;
    }

    @NotNull
    public Map<Guid, OrderVatInvoiceCustomerDto> getVatInvoices() {
        return vatInvoices;
    }
}
