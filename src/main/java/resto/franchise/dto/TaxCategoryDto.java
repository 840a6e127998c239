/*
 * Carries a tax category's name and its VAT percents (stored, and scheduled with the date it
 * takes effect) for franchise replication.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.utils.DateUtils;

/**
 * Root element "taxCategory". The id and originalId come from the ReplicationEntityDto(Entity)
 * constructor.
 */
@XmlRootElement(name = "taxCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaxCategoryDto extends ReplicationEntityDto {

    private String name;

    private BigDecimal vatPercent;

    /**
     * Set from the tax category's scheduled percent; null when the entity returns null.
     */
    @Nullable
    private BigDecimal nextVatPercent;

    /**
     * The moment nextVatPercent takes effect. It passes through DateUtils.copyDate here and again
     * in the getter.
     */
    @Nullable
    private Date nextDateTimeFrom;

    /**
     * Для JAXB.
     */
    private TaxCategoryDto() {
    }

    public TaxCategoryDto(@NotNull TaxCategory taxCategory) {
        // Fills id and originalId: the franchise ids if the tax category is
        // franchise-replicatable, otherwise its own id for both.
        super(taxCategory);
        this.name = taxCategory.getName();
        // Takes the value from getVatPercentRaw rather than any other VAT getter of the entity.
        this.vatPercent = taxCategory.getVatPercentRaw();
        this.nextVatPercent = taxCategory.getNextVatPercent();
        this.nextDateTimeFrom = DateUtils.copyDate(taxCategory.getNextDateTimeFrom());
    }

    public String getName() {
        return name;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    @Nullable
    public BigDecimal getNextVatPercent() {
        return nextVatPercent;
    }

    @Nullable
    public Date getNextDateTimeFrom() {
        return DateUtils.copyDate(nextDateTimeFrom);
    }
}
