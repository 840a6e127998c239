/*
 * Turns back-office delivery orders into the mobile order DTO by copying plain fields, formatting
 * dates as text and mapping items, modifiers, payments, discounts, customer and terminal into
 * their mobile types. The top-level convert calls the smaller item, modifier, product and customer
 * converters, and products are reduced to their name alone. Optional parts (customer, cancel time,
 * operator, terminal, coordinates, discounts) are set only when present, so absent ones keep the
 * DTO defaults.
 */
package resto.iikonet.mobiledelivery;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.customer.CustomerDto;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;
import resto.front.address.DeliveryAddress;
import resto.front.customer.Customer;
import resto.front.delivery.DeliveryProblem;
import resto.frontDelivery.converters.DeliveryOrderConverter;
import resto.frontDelivery.dto.order.DeliveryProblemDto;
import resto.iikonet.mobiledelivery.dto.DeliveryTerminalDto;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryDiscount;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryOrder;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryOrderItem;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryOrderItemModifier;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryProduct;
import resto.iikonet.orders.Address;
import resto.iikonet.orders.CoordinatesInfo;
import resto.iikonet.orders.payments.DeliveryPaymentItem;
import resto.utils.DateUtils;

public class MobileOrderConvert {
    public static MobileDeliveryOrder convert(DeliveryOrder deliveryOrder) {
        MobileDeliveryOrder mobileDeliveryOrder = new MobileDeliveryOrder();

        // The order id is sent as a plain UUID rather than the internal id type.
        mobileDeliveryOrder.setDeliveryId(deliveryOrder.getId().toUUID());
        mobileDeliveryOrder.setAddress(convertAddress(deliveryOrder.getAddress()));
        mobileDeliveryOrder.setComment(deliveryOrder.getComment());
        if (deliveryOrder.getCustomer() != null) {
            mobileDeliveryOrder.setCustomer(convertCustomer(deliveryOrder.getCustomer()));
        }
        mobileDeliveryOrder.setCustomerName(deliveryOrder.getCustomerName());
        // The delivery date is formatted without a null check, so every order passed in must have
        // one; the cancel time below is formatted only when set.
        mobileDeliveryOrder.setDeliveryDate(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(deliveryOrder.getDeliveryDate()));
        if (deliveryOrder.getCancelTime() != null) {
            mobileDeliveryOrder.setCancelTime(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(deliveryOrder.getCancelTime()));
        }
        mobileDeliveryOrder.setDeliveryStatus(DeliveryOrderConverter.createDeliveryStatusDto(deliveryOrder.getDeliveryStatus()));
        mobileDeliveryOrder.setOrderSum(deliveryOrder.getOrderSum());
        mobileDeliveryOrder.setPhoneNumber(deliveryOrder.getPhoneNumber());
        mobileDeliveryOrder.setDeliveryNumber(deliveryOrder.getDeliveryNumber());
        mobileDeliveryOrder.setRevision(deliveryOrder.getRevision());
        mobileDeliveryOrder.setIndexInCourierRoute(deliveryOrder.getIndexInCourierRoute());
        DeliveryProblem problem = deliveryOrder.getProblem();
        // The problem is read without a null check, so the order must carry a problem object; both
        // its text and its has-problem flag are copied.
        mobileDeliveryOrder.setProblem(new DeliveryProblemDto(problem.getProblem(), problem.hasProblem()));

        if (deliveryOrder.getDeliveryOperator() != null) {
            mobileDeliveryOrder.setDeliveryOperator(deliveryOrder.getDeliveryOperator().getName());
        }

        if (deliveryOrder.getDeliveryTerminal() != null) {
            DeliveryTerminalDto deliveryTerminal = new DeliveryTerminalDto();
            // A terminal's custom name wins unless it is blank; a custom name of only spaces,
            // empty or null falls back to the terminal's own name.
            deliveryTerminal.setName(StringUtils.isNotBlank(deliveryOrder.getDeliveryTerminal().getCustomName()) ?
                    deliveryOrder.getDeliveryTerminal().getCustomName() : deliveryOrder.getDeliveryTerminal().getName()
            );
            mobileDeliveryOrder.setDeliveryTerminal(deliveryTerminal);
        }

        List<MobileDeliveryOrderItem> items = deliveryOrder.getItems().stream()
                .map(MobileOrderConvert::convert).collect(Collectors.toList());
        // Each payment item is wrapped through the DeliveryPaymentItem constructor rather than
        // mapped field by field.
        List<DeliveryPaymentItem> paymentItems = deliveryOrder.getPaymentItems().stream()
                .map(DeliveryPaymentItem::new).collect(Collectors.toList());
        mobileDeliveryOrder.setItems(items);
        mobileDeliveryOrder.setPaymentItems(paymentItems);
        // Discounts are appended in the order's own sequence, each keeping its sum and card
        // number.
        for (DeliveryDiscount dd : deliveryOrder.getDiscounts()) {
            mobileDeliveryOrder.getDeliveryDiscounts().add(new MobileDeliveryDiscount(dd.getDiscountOrIncreaseSum(), dd.getCardNumber()));
        }
        // With two discounts, the total comes from the order's combined sum and the single
        // deliveryDiscount field holds only the first of them; with none, both stay unset.
        if (mobileDeliveryOrder.getDeliveryDiscounts().size() > 0) {
            mobileDeliveryOrder.setDiscountOrIncreaseSum(deliveryOrder.getTotalDiscountOrIncreaseSum());
            mobileDeliveryOrder.setDeliveryDiscount(mobileDeliveryOrder.getDeliveryDiscounts().get(0));
        }
        // A location is set only when both latitude and longitude exist; a lone coordinate is
        // dropped.
        if (deliveryOrder.getLatitude() != null && deliveryOrder.getLongitude() != null) {
            mobileDeliveryOrder.setOrderLocationInfo(new CoordinatesInfo(deliveryOrder.getLatitude(), deliveryOrder.getLongitude()));
        }
        return mobileDeliveryOrder;
    }

