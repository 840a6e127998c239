/*
 * Delivery order in full as sent to the courier mobile app: customer and address, times
 * ("dd.MM.yyyy HH:mm:ss"), status, sums, problem, terminal, items, payments, discounts and the
 * order's location.
 */
package resto.iikonet.mobiledelivery.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import resto.customer.CustomerDto;
import resto.frontDelivery.dto.order.DeliveryProblemDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.iikonet.orders.Address;
import resto.iikonet.orders.CoordinatesInfo;
import resto.iikonet.orders.payments.DeliveryPaymentItem;

/**
 * Carries the same id, status, problem, date, revision and route index as UpdateDeliveryOrderDto,
 * plus the customer, address, contents and payments. Only the fields with getters can be read
 * back: id, status, revision, route index, problem and the discount list. The rest are written
 * through setters only.
 */
public class MobileDeliveryOrder {
    private UUID deliveryId;
    private Address address;
    private String comment;
    private CustomerDto customer;
    private String customerName;
    private String deliveryDate;
    private String cancelTime;
    private DeliveryStatusDto deliveryStatus;
    private BigDecimal orderSum;
    private String phoneNumber;
    private String deliveryNumber;
    /**
     * A primitive int, so it is 0 until setRevision is called. Unlike the route index below, it
     * can never be null.
     */
    private int revision;
    /**
     * A boxed Integer, so it may be null. Assigning the getter's result to an int without a check
     * throws NullPointerException.
     */
    private Integer indexInCourierRoute;
    private DeliveryProblemDto problem;
    private String deliveryOperator;
    private DeliveryTerminalDto deliveryTerminal;
    private List<MobileDeliveryOrderItem> items;
    private List<DeliveryPaymentItem> paymentItems;
    /**
     * Kept apart from the sums inside deliveryDiscount and deliveryDiscounts; nothing in this
     * class keeps them in agreement.
     */
    private BigDecimal discountOrIncreaseSum;
    /**
     * The single-discount field is separate from the deliveryDiscounts list. Setting one leaves
     * the other unchanged.
     */
    private MobileDeliveryDiscount deliveryDiscount;
    private CoordinatesInfo orderLocationInfo;
    /**
     * The only field this class creates itself: it is final, starts empty and is never null. Since
     * there is no setter, callers fill it through getDeliveryDiscounts.
     */
    private final List<MobileDeliveryDiscount> deliveryDiscounts = new ArrayList<>();

    public UUID getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(UUID deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCustomer(CustomerDto customer) {
        this.customer = customer;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Takes the date already as text. No parsing or format check happens here, so the caller must
     * format it.
     */
    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * Null is stored as is, so an order with no cancel time carries null here.
     */
    public void setCancelTime(String cancelTime) {
        this.cancelTime = cancelTime;
    }

    public DeliveryStatusDto getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatusDto deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setOrderSum(BigDecimal orderSum) {
        this.orderSum = orderSum;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDeliveryNumber(String deliveryNumber) {
        this.deliveryNumber = deliveryNumber;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public Integer getIndexInCourierRoute() {
        return indexInCourierRoute;
    }

    public void setIndexInCourierRoute(Integer indexInCourierRoute) {
        this.indexInCourierRoute = indexInCourierRoute;
    }

    public DeliveryProblemDto getProblem() {
        return problem;
    }

    public void setProblem(DeliveryProblemDto problem) {
        this.problem = problem;
    }

    public void setDeliveryOperator(String deliveryOperator) {
        this.deliveryOperator = deliveryOperator;
    }

    public void setDeliveryTerminal(DeliveryTerminalDto deliveryTerminal) {
        this.deliveryTerminal = deliveryTerminal;
    }

    /**
     * Stores the caller's list, not a copy. A null list stays null instead of becoming empty.
     */
    public void setItems(List<MobileDeliveryOrderItem> items) {
        this.items = items;
    }

    public void setPaymentItems(List<DeliveryPaymentItem> paymentItems) {
        this.paymentItems = paymentItems;
    }

    public void setDiscountOrIncreaseSum(BigDecimal discountOrIncreaseSum) {
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    public void setDeliveryDiscount(MobileDeliveryDiscount deliveryDiscount) {
        this.deliveryDiscount = deliveryDiscount;
    }

    public void setOrderLocationInfo(CoordinatesInfo orderLocationInfo) {
        this.orderLocationInfo = orderLocationInfo;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this order.
     */
    public List<MobileDeliveryDiscount> getDeliveryDiscounts() {
        return deliveryDiscounts;
    }
}
