/*
 * Pairs a measure unit reference with a BigDecimal amount, each bound to its own XML element. An
 * instance is built either complete through the public constructor, or empty through the protected
 * no-argument constructor and then filled by the setters.
 */
package resto.api.v1.document.dto.product;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.dto.IdCodeDto;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class AdditionalUnitDto {
    @XmlElement
    @NotNull
    private IdCodeDto measureUnit;

    @XmlElement
    @NotNull
    private BigDecimal amount;

    @ConstructorWithoutArgs
    protected AdditionalUnitDto() {
        this.measureUnit = null;
        this.amount = null;
    }

    /**
     * Stores both arguments as given, without checking them for null.
     */
    public AdditionalUnitDto(@NotNull IdCodeDto measureUnit, @NotNull BigDecimal amount) {
        this.measureUnit = measureUnit;
        this.amount = amount;
    }

    @NotNull
    public IdCodeDto getMeasureUnit() {
        return this.measureUnit;
    }

    @NotNull
    public BigDecimal getAmount() {
        return this.amount;
    }

    public void setMeasureUnit(@NotNull IdCodeDto measureUnit) {
        this.measureUnit = measureUnit;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
