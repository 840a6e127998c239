/*
 * Minimum and maximum balance of a product on one store, as the v2 product DTO carries them.
 * Jackson reads and writes the fields directly.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class StoreBalanceLevelDto {

    private UUID storeId;

    @Nullable
    private BigDecimal minBalanceLevel;

    @Nullable
    private BigDecimal maxBalanceLevel;

    public StoreBalanceLevelDto(@NotNull Guid storeId) {
        this.storeId = storeId.toUUID();
    }
}
