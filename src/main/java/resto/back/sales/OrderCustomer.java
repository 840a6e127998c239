/*
 * Persisted link between an order and a customer, keyed by the pair of order id and customer id
 * through OrderCustomerKey, and carrying the date and the payment event it was last taken from.
 * Rows are created with the four-argument constructor and later re-pointed with updateFrom. The
 * table is clustered by date. An extra index on orderPaymentEventId includes the customer, order
 * and date columns, so a lookup by event can be answered from that index.
 */
package resto.back.sales;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

@Entity
@Embeddable
@IdClass(OrderCustomerKey.class)
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = {"customerId", "orderId"}),
        // index для быстрого поиска чека по клиенту, когда известен orderPaymentEventId
        @TableIndex(columnNames = "orderPaymentEventId", includedColumnNames = {"customerId", "orderId", "date"}),
})
public class OrderCustomer implements Serializable {

    // Names the orderId column for typed property queries.
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    @Column(name = "date")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @Column(name = "orderPaymentEventId")
    @JoinColumns(@JoinColumn(name = "orderPaymentEventId", referencedColumnName = "id"))
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderPaymentEventId;

    @Id
    @Column(name = "orderId")
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    // Final, so updateFrom never changes which customer the row belongs to.
    @Id
    @Column(name = "customerId")
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;

    // Used by persistence; it leaves every field null until the row is loaded.
    @ConstructorWithoutArgs
    protected OrderCustomer() {
        this.customerId = null;
    }

    public OrderCustomer(@org.jetbrains.annotations.NotNull Date date,
            @org.jetbrains.annotations.NotNull Guid orderPaymentEventId,
            @org.jetbrains.annotations.NotNull Guid orderId,
            @org.jetbrains.annotations.NotNull Guid customerId)  {
        this.date = DateUtils.copyDate(date);
        this.orderPaymentEventId = orderPaymentEventId;
        this.orderId = orderId;
        this.customerId = customerId;
    }


    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderPaymentEventId() {
        return orderPaymentEventId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    // Re-points the row to the given event, taking its id, date and order id.
    public void updateFrom(@org.jetbrains.annotations.NotNull OrderPaymentEvent ope) {
        this.orderPaymentEventId = ope.getId();
        this.date = ope.getDate();
        this.orderId = ope.getOrderId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderCustomer that = (OrderCustomer) o;
        // Compares all four fields, not just the key pair, so two rows with the same order and
        // customer but different events are unequal; hashCode uses the same four fields.
        return Objects.equals(date, that.date) &&
                Objects.equals(orderPaymentEventId, that.orderPaymentEventId) &&
                Objects.equals(orderId, that.orderId) &&
                Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, orderPaymentEventId, orderId, customerId);
    }

    @Override
    public String toString() {
        // Prints the date as yyyy-MM-dd followed by HH:mm:ss, where %< reuses the date argument,
        // then the order and customer ids; the event id is left out.
        return String.format("{%tF %<tT %s %s}", date, orderId, customerId);
    }

    // Orders rows by customer id only, so two rows for the same customer on different orders
    // compare as equal.
    public static class NumComparator implements Comparator<OrderCustomer> {
        @Override
        public int compare(OrderCustomer o1, OrderCustomer o2) {
            return o1.getCustomerId().compareTo(o2.getCustomerId());
        }
    }

}
