/*
 * One product of an imported or checked incoming inventory: the product, the amount and sum the
 * store was expected to hold, the counted amount, and the differences the inventory posts.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.api.v1.dto.IdCodeNameDto;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class IncomingInventoryValidationResultItemDto {
    @XmlElement
    private IdCodeNameDto product;

    @XmlElement
    private BigDecimal expectedAmount;

    @XmlElement
    private BigDecimal expectedSum;

    @XmlElement
    private BigDecimal actualAmount;

    /**
     * Stored as supplied; this class does not compute the difference from the expected and actual
     * amounts.
     */
    @XmlElement
    private BigDecimal differenceAmount;

    /**
     * Stored as supplied, like differenceAmount; nothing here derives it from expectedSum.
     */
    @XmlElement
    private BigDecimal differenceSum;

    /**
     * Leaves every field null.
     */
    @ConstructorWithoutArgs
    protected IncomingInventoryValidationResultItemDto() {
    }

    public IncomingInventoryValidationResultItemDto(@NotNull IdCodeNameDto product,
                                                    BigDecimal expectedAmount, BigDecimal expectedSum,
                                                    BigDecimal actualAmount,
                                                    BigDecimal differenceAmount, BigDecimal differenceSum) {
        this.product = product;
        this.expectedAmount = expectedAmount;
        this.expectedSum = expectedSum;
        this.actualAmount = actualAmount;
        this.differenceAmount = differenceAmount;
        this.differenceSum = differenceSum;
    }
}
