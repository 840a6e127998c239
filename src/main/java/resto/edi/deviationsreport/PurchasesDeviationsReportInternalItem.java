/*
 * Holds one flattened row of the purchases deviations report: an order line (order id, number,
 * date, receiving department, product, ordered amount) alongside the matching internal transfer,
 * outgoing invoice and incoming invoice, each given as id, number and amount, plus a deviation
 * amount and percent. Every value comes in through the full constructor and nothing is computed
 * here, so the deviation figures are whatever the caller derived. After construction only the
 * supplier can change, through setSupplier; all other fields stay as built.
 */
package resto.edi.deviationsreport;

import java.math.BigDecimal;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class PurchasesDeviationsReportInternalItem {

    /**
     * Required fields carry both javax.validation and JetBrains NotNull: the first is enforced
     * only when a bean validator runs and the second only by static nullability analysis, so
     * neither stops a null being stored in plain Java code.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String orderNum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date orderDate;

    /**
     * Store and supplier are optional even though departmentTo is required, so code reading a row
     * must handle a missing store or supplier.
     */
    @Nullable
    private Store store;
    @Nullable
    private User supplier;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity departmentTo;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal orderAmount;

    /**
     * The nullable groups that follow describe follow-up documents: internal transfer, outgoing
     * invoice and incoming invoice each have their own id, number and amount, and the constructor
     * accepts each value separately, so any group can be wholly or partly null regardless of the
     * others.
     */
    @Nullable
    private Guid containerId;
    @Nullable
    private Guid internalTransferId;
    @Nullable
    private String internalTransferNum;
    @Nullable
    private BigDecimal internalTransferAmount;
    @Nullable
    private Guid outgoingInvoiceId;
    @Nullable
    private String outgoingInvoiceNum;
    @Nullable
    private BigDecimal outgoingAmount;
    @Nullable
    private Guid incomingInvoiceId;
    @Nullable
    private String incomingInvoiceNum;
    @Nullable
    private BigDecimal incomingAmount;

    /**
     * The deviation values are stored exactly as given; nothing in this class relates them to
     * orderAmount or to any of the transfer or invoice amounts.
     */
    @Nullable
    private BigDecimal deviationAmount;
    @Nullable
    private BigDecimal deviationPercent;

    /**
     * Leaves every field null, including the ones marked non-null, so on an instance built this
     * way the non-null getters can return null.
     */
    @ConstructorWithoutArgs
    protected PurchasesDeviationsReportInternalItem() {
        orderId = null;
        orderNum = null;
        orderDate = null;
        departmentTo = null;
        product = null;
        orderAmount = null;
        deviationAmount = null;
        deviationPercent = null;
    }

    public PurchasesDeviationsReportInternalItem(
            @org.jetbrains.annotations.NotNull Guid orderId,
            @org.jetbrains.annotations.NotNull String orderNum,
            @org.jetbrains.annotations.NotNull Date orderDate,
            @Nullable Store store,
            @Nullable User supplier,
            @org.jetbrains.annotations.NotNull DepartmentEntity departmentTo,
            @org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull BigDecimal orderAmount,
            @Nullable Guid containerId,
            @Nullable Guid internalTransferId,
            @Nullable String internalTransferNum,
            @Nullable BigDecimal internalTransferAmount,
            @Nullable Guid outgoingInvoiceId,
            @Nullable String outgoingInvoiceNum,
            @Nullable BigDecimal outgoingAmount,
            @Nullable Guid incomingInvoiceId,
            @Nullable String incomingInvoiceNum,
            @Nullable BigDecimal incomingAmount,
            @Nullable BigDecimal deviationAmount,
            @Nullable BigDecimal deviationPercent
    ) {
        this.orderId = orderId;
        this.orderNum = orderNum;
        // orderDate is the only mutable Date argument and is passed through DateUtils.copyDate
        // rather than stored directly; all other arguments are kept as the references given.
        this.orderDate = DateUtils.copyDate(orderDate);
        this.store = store;
        this.supplier = supplier;
        this.departmentTo = departmentTo;
        this.product = product;
        this.orderAmount = orderAmount;
        this.containerId = containerId;
        this.internalTransferId = internalTransferId;
        this.internalTransferNum = internalTransferNum;
        this.internalTransferAmount = internalTransferAmount;
        this.outgoingInvoiceId = outgoingInvoiceId;
        this.outgoingInvoiceNum = outgoingInvoiceNum;
        this.outgoingAmount = outgoingAmount;
        this.incomingInvoiceId = incomingInvoiceId;
        this.incomingInvoiceNum = incomingInvoiceNum;
        this.incomingAmount = incomingAmount;
        this.deviationAmount = deviationAmount;
        this.deviationPercent = deviationPercent;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() { return orderId; }

    @org.jetbrains.annotations.NotNull
    public String getOrderNum() { return orderNum; }

    /**
     * Returns the stored Date reference itself, so a caller that mutates the returned object
     * changes this row.
     */
    @org.jetbrains.annotations.NotNull
    public Date getOrderDate() { return orderDate; }

    @Nullable
    public Store getStore() { return store; }

    @Nullable
    public User getSupplier() { return supplier; }

    /**
     * The only setter: supplier is the one field that can be filled in or replaced after
     * construction, and null is accepted.
     */
    public void setSupplier(@Nullable User supplier) { this.supplier = supplier; }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartmentTo() { return departmentTo; }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() { return product; }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getOrderAmount() { return orderAmount; }

    @Nullable
    public Guid getContainerId() { return containerId; }

    @Nullable
    public Guid getInternalTransferId() { return internalTransferId; }

    @Nullable
    public String getInternalTransferNum() { return internalTransferNum; }

    @Nullable
    public BigDecimal getInternalTransferAmount() { return internalTransferAmount; }

    @Nullable
    public Guid getOutgoingInvoiceId() { return outgoingInvoiceId; }

    @Nullable
    public String getOutgoingInvoiceNum() { return outgoingInvoiceNum; }

    @Nullable
    public BigDecimal getOutgoingAmount() { return outgoingAmount; }

    @Nullable
    public Guid getIncomingInvoiceId() { return incomingInvoiceId; }

    @Nullable
    public String getIncomingInvoiceNum() { return incomingInvoiceNum; }

    @Nullable
    public BigDecimal getIncomingAmount() { return incomingAmount; }

    @Nullable
    public BigDecimal getDeviationAmount() { return deviationAmount; }

    @Nullable
    public BigDecimal getDeviationPercent() { return deviationPercent; }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes while ids, dates, entities and amounts use
        // their own toString, and any null field prints as null.
        return "PurchasesDeviationsReportInternalItem{" +
                "orderId=" + orderId +
                ", orderNum='" + orderNum + '\'' +
                ", orderDate=" + orderDate +
                ", store=" + store +
                ", supplier=" + supplier +
                ", departmentTo=" + departmentTo +
                ", product=" + product +
                ", orderAmount=" + orderAmount +
                ", containerId=" + containerId +
                ", internalTransferId=" + internalTransferId +
                ", internalTransferNum='" + internalTransferNum + '\'' +
                ", internalTransferAmount=" + internalTransferAmount +
                ", outgoingInvoiceId=" + outgoingInvoiceId +
                ", outgoingInvoiceNum='" + outgoingInvoiceNum + '\'' +
                ", outgoingAmount=" + outgoingAmount +
                ", incomingInvoiceId=" + incomingInvoiceId +
                ", incomingInvoiceNum='" + incomingInvoiceNum + '\'' +
                ", incomingAmount=" + incomingAmount +
                ", deviationAmount=" + deviationAmount +
                ", deviationPercent=" + deviationPercent +
                '}';
    }
}
