/*
 * Carries one delivery order as shown in a customer's order history: identifiers, amounts, contact
 * and address data, ordered items and the customer's opinion. All values are set in the
 * constructor and read through getters, and there are no setters, but the Date and item list
 * handed out by the getters are the stored objects and can be changed by callers.
 */
package resto.iikonet.deliveryHistory;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.iikonet.orders.Address;
import resto.iikonet.orders.OrderItem;
import resto.iikonet.survey.DeliveryOpinion;

public class DeliveryHistoryOrderInfo {
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final BigDecimal discount;
    @NotNull
    private final String organizationId;
    @NotNull
    private final UUID orderId;
    @NotNull
    private final UUID customerId;
    @NotNull
    private final String phone;
    @Nullable
    private final String number;
    private final boolean isSelfService;
    @Nullable
    private final Address address;
    @Nullable
    private final String conception;
    @Nullable
    private final String comment;
    @Nullable
    private String status;
    @NotNull
    private final Date date;
    @NotNull
    private final List<OrderItem> items;
    @NotNull
    private DeliveryOpinion opinion;

    /**
     * Создаёт информацию о заказе в системе в истории заказов клиента
     * @param orderId Идентификатор заказа
     * @param customerId Идентификатор клиента
     * @param organizationId Идентификатор ресторана, в котором находится заказ
     * @param sum Сумма заказанного
     * @param discount Размер скидки
     * @param number Номер заказа
     * @param phone Телефон
     * @param isSelfService Признак, что заказ самовывоз
     * @param address Адрес
     * @param date Дата создания
     * @param conception Концепция
     * @param comment Комментарий
     * @param status Статус заказа
     * @param items Список блюд
     * @param opinion Отзыв к заказу
     */
    public DeliveryHistoryOrderInfo(@NotNull UUID orderId, @NotNull UUID customerId, @NotNull String organizationId,
                                    @NotNull BigDecimal sum, @NotNull BigDecimal discount, @Nullable String number,
                                    @NotNull String phone, boolean isSelfService, @Nullable Address address,
                                    @NotNull Date date, @Nullable String conception, @Nullable String comment,
                                    @Nullable String status, @NotNull Collection<OrderItem> items, DeliveryOpinion opinion)
    {
        // The list is created here and filled from the items argument at the end, so later changes
        // to the caller's collection do not reach this object; a null items argument throws
        // NullPointerException.
        this.items = Lists.newArrayList();

        this.orderId = orderId;
        this.customerId = customerId;
        this.organizationId = organizationId;
        this.sum = sum;
        this.discount = discount;
        this.number = number;
        this.phone = phone;
        this.isSelfService = isSelfService;
        this.address = address;
        // The date is cloned so the caller can keep changing its own Date without affecting this
        // order; a null date throws NullPointerException here.
        this.date = (Date) date.clone();
        this.conception = conception;
        this.comment = comment;
        this.status = status;
        this.items.addAll(items);
        this.opinion = opinion;
    }

    @NotNull
    public UUID getOrderId() {
        return orderId;
    }

    @NotNull
    public UUID getCustomerId() {
        return customerId;
    }

    @NotNull
    public String getOrganizationId() {
        return organizationId;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public BigDecimal getDiscount() {
        return discount;
    }

    @Nullable
    public String getNumber() {
        return number;
    }

    @NotNull
    public String getPhone() {
        return phone;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    @Nullable
    public Address getAddress() {
        return address;
    }

    @NotNull
    public Date getDate() {
        // Returns the stored clone itself, not a fresh copy, so changing the returned Date changes
        // this order's date.
        return date;
    }

    @Nullable
    public String getConception() {
        return conception;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @NotNull
    public List<OrderItem> getItems() {
        // Returns the internal list, so adding or removing items through it changes this order.
        return items;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    @NotNull
    public DeliveryOpinion getOpinion() {
        return opinion;
    }
}
