/*
 * Translates between the assignation DTO types and the data types used to assign a delivery to a
 * terminal: convertRequest builds the service-side request, and convertResponse turns the
 * service's answer back into a DTO. Request conversion walks a tree: each order item goes through
 * convertOrderItem, which sends each of its modifiers through convertModifier, while the address
 * goes through convertAddress. All methods are static and keep no state, and every call creates
 * new target objects and lists. Scalars and value references are passed across unchanged.
 */
package resto.front.deliveryExternalAssignation.converter;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.deliveryExternalAssignation.data.Address;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalRequest;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalResponse;
import resto.front.deliveryExternalAssignation.data.OrderItem;
import resto.front.deliveryExternalAssignation.data.OrderItemModifier;
import resto.front.deliveryExternalAssignation.dto.AssignationAddress;
import resto.front.deliveryExternalAssignation.dto.AssignationOrderItem;
import resto.front.deliveryExternalAssignation.dto.AssignationOrderItemModifier;
import resto.front.deliveryExternalAssignation.dto.AssignationRequest;
import resto.front.deliveryExternalAssignation.dto.AssignationResponse;

public class DeliveryExternalAssignationConverter {
    /**
     * Builds a new request whose order-item list is a new ArrayList in the same iteration order as
     * the DTO's items. For example, two DTO items, the first with three modifiers, yield two
     * OrderItems, the first holding three OrderItemModifiers. Dates and sums are handed over as
     * the same references, with no parsing or rounding.
     */
    @NotNull
    public static AssignDeliveryToTerminalRequest convertRequest(AssignationRequest request) {
        AssignDeliveryToTerminalRequest serviceRequest = new AssignDeliveryToTerminalRequest();
        List<OrderItem> orderItems = Lists.newArrayList();
        // A null item collection from the DTO throws NullPointerException at this loop, while an
        // empty one yields an empty list, never null.
        for (AssignationOrderItem orderItem : request.getOrderItems()) {
            orderItems.add(convertOrderItem(orderItem));
        }
        serviceRequest.setOrderItems(orderItems);
        serviceRequest.setCourierDelivery(request.isCourierDelivery());
        // A missing address stays null in the service request rather than becoming an empty
        // Address.
        serviceRequest.setDeliveryAddress(convertAddress(request.getDeliveryAddress()));
        serviceRequest.setDeliveryDate(request.getDeliveryDate());
        serviceRequest.setDeliverySum(request.getDeliverySum());
        serviceRequest.setDiscountSum(request.getDiscountSum());
        serviceRequest.setForVerifying(request.isForVerifying());
        serviceRequest.setSelectedDeliveryTerminalId(request.getSelectedDeliveryTerminalId());
        return serviceRequest;
    }

    /**
     * Copies the verdict fields one to one and computes nothing, so a rejected answer keeps
     * whatever reject cause, duration, terminal id and coordinates the service set.
     */
    @NotNull
    public static AssignationResponse convertResponse(AssignDeliveryToTerminalResponse serviceResponse) {
        AssignationResponse assignationResponse = new AssignationResponse();
        assignationResponse.setAllowed(serviceResponse.isAllowed());
        assignationResponse.setRejectCause(serviceResponse.getRejectCause());
        assignationResponse.setDeliveryDurationInMinutes(serviceResponse.getDeliveryDurationInMinutes());
        assignationResponse.setDeliveryTerminalId(serviceResponse.getDeliveryTerminalId());
        assignationResponse.setAddressId(serviceResponse.getAddressId());
        assignationResponse.setLatitude(serviceResponse.getLatitude());
        assignationResponse.setLongitude(serviceResponse.getLongitude());
        return assignationResponse;
    }

    /**
     * Null input returns null, as the contract states, which keeps the address optional end to
     * end; otherwise every address part is copied unchanged.
     */
    @Contract("null -> null")
    @Nullable
    private static Address convertAddress(@Nullable AssignationAddress addressDto) {
        if (addressDto == null) {
            return null;
        }
        Address address = new Address();
        address.setRaw(addressDto.getRaw());
        address.setCity(addressDto.getCity());
        address.setStreet(addressDto.getStreet());
        address.setBuilding(addressDto.getBuilding());
        address.setHouse(addressDto.getHouse());
        return address;
    }

    @NotNull
    private static OrderItem convertOrderItem(AssignationOrderItem orderItemDto) {
        OrderItem orderItem = new OrderItem();
        orderItem.setId(orderItemDto.getId());
        orderItem.setProduct(orderItemDto.getProduct());
        orderItem.setAmount(orderItemDto.getAmount());
        List<OrderItemModifier> modifiers = Lists.newArrayList();
        // Same rule as the item loop: a null modifier collection throws NullPointerException, and
        // an empty one gives an item with an empty modifier list.
        for (AssignationOrderItemModifier modifierDto : orderItemDto.getModifiers()) {
            modifiers.add(convertModifier(modifierDto));
        }
        orderItem.setModifiers(modifiers);
        return orderItem;
    }

    @NotNull
    private static OrderItemModifier convertModifier(AssignationOrderItemModifier modifierDto) {
        OrderItemModifier modifier = new OrderItemModifier();
        modifier.setId(modifierDto.getId());
        modifier.setProduct(modifierDto.getProduct());
        modifier.setAmount(modifierDto.getAmount());
        return modifier;
    }
}
