/*
 * Collects item sale events grouped per delivery and per banquet reservation, creating each
 * group's list on its first event; the getters expose the accumulated maps for reading.
 */
package resto.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.db.DataClass;
import resto.front.delivery.DeliveryDto;
import resto.front.reserve.ReserveDto;

@DataClass
public class BanquetDeliveryDishesReportInfo {
    /**
     * Keys rely on DeliveryDto and ReserveDto equality and hashing, so equal DTOs share one list;
     * events keep insertion order and duplicates are kept.
     */
    private Map<DeliveryDto, ArrayList<ItemSaleEvent>> deliveries = new HashMap<>();
    private Map<ReserveDto, ArrayList<ItemSaleEvent>> banquets = new HashMap<>();

    public void addDeliveryItemSaleEvents(@NotNull DeliveryDto deliveryDto,
                                          @NotNull ItemSaleEvent itemSaleEvent) {
        if (!deliveries.containsKey(deliveryDto)) {
            deliveries.put(deliveryDto, new ArrayList<>());
        }
        deliveries.get(deliveryDto).add(itemSaleEvent);
    }

    public void addBanquetItemSaleEvents(@NotNull ReserveDto reserveDto,
                                         @NotNull ItemSaleEvent itemSaleEvent) {
        if (!banquets.containsKey(reserveDto)) {
            banquets.put(reserveDto, new ArrayList<>());
        }
        banquets.get(reserveDto).add(itemSaleEvent);
    }

    /**
     * Returns the internal map itself, so changes made through it alter this report.
     */
    public Map<DeliveryDto, ArrayList<ItemSaleEvent>> getDeliveries() {
        return deliveries;
    }

    public Map<ReserveDto, ArrayList<ItemSaleEvent>> getBanquets() {
        return banquets;
    }
}
