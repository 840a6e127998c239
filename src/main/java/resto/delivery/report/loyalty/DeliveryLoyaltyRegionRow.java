/*
 * Orders of one delivery region in a row of the loyalty report.
 */
package resto.delivery.report.loyalty;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

/**
 * Pairs a region name with its order count for XML output; only the two annotated fields are
 * bound, and the count is written through the money adapter of DecimalUtils.
 */
@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryLoyaltyRegionRow {

    @XmlElement
    @NotNull
    private String region;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal orderCount;

    /**
     * Used by the persistence and XML layers; it fills both fields with non-null defaults, an
     * empty region and zero orders, so the NotNull contract holds before data is read.
     */
    @ConstructorWithoutArgs
    protected DeliveryLoyaltyRegionRow() {
        region = "";
        orderCount = BigDecimal.ZERO;
    }

    public DeliveryLoyaltyRegionRow(@NotNull String region, @NotNull BigDecimal orderCount) {
        this.region = region;
        this.orderCount = orderCount;
    }

    @NotNull
    public String getRegion() {
        return region;
    }

    @NotNull
    public BigDecimal getOrderCount() {
        return orderCount;
    }
}