    /**
     * Delegates to Address.convert, so address mapping rules live there.
     */
    public static Address convertAddress(@NotNull DeliveryAddress deliveryAddress) {
        return Address.convert(deliveryAddress);
    }

    /**
     * Amount, price and status are copied as they are, and each modifier goes through
     * convertModifier in list order.
     */
    public static MobileDeliveryOrderItem convert(DeliveryOrderItem item) {
        MobileDeliveryOrderItem orderItem = new MobileDeliveryOrderItem();
        orderItem.setAmount(item.getAmount());
        List<MobileDeliveryOrderItemModifier> modifiers = item.getModifiers().stream()
                .map(MobileOrderConvert::convertModifier).collect(Collectors.toList());
        orderItem.setModifiers(modifiers);
        orderItem.setPrice(item.getPrice());
        orderItem.setProduct(convertProduct(item.getProduct()));
        orderItem.setStatus(item.getStatus());
        return orderItem;
    }

    /**
     * Price, amount and sum are copied, not recomputed, so the sum stays whatever the source
     * modifier held.
     */
    public static MobileDeliveryOrderItemModifier convertModifier(DeliveryOrderItemModifier itemModifier) {
        MobileDeliveryOrderItemModifier modifier = new MobileDeliveryOrderItemModifier();
        modifier.setProduct(convertProduct(itemModifier.getProduct()));
        modifier.setPrice(itemModifier.getPrice());
        modifier.setAmount(itemModifier.getAmount());
        modifier.setSum(itemModifier.getSum());
        return modifier;
    }

    /**
     * Only the product name is copied; every other product field is left at the DTO default.
     */
    public static MobileDeliveryProduct convertProduct(Product product) {
        MobileDeliveryProduct deliveryProduct = new MobileDeliveryProduct();
        deliveryProduct.setName(product.getName());
        return deliveryProduct;
    }

    public static CustomerDto convertCustomer(Customer frontCustomer) {
        // The second argument is always passed as null, and only the first main phone and first
        // email are carried over.
        CustomerDto customer = CustomerDto.createCustomerDto(frontCustomer.getId().toUUID(), null, frontCustomer.getName(),
                frontCustomer.getSurname(), frontCustomer.getNick(), frontCustomer.getComment(), frontCustomer.getFirstMainPhone(),
                frontCustomer.getFirstEmail());
        return customer;
    }
}
