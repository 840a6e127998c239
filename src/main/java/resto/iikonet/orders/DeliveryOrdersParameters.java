/*
 * Parameters of the cloud service's request for delivery orders: the delivery terminal (optional),
 * the period and the statuses wanted (optional).
 */
package resto.iikonet.orders;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DeliveryOrdersParameters {
    @Nullable
    private String deliveryTerminalId;
    private Date dateFrom;
    private Date dateTo;
    @Nullable
    private List<String> deliveryStatus;

    @Nullable
    public String getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    @Nullable
    public List<String> getDeliveryStatus() {
        return deliveryStatus;
    }
}
