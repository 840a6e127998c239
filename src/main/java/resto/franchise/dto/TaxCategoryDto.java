/*
 * Carries a tax category's name and its VAT percents (stored, and scheduled with the date it
 * takes effect) for franchise replication.
 */
package resto.franchise.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;

@XmlRootElement(name = "taxCategory")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaxCategoryDto extends ReplicationEntityDto {

    private String name;

    private BigDecimal vatPercent;

    /**
     * Для JAXB.
     */
    private TaxCategoryDto() {
    }

    public TaxCategoryDto(@NotNull TaxCategory taxCategory) {
        super(taxCategory);
        this.name = taxCategory.getName();
        this.vatPercent = taxCategory.getVatPercentRaw();
    }

    public String getName() {
        return name;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }
}
