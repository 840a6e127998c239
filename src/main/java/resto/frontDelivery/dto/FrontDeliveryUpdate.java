/*
 * Carries one batch of delivery data for the front: delivery orders, ids of deliveries not
 * updated, a stop list, and optional terminal workload and delivery-duration data. Streets and
 * customers are not read from stored lists; they are rebuilt on each call by walking the delivery
 * orders, so they always match the orders held. Every constructor starts all collection fields as
 * new empty collections and the stop list as a fresh StopListDto. Only the workload and duration
 * fields can start out null.
 */
package resto.frontDelivery.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.customer.AddressDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.stopList.StopListDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.frontDelivery.dto.terminalDeliveryDurationDto.TerminalDeliveryDurationDto;
import resto.frontDelivery.dto.terminalWorkload.DeliveryTerminalWorkloadDto;

@DataClass
public class FrontDeliveryUpdate {
    @NotNull
    @Deprecated
    @org.jetbrains.annotations.NotNull
    private final Collection<StreetDto> streets;
    @NotNull
    @Deprecated
    @org.jetbrains.annotations.NotNull
    private final Collection<CustomerDto> customers;
    @NotNull
    @Deprecated
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Date> cookingStartTimeDates;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<DeliveryOrderDto> deliveryOrders;
    /**
     * No constructor adds to this list, and the getter returns the live list, so callers fill it
     * in place.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Guid> notUpdatedDeliveries;

    @org.jetbrains.annotations.NotNull
    public Collection<Guid> getNotUpdatedDeliveries() {
        return notUpdatedDeliveries;
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private StopListDto stopList;
    /**
     * Null until setDeliveryTerminalWorkload is called, and null may be set back later.
     */
    @Nullable
    private DeliveryTerminalWorkloadDto deliveryTerminalWorkload;
    @Nullable
    private TerminalDeliveryDurationDto terminalDeliveryDuration;

    @org.jetbrains.annotations.NotNull
    public Set<StreetDto> getStreets() {
        // A hash set drops duplicates by StreetDto equality, so a street shared by several
        // addresses or orders appears once, and the result does not keep the order of the orders.
        Set<StreetDto> result = Sets.newHashSet();
        // Each order gives up to three sources: its delivery address, every address of its
        // customer, and every address of its customers with organization details. Null streets are
        // skipped at each source.
        for(DeliveryOrderDto deliveryOrderDto : deliveryOrders ){
            if(deliveryOrderDto.getAddress() != null) {
                if (deliveryOrderDto.getAddress().getStreet() != null)
                    result.add(deliveryOrderDto.getAddress().getStreet());
            }

            if(deliveryOrderDto.getCustomer() != null){
                for(AddressDto addressDto : deliveryOrderDto.getCustomer().getAddresses()) {
                    if(addressDto.getStreet() != null)
                        result.add(addressDto.getStreet());
                }
            }

            if(deliveryOrderDto.getCustomersWithOrganizationDetailsInfo() != null) {
                for (CustomerDto customer : deliveryOrderDto.getCustomersWithOrganizationDetailsInfo()) {
                    for(AddressDto addressDto : customer.getAddresses()) {
                        if(addressDto.getStreet() != null)
                            result.add(addressDto.getStreet());
                    }
                }
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Set<CustomerDto> getCustomers() {
        // Example: two orders by the same customer, where one also lists that customer among its
        // organization-detail customers, give a one-entry set if those CustomerDto objects are
        // equal.
        Set<CustomerDto> result = Sets.newHashSet();
        for(DeliveryOrderDto deliveryOrderDto : deliveryOrders ){
            if(deliveryOrderDto.getCustomer() != null)
                result.add(deliveryOrderDto.getCustomer());

            // This list may be null on an order, so it is checked before iterating.
            if(deliveryOrderDto.getCustomersWithOrganizationDetailsInfo() != null) {
                for (CustomerDto customer : deliveryOrderDto.getCustomersWithOrganizationDetailsInfo()) {
                    result.add(customer);
                }
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<DeliveryOrderDto> getDeliveryOrders() {
        // Returns the live list, not a copy, so changes made through it show up in later
        // getStreets and getCustomers results.
        return deliveryOrders;
    }

    @org.jetbrains.annotations.NotNull
    public StopListDto getStopList() {
        return stopList;
    }

    @ConstructorWithoutArgs(publicInSharp = true)
    public FrontDeliveryUpdate() {
        this.streets = Lists.newArrayList();
        this.customers = Lists.newArrayList();
        this.cookingStartTimeDates = Maps.newHashMap();
        this.deliveryOrders = Lists.newArrayList();
        this.notUpdatedDeliveries = Lists.newArrayList();
        this.stopList = new StopListDto();
    }

    public FrontDeliveryUpdate(@org.jetbrains.annotations.NotNull final Collection<DeliveryOrderDto> deliveryOrders) {
        this.streets = Lists.newArrayList();
        this.customers = Lists.newArrayList();
        this.cookingStartTimeDates = Maps.newHashMap();
        this.deliveryOrders = Lists.newArrayList();
        this.notUpdatedDeliveries = Lists.newArrayList();
        this.stopList = new StopListDto();
        // The given orders are added to this object's own list, so later changes to the caller's
        // collection don't reach it. The order objects themselves are shared.
        this.deliveryOrders.addAll(deliveryOrders);
    }

    public FrontDeliveryUpdate(@org.jetbrains.annotations.NotNull StopListDto stopList){
        this.streets = Lists.newArrayList();
        this.customers = Lists.newArrayList();
        this.cookingStartTimeDates = Maps.newHashMap();
        this.deliveryOrders = Lists.newArrayList();
        this.notUpdatedDeliveries = Lists.newArrayList();
        this.stopList = new StopListDto();
        this.stopList = stopList;
    }

    @Nullable
    public DeliveryTerminalWorkloadDto getDeliveryTerminalWorkload() {
        return deliveryTerminalWorkload;
    }

    @Nullable
    public TerminalDeliveryDurationDto getTerminalDeliveryDuration() {
        return terminalDeliveryDuration;
    }

    public void setDeliveryTerminalWorkload(@Nullable DeliveryTerminalWorkloadDto deliveryTerminalWorkload) {
        this.deliveryTerminalWorkload = deliveryTerminalWorkload;
    }
}
