/*
 * Holds a snapshot of one order that has already been paid, gathering its items, payments, card
 * transactions, time stamps, staff, session and payment totals in one mutable object. Callers fill
 * it by creating it with an order id and then calling the add and set methods. The add methods
 * append to lists that the constructors create. Getters return the stored objects and collections
 * directly, so changes made through them show up in this object. Only customerIds is handed out as
 * a read-only view.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.config.RestaurantSection;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.CashRegister;
import resto.front.User;
import resto.front.order.OrderSumCorrection;
import resto.utils.DateUtils;

@DataClass
public class PastOrder {
    /**
     * Final and created empty by both constructors, so it is never null; it is filled only through
     * addItem and exposed through getItems.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<PastOrderItem> items;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<PastOrderPayment> payments;
    /**
     * Protected, unlike the other fields, so subclasses can read or assign it directly, bypassing
     * setDiscount.
     */
    @Nullable
    protected OrderSumCorrection discount;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;
    @Nullable
    private PastOrderGroupInfo groupOrder;
    @Nullable
    private PastOrderSourceInfo sourceOrder;
    @NotNull
    private int number;
    @Nullable
    private String externalNumber; // Необязательное свободное поле для идентификации заказа.

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date openTime;              // Дата и время создания заказа
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date closeTime;             // Дата и время оплаты заказа

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date prechequeTime;         // Дата и время последнего печатания пречека

    @Nullable
    private User cashier;
    @Nullable
    private User waiter;

    @Nullable
    private CashRegister cashRegister;
    @NotNull
    private int cafeSessionNumber;
    @NotNull
    private Guid cafeSessionId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid paymentEventId;
    @Nullable
    private Guid priceCategoryId;
    @Nullable
    private Guid vatInvoiceId;
    /**
     * Neither constructor assigns this, so it stays an empty set until setCustomerIds runs.
     */
    @org.jetbrains.annotations.NotNull
    private Set<Guid> customerIds = Collections.emptySet();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date cafeSessionOpenTime;
    /**
     * Unlike the final collections above, this list can be replaced wholesale by
     * setFiscalChequeNumbers, and the caller's list is then stored as it is.
     */
    @org.jetbrains.annotations.NotNull
    private List<String> fiscalChequeNumbers;
    private int tableNumber;
    private int numGuests;
    @Nullable
    private RestaurantSection restaurantSection;
    @Nullable
    private OrderType orderType;
    private boolean hasVatInvoice;
    /**
     * A boxed Boolean, so it has three states: true, false, or null when the reversal status was
     * never set. Callers of isStorned must handle null before unboxing.
     */
    @Nullable
    private Boolean storned;
    private boolean deleted;
    private boolean banquet;
    private boolean delivery;

    /**
     * Removed items are kept in two lists, split by whether the removal was written off. Neither
     * list is merged into items.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrderItem> itemsDeletedWithoutWriteoff;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrderItem> itemsDeletedWithWriteoff;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrderHrsTransaction> cardTransactions;
    /**
     * Not filled by any method here; callers add to it through the live collection that
     * getGroupPastOrders returns.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<PastOrder> groupPastOrders; // Заказы, которые были оплачены вместе с данным заказом.
    @Nullable
    private String writeoffReason;
    /**
     * Starts as an empty HashMap, but setPublicExternalData stores the caller's map itself, so
     * later changes the caller makes to that map show up here.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData;
    @Nullable
    private String originName;

    @Nullable
    private String comment;

    /**
     * Сумма оплаты наличными.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumCash;

    /**
     * Сумма оплаты картой.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumCard;

    /**
     * Сумма оплаты в кредит.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumCredit;

    /**
     * Сумма оплаты предоплатой.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sumPrepay;

    /**
     * Leaves orderId unassigned, and no method in this class sets it later. It creates the same
     * empty collections as the public constructor, so the add methods work right away. The sums,
     * dates stay null.
     */
    protected PastOrder() {
        items = new ArrayList<>();
        payments = new ArrayList<>();
        this.fiscalChequeNumbers = new ArrayList<>();
        itemsDeletedWithoutWriteoff = new ArrayList<>();
        itemsDeletedWithWriteoff = new ArrayList<>();
        cardTransactions = new ArrayList<>();
        groupPastOrders = new ArrayList<>();
        publicExternalData = new HashMap<>();
    }

    /**
     * Uses the same collection setup as the protected constructor, then records the order id. This
     * is the only place in this class where orderId gets a value.
     */
    public PastOrder(@org.jetbrains.annotations.NotNull Guid orderId) {
        items = new ArrayList<>();
        payments = new ArrayList<>();
        this.fiscalChequeNumbers = new ArrayList<>();
        itemsDeletedWithoutWriteoff = new ArrayList<>();
        itemsDeletedWithWriteoff = new ArrayList<>();
        cardTransactions = new ArrayList<>();
        groupPastOrders = new ArrayList<>();
        publicExternalData = new HashMap<>();

        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public PastOrderGroupInfo getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(@Nullable PastOrderGroupInfo groupOrder) {
        this.groupOrder = groupOrder;
    }

    @Nullable
    public PastOrderSourceInfo getSourceOrder() {
        return sourceOrder;
    }

    public void setSourceOrder(@Nullable PastOrderSourceInfo sourceOrder) {
        this.sourceOrder = sourceOrder;
    }

    /**
     * Appends without checking for duplicates; adding the same item twice makes it appear twice in
     * getItems.
     */
    public void addItem(@org.jetbrains.annotations.NotNull PastOrderItem item) {
        items.add(item);
    }

    public void addDeletedWithoutWriteoff(@org.jetbrains.annotations.NotNull PastOrderItem item) {
        itemsDeletedWithoutWriteoff.add(item);
    }

    public void addDeletedWithWriteoff(@org.jetbrains.annotations.NotNull PastOrderItem item) {
        itemsDeletedWithWriteoff.add(item);
    }

    public void addPayment(@org.jetbrains.annotations.NotNull PastOrderPayment payment) {
        payments.add(payment);
    }

    public void addHrsTransaction(@org.jetbrains.annotations.NotNull PastOrderHrsTransaction hrsTransaction) {
        cardTransactions.add(hrsTransaction);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Nullable
    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(@Nullable String externalNumber) {
        this.externalNumber = externalNumber;
    }

    @org.jetbrains.annotations.NotNull
    public Date getOpenTime() {
        return openTime;
    }

    public void setOpenTime(@org.jetbrains.annotations.NotNull Date openTime) {
        // Passes the value through DateUtils.copyDate before storing it. getOpenTime, however,
        // returns the stored Date reference directly.
        this.openTime = DateUtils.copyDate(openTime);
    }

    @org.jetbrains.annotations.NotNull
    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(@org.jetbrains.annotations.NotNull Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    @org.jetbrains.annotations.NotNull
    public Date getPrechequeTime() {
        return prechequeTime;
    }

    public void setPrechequeTime(@org.jetbrains.annotations.NotNull Date prechequeTime) {
        // The name says this is the last time a pre-cheque was printed, so a caller setting it
        // again just overwrites the earlier value.
        this.prechequeTime = DateUtils.copyDate(prechequeTime);
    }

    @Nullable
    public User getCashier() {
        return cashier;
    }

    public void setCashier(@Nullable User cashier) {
        this.cashier = cashier;
    }

    @Nullable
    public User getWaiter() {
        return waiter;
    }

    public void setWaiter(@Nullable User waiter) {
        this.waiter = waiter;
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    public int getCafeSessionNumber() {
        return cafeSessionNumber;
    }

    public void setCafeSessionNumber(int cafeSessionNumber) {
        this.cafeSessionNumber = cafeSessionNumber;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCafeSessionId() {
        return cafeSessionId;
    }

    public void setCafeSessionId(@org.jetbrains.annotations.NotNull Guid cafeSessionId) {
        this.cafeSessionId = cafeSessionId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getPaymentEventId() {
        return paymentEventId;
    }

    public void setPaymentEventId(@org.jetbrains.annotations.NotNull Guid paymentEventId) {
        this.paymentEventId = paymentEventId;
    }

    @Nullable
    public Guid getPriceCategoryId() {
        return priceCategoryId;
    }

    public void setPriceCategoryId(@Nullable Guid priceCategoryId) {
        this.priceCategoryId = priceCategoryId;
    }

    @Nullable
    public Guid getVatInvoiceId() {
        return vatInvoiceId;
    }

    public void setVatInvoiceId(@Nullable Guid vatInvoiceId) {
        this.vatInvoiceId = vatInvoiceId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getCafeSessionOpenTime() {
        return cafeSessionOpenTime;
    }

    public void setCafeSessionOpenTime(@org.jetbrains.annotations.NotNull Date cafeSessionOpenTime) {
        this.cafeSessionOpenTime = DateUtils.copyDate(cafeSessionOpenTime);
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getFiscalChequeNumbers() {
        return fiscalChequeNumbers;
    }

    public void setFiscalChequeNumbers(@org.jetbrains.annotations.NotNull List<String> fiscalChequeNumbers) {
        // Replaces the list built by the constructor. If null is passed despite the annotation,
        // getFiscalChequeNumbers then returns null.
        this.fiscalChequeNumbers = fiscalChequeNumbers;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public int getNumGuests() {
        return numGuests;
    }

    public void setNumGuests(int numGuests) {
        this.numGuests = numGuests;
    }

    @Nullable
    public OrderSumCorrection getDiscount() {
        return discount;
    }

    public void setDiscount(@Nullable OrderSumCorrection discount) {
        this.discount = discount;
    }

    @Nullable
    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(@Nullable RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    @Nullable
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(@Nullable OrderType orderType) {
        this.orderType = orderType;
    }

    public boolean isHasVatInvoice() {
        return hasVatInvoice;
    }

    /**
     * Takes a boxed Boolean but stores it in a primitive field, so passing null throws a
     * NullPointerException while unboxing.
     */
    public void setHasVatInvoice(Boolean hasVatInvoice) {
        this.hasVatInvoice = hasVatInvoice;
    }

    @Nullable
    public Boolean isStorned() {
        return storned;
    }

    public void setStorned(@Nullable Boolean storned) {
        this.storned = storned;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isBanquet() {
        return banquet;
    }

    public void setBanquet(boolean banquet) {
        this.banquet = banquet;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    @org.jetbrains.annotations.NotNull
    public Iterable<PastOrderItem> getItems() {
        return items;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrderItem> getItemsDeletedWithoutWriteoff() {
        return itemsDeletedWithoutWriteoff;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrderItem> getItemsDeletedWithWriteoff() {
        return itemsDeletedWithWriteoff;
    }

    @org.jetbrains.annotations.NotNull
    public Iterable<PastOrderPayment> getPayments() {
        return payments;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrderHrsTransaction> getHrsCardTransactions() {
        // The getter name mentions HRS card transactions, but the backing field is
        // cardTransactions, filled by addHrsTransaction.
        return cardTransactions;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PastOrder> getGroupPastOrders() {
        return groupPastOrders;
    }

    @Nullable
    public String getWriteoffReason() {
        return writeoffReason;
    }

    public void setWriteoffReason(@Nullable String writeoffReason) {
        this.writeoffReason = writeoffReason;
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    public void setPublicExternalData(@org.jetbrains.annotations.NotNull Map<String, String> publicExternalData) {
        // Stores the given map reference as it is, replacing the HashMap created in the
        // constructor.
        this.publicExternalData = publicExternalData;
    }

    @Nullable
    public String getOriginName() {
        return originName;
    }

    public void setOriginName(@Nullable String originName) {
        this.originName = originName;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumCash() {
        return sumCash;
    }

    public void setSumCash(@org.jetbrains.annotations.NotNull BigDecimal sumCash) {
        this.sumCash = sumCash;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumCard() {
        return sumCard;
    }

    public void setSumCard(@org.jetbrains.annotations.NotNull BigDecimal sumCard) {
        this.sumCard = sumCard;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumCredit() {
        return sumCredit;
    }

    public void setSumCredit(@org.jetbrains.annotations.NotNull BigDecimal sumCredit) {
        this.sumCredit = sumCredit;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSumPrepay() {
        return sumPrepay;
    }

    public void setSumPrepay(@org.jetbrains.annotations.NotNull BigDecimal sumPrepay) {
        this.sumPrepay = sumPrepay;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getCustomerIds() {
        // Wraps the set on every call. The result rejects changes, but it still reflects any later
        // changes made to the set passed to setCustomerIds.
        return Collections.unmodifiableSet(customerIds);
    }

    public void setCustomerIds(@org.jetbrains.annotations.NotNull Set<Guid> customerIds) {
        // Stores a read-only view of the caller's set rather than a copy. If the caller later adds
        // an id to that set, getCustomerIds shows it; passing null throws a NullPointerException
        // here.
        this.customerIds = Collections.unmodifiableSet(customerIds);
    }
}
