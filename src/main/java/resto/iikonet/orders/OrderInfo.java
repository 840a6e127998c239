/*
 * Holds one delivery order's data and fills it in two steps: the constructor fixes the order id
 * and creates four empty lists, then separate setters supply every other field. Several fields
 * marked @NotNull are explicitly null after construction, and opinion is never assigned there, so
 * their getters return null until the matching setter has run. Every Date setter stores the result
 * of DateUtils.copyDate. The items, guests and payments setters append to the lists this object
 * created, while setDiscounts swaps in the caller's list.
 */
package resto.iikonet.orders;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerDto;
import resto.front.delivery.DeliveryStatus;
import resto.iikonet.deliverySettings.deliveryTerminals.DeliveryTerminalInfo;
import resto.iikonet.orders.payments.DeliveryPaymentItem;
import resto.iikonet.rmsSettings.organizationUser.OrganizationUser;
import resto.iikonet.survey.DeliveryOpinion;
import resto.utils.DateUtils;

public class OrderInfo {
    // Идентификатор заказа
    @NotNull
    private final UUID orderId;
    // Идентификтор гостя
    private @Nullable
    UUID customerId;
    // Идентификатор связанной доставки
    private @Nullable
    UUID movedDeliveryId;
    /**
     * Set independently of customerId; setCustomer never updates customerId, and setCustomerId
     * never updates this field, so the two can disagree.
     */
    private @Nullable CustomerDto customer;
    private @Nullable String customerName;
    private @NotNull String customerPhone;
    // Место доставки
    private @Nullable Address address;
    private @NotNull String restaurantId;
    // Сумма заказа
    private @NotNull BigDecimal sum;
    // Сумма скидки
    private @NotNull BigDecimal discount;
    // Номер
    private @Nullable String number;
    // Строковый идентификатор статуса заказа
    private @NotNull String status;
    /**
     * Nothing in this class keeps status and statusCode consistent; each changes only through its
     * own setter.
     */
    private @NotNull
    DeliveryStatus statusCode;
    private @Nullable
    DeliveryCancelCauseInfo deliveryCancelCause;
    private @Nullable
    String deliveryCancelComment;
    private @Nullable OrderCourierInfo courierInfo;           // Информация о курьере
    private @Nullable CoordinatesInfo orderLocationInfo;      // Информация о местоположении заказа
    private @NotNull Date deliveryDate;
    private @Nullable Date actualTime;
    private @Nullable Date billTime;
    // Дата и время отмены заказа
    private @Nullable Date cancelTime;
    // Дата и время закрытия заказа
    private @Nullable Date closeTime;
    // Дата и время подтверждения заказа
    private @Nullable Date confirmTime;
    // Дата и время создания заказа
    private @NotNull Date createdTime;
    private @Nullable Date printTime;
    private @Nullable Date sendTime;
    private @Nullable Date cookingFinishTime;
    private @Nullable String comment;
    private @Nullable DeliveryProblemInfo problem;
    private @Nullable OrganizationUser operator;
    private @Nullable ConceptionInfo conception;
    private @Nullable MarketingSourceInfo marketingSource;
    /**
     * Boxed, so null means no duration was set, which is different from a duration of zero
     * minutes.
     */
    private @Nullable Long durationInMinutes;
    /**
     * Stays 0 until setPersonsCount runs, and splitBetweenPersons stays false until its setter
     * runs.
     */
    private int personsCount;
    private boolean splitBetweenPersons;
    // Состав заказа
    private @NotNull List<OrderItem> items;
    private @NotNull List<OrderGuest> guests;
    private @NotNull List<DeliveryPaymentItem> payments;
    private @NotNull List<DiscountInfo> discounts;
    // Идентификатор типа заказа
    private @Nullable OrderTypeInfo orderType;
    // Информация о ресторане доставки
    private @Nullable DeliveryTerminalInfo deliveryTerminal;
    // iikoCard5 Купон
    private @Nullable String iikoCard5Coupon;
    // Id реферера
    private @Nullable UUID referrerId;
    /**
     * Stored as a plain string; this class never parses or checks its content.
     */
    private @Nullable String customData;
    @NotNull
    private DeliveryOpinion opinion;

    /**
     * Only orderId is final and assigned here. The lists start empty so the appending setters have
     * something to add to. All other fields keep their Java defaults until their setters run.
     */
    public OrderInfo(@NotNull UUID orderId) {
        items = Lists.newArrayList();
        guests = Lists.newArrayList();
        payments = Lists.newArrayList();
        discounts = Lists.newArrayList();

        this.orderId = orderId;

        // Java would already make these fields null. Listing them shows which @NotNull fields stay
        // unset until setCustomerPhone, setRestaurantId, setSum, setDiscount, setStatus,
        // setDeliveryDate, setCreatedTime and setStatusCode are called.
        customerId = null;
        customer = null;
        customerPhone = null;
        restaurantId = null;
        sum = null;
        discount = null;
        status = null;
        deliveryDate = null;
        createdTime = null;
        statusCode = null;
    }

