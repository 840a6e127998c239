/*
 * Holds one commission rate entry: a percentage and the date from which it applies. The
 * constructor copies both from an AggregatorCommissionValue, getters and setters expose them, and
 * JSON reads and writes the fields directly.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AggregatorCommissionValue;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AggregatorCommissionValueDto {

    @NotNull
    private Date dateFrom;

    @NotNull
    private BigDecimal percentage;

    /**
     * Empty constructor for deserialization; both fields start null until they are set.
     */
    protected AggregatorCommissionValueDto() {
    }

    public AggregatorCommissionValueDto(@NotNull AggregatorCommissionValue commissionValue) {
        this.dateFrom = commissionValue.getDateFrom();
        this.percentage = commissionValue.getPercentage();
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @NotNull
    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(@NotNull BigDecimal percentage) {
        this.percentage = percentage;
    }
}
