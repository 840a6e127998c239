/*
 * Item of a v2 API store document that names a product by id and an amount of it; document
 * checks (DocumentValidationHelper.mayProcessDocument) work on such items.
 */
package resto.api.v2.documents.dto;

import java.math.BigDecimal;
import java.util.UUID;

public interface WithProductIdAndAmount {
    UUID getProductId();

    BigDecimal getAmount();
}
