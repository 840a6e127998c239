/*
 * Delivery loyalty report: per date and metric, the orders, orders per guest, new guests and the
 * orders of each region.
 */
package resto.delivery.report.loyalty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Wraps the loyalty report rows as an XML document with root element loyaltyReport, writing each
 * entry as a row element inside a rows wrapper; access type NONE binds only the annotated list.
 */
@DataClass
@XmlRootElement(name = "loyaltyReport")
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryLoyaltyReport {

    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "row")
    @NotNull
    private List<DeliveryLoyaltyReportRow> rows;

    @ConstructorWithoutArgs
    protected DeliveryLoyaltyReport() {
        rows = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show in the
     * report.
     */
    public DeliveryLoyaltyReport(@NotNull List<DeliveryLoyaltyReportRow> rows) {
        this.rows = rows;
    }

    @NotNull
    public List<DeliveryLoyaltyReportRow> getRows() {
        return rows;
    }
}
