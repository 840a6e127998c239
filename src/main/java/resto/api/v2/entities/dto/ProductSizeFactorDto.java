/*
 * Factor of a product size from a start number on (modifiers may have several steps): Jackson
 * reads and writes the two fields. DEFAULT_FACTOR_DTO (start 0, factor 1) stands for a size
 * without factors.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class ProductSizeFactorDto
{
    public static final ProductSizeFactorDto DEFAULT_FACTOR_DTO = new ProductSizeFactorDto(0, BigDecimal.ONE);

    private int startNumber;

    private BigDecimal factor;

    protected ProductSizeFactorDto()
    {
    }

    public ProductSizeFactorDto(int startNumber, @NotNull BigDecimal factor)
    {
        this.startNumber = startNumber;
        this.factor = factor;
    }

    public int getStartNumber()
    {
        return startNumber;
    }

    public BigDecimal getFactor()
    {
        return factor;
    }
}
