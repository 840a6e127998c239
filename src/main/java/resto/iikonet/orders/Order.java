/*
 * Mutable description of a delivery order: customer contact, address, time, items, payments,
 * combos, discounts and manual conditions. Scalar fields are set through the constructors and
 * setters. The four lists are final and created empty, so callers fill and read them through
 * getters that hand out the live lists. The one-argument constructor sets only the id, leaving
 * personsCount at 0, isSelfService false and every other reference null.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.orders.payments.DeliveryPaymentItem;
import resto.utils.DateUtils;

public class Order {
    @Nullable
    private UUID id;
    private String phone;
    @Nullable
    private String customerName;
    private Address address;
    private boolean isSelfService;
    private Date date;
    /**
     * Final and created empty; getItems returns this list itself, so anything added through it
     * becomes part of the order.
     */
    @NotNull
    private final List<OrderItem> items = new LinkedList<>();
    /**
     * Created empty and never reassigned, so it is non-null on every instance despite the
     * annotation.
     */
    @Nullable
    private final List<DeliveryPaymentItem> paymentItems = new LinkedList<>();
    /**
     * Same as paymentItems: created empty here and never replaced.
     */
    @Nullable
    private final List<OrderCombo> orderCombos = new LinkedList<>();
    private String comment;
    private String conception;
    /** Тип заказа. */
    private UUID orderTypeId;
    private int personsCount;
    /** Рекламный источник. */
    private String marketingSource;
    private UUID marketingSourceId;
    private UUID discountCardTypeId;
    private String discountCardSlip;

    @Nullable
    private BigDecimal discountOrIncreaseSum;

    /**
     * Has no setter; callers add or remove conditions only through the list returned by
     * getApplicableManualConditions.
     */
    private final List<UUID> applicableManualConditions = new LinkedList<>();

    public Order(@Nullable UUID id) {
        this.id = id;
    }

    /**
     * Copies the given items into this order's own list, so later changes to the passed collection
     * do not reach it; a null collection makes addAll throw NullPointerException. The date goes
     * through DateUtils.copyDate, and fields not taken here, such as customerName and the discount
     * fields, keep their defaults.
     */
    public Order(@Nullable UUID id, String phone, Address address, boolean isSelfService, Date date, String comment, String conception, UUID orderTypeId, int personsCount, Collection<OrderItem> items) {
        this.id = id;
        this.phone = phone;
        this.address = address;
        this.isSelfService = isSelfService;
        this.date = DateUtils.copyDate(date);
        this.comment = comment;
        this.conception = conception;
        this.orderTypeId = orderTypeId;
        this.personsCount = personsCount;
        this.items.addAll(items);
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID value) {
        id = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** Имя заказчика (nullable). */
    @Nullable
    public String getCustomerName() {
        return customerName;
    }

    /** Имя заказчика (nullable). */
    public void setCustomerName(@Nullable String customerName) {
        this.customerName = customerName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    public void setSelfService(boolean selfService) {
        isSelfService = selfService;
    }

    public Date getDate() {
        // Returns the stored reference as is, while both the constructor and setDate pass incoming
        // values through DateUtils.copyDate.
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    @NotNull
    public List<OrderItem> getItems() {
        return items;
    }

    @Nullable
    public List<DeliveryPaymentItem> getPaymentItems() {
        return paymentItems;
    }

    @Nullable
    public List<OrderCombo> getOrderCombos() {
        return orderCombos;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** Концепция.*/
    public String getConception() {
        return conception;
    }

    public void setConception(String conception) {
        this.conception = conception;
    }

    /** Тип заказа. */
    public UUID getOrderTypeId() {
        return orderTypeId;
    }

    /** Тип заказа. */
    public void setOrderTypeId(UUID orderType) {
        this.orderTypeId = orderType;
    }

    /** Количество персон, обслуживаемых по данному заказу. */
    public int getPersonsCount() {
        return personsCount;
    }

    /** Количество персон, обслуживаемых по данному заказу. */
    public void setPersonsCount(int personsCount) {
        this.personsCount = personsCount;
    }

    /** Рекламный источник. */
    public String getMarketingSource() {
        // Neither constructor nor any setter in this class assigns marketingSource, so code built
        // only from this class sees null here.
        return marketingSource;
    }

    public UUID getMarketingSourceId() {
        // Like marketingSource, no constructor or setter in this class assigns it.
        return marketingSourceId;
    }

    public UUID getDiscountCardTypeId() {
        return discountCardTypeId;
    }

    public void setDiscountCardTypeId(UUID discountCardTypeId) {
        this.discountCardTypeId = discountCardTypeId;
    }

    public String getDiscountCardSlip() {
        return discountCardSlip;
    }

    public void setDiscountCardSlip(String discountCardSlip) {
        this.discountCardSlip = discountCardSlip;
    }

    @Nullable
    public BigDecimal getDiscountOrIncreaseSum() {
        return discountOrIncreaseSum;
    }

    public void setDiscountOrIncreaseSum(@Nullable BigDecimal discountOrIncreaseSum) {
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    //applicable manual conditions.
    public List<UUID> getApplicableManualConditions() {
        // Returns the live list, so changes made by the caller are kept in this order.
        return applicableManualConditions;
    }
}
