/*
 * List row of a production order or prepared register: on top of the accounting columns it shows
 * the order blank, the department the goods go to, the supplier on either side, when forming the
 * order ends, and whether the order is ready for shipment, shipped and received.
 */
package resto.chain.production;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.AccountingDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;

/**
 * Adds order-specific columns to the accounting list record. No constructor is declared, so the
 * implicit no-argument one leaves every reference null and the three flags false.
 */
@DataClass
public class ProductionListRecord extends AccountingDocumentListRecord {
    @DefaultNull
    @Nullable
    private String orderBlankName;

    /**
     * The supplier on the receiving side; supplierFrom below is the supplier on the sending side.
     * Both are users, and either may be null.
     */
    @DefaultNull
    @Nullable
    private User supplierTo;

    @DefaultNull
    @Nullable
    private User supplierFrom;

    @DefaultNull
    @Nullable
    private DepartmentEntity departmentTo;

    /**
     * Holds an OrderTimeLimit value rather than a date, so the end of forming an order is read
     * from that object.
     */
    @DefaultNull
    @Nullable
    private OrderTimeLimit orderEndTime;

    /**
     * The three status flags are independent fields. No setter here checks that, for example,
     * shipped implies readyForShipment, so each flag is set on its own.
     */
    private boolean readyForShipment;

    private boolean shipped;

    private boolean received;

    @Nullable
    public String getOrderBlankName() {
        return orderBlankName;
    }

    /**
     * The setters only assign. Unlike Department's setters, they do not call updating() or
     * update() around the change.
     */
    public void setOrderBlankName(@Nullable String orderBlankName) {
        this.orderBlankName = orderBlankName;
    }

    @Nullable
    public User getSupplierTo() {
        return supplierTo;
    }

    public void setSupplierTo(@Nullable User supplierTo) {
        this.supplierTo = supplierTo;
    }

    @Nullable
    public User getSupplierFrom() {
        return supplierFrom;
    }

    public void setSupplierFrom(@Nullable User supplierFrom) {
        this.supplierFrom = supplierFrom;
    }

    @Nullable
    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(@Nullable DepartmentEntity departmentTo) {
        this.departmentTo = departmentTo;
    }

    @Nullable
    public OrderTimeLimit getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(@Nullable OrderTimeLimit orderEndTime) {
        this.orderEndTime = orderEndTime;
    }

    public boolean isReadyForShipment() {
        return readyForShipment;
    }

    public void setReadyForShipment(boolean readyForShipment) {
        this.readyForShipment = readyForShipment;
    }

    public boolean isShipped() {
        return shipped;
    }

    public void setShipped(boolean shipped) {
        this.shipped = shipped;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }
}
