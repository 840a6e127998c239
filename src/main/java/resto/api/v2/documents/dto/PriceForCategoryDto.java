/*
 * Pairs a client price category id with the price for that category. Jackson reads and writes
 * the two fields directly because getter and setter detection is turned off.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class PriceForCategoryDto {

    private UUID categoryId;

    private BigDecimal price;

    protected PriceForCategoryDto() {
    }

    public PriceForCategoryDto(UUID categoryId, BigDecimal price) {
        this.categoryId = categoryId;
        this.price = price;
    }

    public UUID getCategoryId() {
        return categoryId;
    }

    public BigDecimal getPrice() {
        return price;
    }
}
