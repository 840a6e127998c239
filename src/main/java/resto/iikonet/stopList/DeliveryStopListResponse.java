/*
 * The delivery stop list sent to the cloud service.
 */
package resto.iikonet.stopList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeliveryStopListResponse {
    @NotNull
    private final List<DeliveryStopListItem> items = new ArrayList<>();

    @NotNull
    public List<DeliveryStopListItem> getItems() {
        return items;
    }
}