    //region Getters

    public @NotNull
    UUID getOrderId() {
        return orderId;
    }

    public @Nullable
    UUID getCustomerId() {
        return customerId;
    }

    public @Nullable
    UUID getMovedDeliveryId() {
        return movedDeliveryId;
    }

    public @Nullable
    String getCustomerName() {
        return customerName;
    }

    public @NotNull
    String getCustomerPhone() {
        // Returns null, despite the annotation, if setCustomerPhone was never called. The same
        // holds for the other @NotNull getters that the constructor leaves unset.
        return customerPhone;
    }

    public @NotNull String getRestaurantId() {
        return restaurantId;
    }

    /**
     * Holds whatever BigDecimal was last given to setSum. The class never derives it from items or
     * checks it against discount.
     */
    public @NotNull BigDecimal getSum() {
        return sum;
    }

    public @NotNull BigDecimal getDiscount() {
        return discount;
    }

    public @Nullable String getNumber() {
        return number;
    }

    public @NotNull String getStatus() {
        return status;
    }

    public @NotNull DeliveryStatus getStatusCode() {
        return statusCode;
    }

    public @Nullable DeliveryCancelCauseInfo getDeliveryCancelCause() {
        return deliveryCancelCause;
    }

    /**
     * Package-private, unlike the other getters, so only code in resto.iikonet.orders can read the
     * cancel comment.
     */
    @Nullable String getDeliveryCancelComment() {
        return deliveryCancelComment;
    }

    public @Nullable OrderCourierInfo getCourierInfo() {
        return courierInfo;
    }

    public @Nullable CoordinatesInfo getOrderLocationInfo() {
        return orderLocationInfo;
    }

    public @Nullable DeliveryProblemInfo getProblem() {
        return problem;
    }

    // Получение списка позиций заказа
    public @NotNull List<OrderItem> getItems() {
        // Returns the internal list itself, not a copy. Anything a caller adds or removes changes
        // this order's items, and a later setItems appends to the same list.
        return items;
    }

    // Получение информации об идентификаторе типа заказа
    public @Nullable OrderTypeInfo getOrderType() {
        return orderType;
    }

    // Получение информации о ресторане доставки
    public @Nullable
    DeliveryTerminalInfo getDeliveryTerminal() {
        return deliveryTerminal;
    }

    // Получение номер у купона IikoCard5
    public @Nullable
    String getIikoCard5Coupon() {
        return iikoCard5Coupon;
    }

    public @Nullable
    UUID getReferrerId() {
        return referrerId;
    }

    public @Nullable
    String getCustomData() {
        return customData;
    }

    // Получение списка скидок
    public @NotNull
    List<DiscountInfo> getDiscounts() {
        // Returns the empty list made in the constructor, or the exact list last passed to
        // setDiscounts. In the second case, changes made by whoever supplied that list show up
        // here.
        return discounts;
    }

    public @NotNull DeliveryOpinion getOpinion() {
        // Returns null, despite the annotation, until setOpinion has been called, because the
        // constructor never assigns opinion.
        return opinion;
    }

    //endregion
    //region Setters

    public void setCustomerId(@Nullable UUID customerId) {
        this.customerId = customerId;
    }

    public void setMovedDeliveryId(@Nullable UUID movedDeliveryId) {
        this.movedDeliveryId = movedDeliveryId;
    }

    public void setCustomer(@Nullable CustomerDto customer) {
        this.customer = customer;
    }

