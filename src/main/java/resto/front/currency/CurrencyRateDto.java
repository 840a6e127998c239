/*
 * Carries a flat copy of a CurrencyRate for the front end: the currency's id instead of the
 * entity, the rate, and the interval as LocalDateTime values. getRatesForFront builds one per rate
 * through the copying constructor.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class CurrencyRateDto {

    @NotNull
    private final Guid currencyId;

    @NotNull
    private final BigDecimal rate;

    @Nullable
    @DefaultNull
    private LocalDateTime dateFrom;

    @Nullable
    @DefaultNull
    private LocalDateTime dateTo;

    /**
     * No-argument form leaves currencyId and rate null despite their NotNull markers.
     */
    protected CurrencyRateDto() {
        this.currencyId = null;
        this.rate = null;
    }

    public CurrencyRateDto(@NotNull Guid currencyId, @NotNull BigDecimal rate, @Nullable LocalDateTime dateFrom, @Nullable LocalDateTime dateTo) {
        this.currencyId = currencyId;
        this.rate = rate;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    /**
     * Takes only the currency's id, so the copy holds no reference to the entity; the Date bounds
     * are converted through DateUtils.toLocalDateTime.
     */
    public CurrencyRateDto(@NotNull CurrencyRate currencyRate) {
        this(currencyRate.getCurrency().getId(),
                currencyRate.getRate(),
                DateUtils.toLocalDateTime(currencyRate.getDateFrom()),
                DateUtils.toLocalDateTime(currencyRate.getDateTo()));
    }

    @NotNull
    public Guid getCurrencyId() {
        return currencyId;
    }

    @NotNull
    public BigDecimal getRate() {
        return rate;
    }

    /**
     * Prints only the id and the rate; both dates are left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("currencyId", currencyId)
                .add("rate", rate)
                .toString();
    }
}
