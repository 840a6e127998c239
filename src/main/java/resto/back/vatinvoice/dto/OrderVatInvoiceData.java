/*
 * Summarises one order payment for VAT invoicing: the payment event's ids, date, session and order
 * number, the order's customers and net and gross totals. Every public constructor goes through
 * the payment-event constructor, which sets the identifying fields and zeroes the totals. One
 * overload then fills the invoice fields and totals from an existing invoice's items. The other
 * derives the totals from the order's sale events, skipping deleted dishes.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.VatInvoice;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class OrderVatInvoiceData {

    @NotNull
    private Guid orderPaymentEventId;

    @NotNull
    private Guid orderId;

    @NotNull
    private Date date;

    @NotNull
    private Integer sessionNumber;

    /// Порядковый номер заказа в рамках смены
    private int orderNum;

    /**
     * Final and created in every constructor, with no setter. Callers change it through the live
     * set that getOrderCustomerIds returns, and duplicate ids collapse.
     */
    @NotNull
    private final Set<Guid> orderCustomerIds;

    @Nullable
    private Guid vatInvoiceId;

    @Nullable
    private String vatInvoiceNumber;

    @Nullable
    private Guid vatInvoiceCustomerId;

    /**
     * Net total without VAT, added up by the invoice or sales constructor; it stays zero when
     * neither source is given.
     */
    @NotNull
    @DefaultNumber(0)
    private BigDecimal sum;

    @NotNull
    @DefaultNumber(0)
    private BigDecimal sumWithVat;

    /**
     * Ids, date and session number stay null and orderNum stays 0 until the setters fill them.
     */
    @ConstructorWithoutArgs
    protected OrderVatInvoiceData() {
        this.orderCustomerIds = Sets.newHashSet();

        sum = BigDecimal.ZERO;
        sumWithVat = BigDecimal.ZERO;

        orderPaymentEventId = null;
        orderId = null;
        date = null;
        sessionNumber = null;
    }

    /**
     * getSession() must not return null or getNumber() throws. The event's date is stored as
     * returned, whereas setDate stores the result of DateUtils.copyDate.
     */
    public OrderVatInvoiceData(@NotNull OrderPaymentEvent orderPaymentEvent) {
        this.orderCustomerIds = Sets.newHashSet();

        sum = BigDecimal.ZERO;
        sumWithVat = BigDecimal.ZERO;

        this.orderPaymentEventId = orderPaymentEvent.getId();
        this.orderId = orderPaymentEvent.getOrderId();
        this.date = orderPaymentEvent.getDate();
        this.sessionNumber = orderPaymentEvent.getSession().getNumber();
        this.orderNum = orderPaymentEvent.getOrderNum();
        orderCustomerIds.addAll(orderPaymentEvent.getCustomerIds());
    }

    /**
     * Passing a bare null here needs a cast, because the sales overload also takes a nullable
     * second argument.
     */
    public OrderVatInvoiceData(
        @NotNull OrderPaymentEvent orderPaymentEvent,
        @Nullable VatInvoice vatInvoice
    ) {
        this(orderPaymentEvent);
        // With no invoice the invoice fields stay null and both totals stay zero.
        if (vatInvoice != null) {
            this.vatInvoiceId = vatInvoice.getId();
            this.vatInvoiceNumber = vatInvoice.getDocumentNumber();
            this.vatInvoiceCustomerId = vatInvoice.getCustomerId();
            // Each item adds to both totals, for example items 100/120 and 50/60 give sum 150 and
            // sumWithVat 180. An invoice with no items leaves both totals at zero.
            for (ConsolidatedVatInvoiceItem item : vatInvoice.getItems()) {
                sum = sum.add(item.getSum());
                sumWithVat = sumWithVat.add(item.getSumWithVat());
            }
        }
    }

    public OrderVatInvoiceData(
        @NotNull OrderPaymentEvent orderPaymentEvent,
        @Nullable List<ItemSaleEvent> sales
    ) {
        this(orderPaymentEvent);
        if (sales != null) {
            for (ItemSaleEvent sale : sales) {
                // Only sales with status NOT_DELETED count; every other deletion status is
                // skipped.
                if (sale.getDeletedWithWriteoff() == DishDeletionStatus.NOT_DELETED) {
                    // Net is dishDiscountSum minus ndsSum. For example, 118 and 18 add 100 to sum
                    // and 118 to sumWithVat.
                    sum = sum.add(sale.getDishDiscountSum().subtract(sale.getNdsSum()));
                    sumWithVat = sumWithVat.add(sale.getDishDiscountSum());
                }
            }
        }
    }

    @NotNull
    public Guid getOrderPaymentEventId() {
        return orderPaymentEventId;
    }

    public void setOrderPaymentEventId(@NotNull Guid orderPaymentEventId) {
        this.orderPaymentEventId = orderPaymentEventId;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    @NotNull
    public Integer getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(@NotNull Integer sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    @NotNull
    public Set<Guid> getOrderCustomerIds() {
        return orderCustomerIds;
    }

    @Nullable
    public String getVatInvoiceNumber() {
        return vatInvoiceNumber;
    }

    public void setVatInvoiceNumber(@Nullable String vatInvoiceNumber) {
        this.vatInvoiceNumber = vatInvoiceNumber;
    }

    @Nullable
    public Guid getVatInvoiceCustomerId() {
        return vatInvoiceCustomerId;
    }

    public void setVatInvoiceCustomerId(@Nullable Guid vatInvoiceCustomerId) {
        this.vatInvoiceCustomerId = vatInvoiceCustomerId;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(@NotNull BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    @Nullable
    public Guid getVatInvoiceId() {
        return vatInvoiceId;
    }

    /**
     * Despite its name, the parameter is the invoice id, not an invoice.
     */
    public void setVatInvoiceId(@Nullable Guid vatInvoice) {
        this.vatInvoiceId = vatInvoice;
    }
}
