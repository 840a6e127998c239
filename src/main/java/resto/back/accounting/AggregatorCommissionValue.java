/*
 * Value object for one dated commission percentage, held in AggregatorCommissionType's values
 * list. Equality is by value: dates must match exactly, and percentages are compared with
 * DecimalUtils.areEqual. Setters change fields directly, with no change tracking.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Значение комиссии для агрегатора, действующее начиная с даты dateFrom.
 */
@DataClassEntityField
public class AggregatorCommissionValue {

    @Updatable
    @NotNull
    private Date dateFrom;

    @javax.validation.constraints.NotNull
    @Updatable
    @NotNull
    private BigDecimal percentage;

    /**
     * Starts at DateUtils.MAX_DATE and zero percent rather than null, so both non-null fields hold
     * a value even before setters run.
     */
    protected AggregatorCommissionValue() {
        this.dateFrom = DateUtils.MAX_DATE;
        this.percentage = BigDecimal.ZERO;
    }

    public AggregatorCommissionValue(@NotNull Date dateFrom, @NotNull BigDecimal percentage) {
        this.dateFrom = dateFrom;
        this.percentage = percentage;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means an instance of a subclass never
        // equals a base instance.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AggregatorCommissionValue that = (AggregatorCommissionValue) obj;
        return dateFrom.equals(that.dateFrom)
                && DecimalUtils.areEqual(percentage, that.percentage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateFrom);
    }

    @Override
    public String toString() {
        // Produces text like "Commission dateFrom <Date.toString()>, percentage 12.5", using
        // BigDecimal's own string form.
        return String.format("Commission dateFrom %s, percentage %s", dateFrom, percentage);
    }
}