    public void setCustomerName(@Nullable String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPhone(@NotNull String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public void setAddress(@Nullable Address address) {
        this.address = address;
    }

    public void setRestaurantId(@NotNull String restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public void setDiscount(@NotNull BigDecimal discount) {
        this.discount = discount;
    }

    public void setNumber(@Nullable String number) {
        this.number = number;
    }

    public void setStatus(@NotNull String status) {
        this.status = status;
    }

    public void setStatusCode(@NotNull DeliveryStatus statusCode) {
        this.statusCode = statusCode;
    }

    public void setDeliveryCancelCause(@Nullable DeliveryCancelCauseInfo deliveryCancelCause) {
        this.deliveryCancelCause = deliveryCancelCause;
    }

    public void setDeliveryCancelComment(@Nullable String comment) {
        this.deliveryCancelComment = comment;
    }

    public void setCourierInfo(@Nullable OrderCourierInfo courierInfo) {
        this.courierInfo = courierInfo;
    }

    public void setOrderLocationInfo(@Nullable CoordinatesInfo orderLocationInfo) {
        this.orderLocationInfo = orderLocationInfo;
    }

    public void setDeliveryDate(@NotNull Date deliveryDate) {
        // The result of DateUtils.copyDate is stored, not the argument itself. Every Date setter
        // below does the same.
        this.deliveryDate = DateUtils.copyDate(deliveryDate);
    }

    public void setActualTime(@Nullable Date actualTime) {
        // A null argument is still passed to DateUtils.copyDate, so what is stored for null
        // depends on that helper. The same applies to each nullable Date setter.
        this.actualTime = DateUtils.copyDate(actualTime);
    }

    public void setBillTime(@Nullable Date billTime) {
        this.billTime = DateUtils.copyDate(billTime);
    }

    public void setCancelTime(@Nullable Date cancelTime) {
        this.cancelTime = DateUtils.copyDate(cancelTime);
    }

    public void setCloseTime(@Nullable Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    public void setConfirmTime(@Nullable Date confirmTime) {
        this.confirmTime = DateUtils.copyDate(confirmTime);
    }

    public void setCreatedTime(@NotNull Date createdTime) {
        this.createdTime = DateUtils.copyDate(createdTime);
    }

    public void setPrintTime(@Nullable Date printTime) {
        this.printTime = DateUtils.copyDate(printTime);
    }

    public void setSendTime(@Nullable Date sendTime) {
        this.sendTime = DateUtils.copyDate(sendTime);
    }

    public void setCookingFinishTime(@Nullable Date cookingFinishTime) {
        this.cookingFinishTime = DateUtils.copyDate(cookingFinishTime);
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public void setProblem(@Nullable DeliveryProblemInfo problem) {
        this.problem = problem;
    }

    public void setOperator(@Nullable OrganizationUser operator) {
        this.operator = operator;
    }

    public void setConception(@Nullable ConceptionInfo conception) {
        this.conception = conception;
    }

    public void setMarketingSource(@Nullable MarketingSourceInfo marketingSource) {
        this.marketingSource = marketingSource;
    }

    public void setDurationInMinutes(@Nullable Long durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    /**
     * The count is not range-checked, so zero or a negative value is stored as given.
     */
    public void setPersonsCount(int personsCount) {
        this.personsCount = personsCount;
    }

    public void setSplitBetweenPersons(boolean splitBetweenPersons) {
        this.splitBetweenPersons = splitBetweenPersons;
    }

    /**
     * Appends instead of replacing. Calling setItems([a, b]) and then setItems([c]) leaves [a, b,
     * c], and duplicates are kept. A null collection makes ArrayList.addAll throw
     * NullPointerException, leaving the list unchanged.
     */
    public void setItems(@NotNull Collection<OrderItem> items) {
        this.items.addAll(items);
    }

    /**
     * Appends to the existing guest list just as setItems does, so repeated calls add up instead
     * of replacing earlier guests.
     */
    public void setGuests(@NotNull Collection<OrderGuest> guests) {
        this.guests.addAll(guests);
    }

    /**
     * Appends payments to the list created in the constructor. To start over, a caller has no way
     * here to clear earlier entries.
     */
    public void setPayments(@NotNull Collection<DeliveryPaymentItem> payments) {
        this.payments.addAll(payments);
    }

    /**
     * Replaces the list reference, unlike the three setters above. The constructor's empty list is
     * dropped, and passing null would make getDiscounts return null.
     */
    public void setDiscounts(@NotNull List<DiscountInfo> discounts) {
        this.discounts = discounts;
    }

    // Задание информации об идентификаторе типа заказа
    public void setOrderType(@Nullable OrderTypeInfo value) {
        orderType = value;
    }

    /**
     * Stores the given terminal object directly, with no copy, unlike the Date setters.
     */
    public void setDeliveryTerminal(@Nullable DeliveryTerminalInfo value) {
        deliveryTerminal = value;
    }

    // Задание номер у купона IikoCard5
    public void setIikoCard5Coupon(@Nullable String iikoCard5Coupon) {
        this.iikoCard5Coupon = iikoCard5Coupon;
    }

    public void setReferrerId(@Nullable UUID referrerId) {
        this.referrerId = referrerId;
    }

    public void setCustomData(@Nullable String customData) {
        this.customData = customData;
    }

    /**
     * This is the only place opinion is assigned. It must run before getOpinion can return a
     * non-null value.
     */
    public void setOpinion(@NotNull DeliveryOpinion opinion) {
        this.opinion = opinion;
    }
    // endregion
}
