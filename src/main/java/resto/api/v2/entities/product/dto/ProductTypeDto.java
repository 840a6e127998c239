/*
 * Converts between API product type constants and back-end ProductType values, one to one. Each
 * constant wraps its ProductType; a map indexed by that type serves the back-end-to-API direction,
 * and an explicit switch serves the reverse.
 */
package resto.api.v2.entities.product.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.store.ProductType;

public enum ProductTypeDto {
    GOODS(ProductType.GOODS),
    DISH(ProductType.DISH),
    PREPARED(ProductType.PREPARED),
    SERVICE(ProductType.SERVICE),
    MODIFIER(ProductType.MODIFIER),
    OUTER(ProductType.OUTER),
    RATE(ProductType.RATE),
    @Deprecated
    PETROL(ProductType.PETROL);

    /**
     * Built once from values() when the class loads; Maps.uniqueIndex throws if two constants wrap
     * the same ProductType, so every constant must hold a distinct type.
     */
    private static final Map<ProductType, ProductTypeDto> ID_MAP = Maps.uniqueIndex(
    	Arrays.asList(values()),
    	ProductTypeDto::getType
    );

    @NotNull
	private final ProductType type;

    ProductTypeDto(@NotNull ProductType type) {
    	this.type = type;
    }

	@NotNull
	public static ProductTypeDto valueOf(@NotNull ProductType type) {
        // A ProductType with no matching constant gives null from the map, which requireNonNull
        // turns into a NullPointerException carrying the "Not implemented" message.
        return Objects.requireNonNull(
            ID_MAP.get(type),
            () -> String.format("Not implemented: %s", type)
        );
    }

	@NotNull
	public static ProductType valueOf(@NotNull ProductTypeDto dto) {
        // Each case returns the same type the constant holds; a constant added without a case here
        // falls to default and raises DisplayableApiException.
        switch (dto) {
            case GOODS:
                return ProductType.GOODS;
            case DISH:
                return ProductType.DISH;
            case PREPARED:
                return ProductType.PREPARED;
            case SERVICE:
                return ProductType.SERVICE;
            case MODIFIER:
                return ProductType.MODIFIER;
            case OUTER:
                return ProductType.OUTER;
            case RATE:
                return ProductType.RATE;
            case PETROL:
                return ProductType.PETROL;
            default:
                throw new DisplayableApiException(String.format("ProductType not supported: %s:", dto));
        }
    }

	@NotNull
	public ProductType getType() {
		return type;
	}
}
