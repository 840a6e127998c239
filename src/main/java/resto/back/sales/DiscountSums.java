/*
 * Holds a map from discount type to amount that starts empty; getSums returns the live map, so
 * callers fill it directly, and toString prints it.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.front.order.discount.DiscountType;

@DataClassEntityField
public class DiscountSums {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<DiscountType, BigDecimal> sums;

	public DiscountSums() {
		sums = new HashMap<>();
	}

	@org.jetbrains.annotations.NotNull
	public Map<DiscountType, BigDecimal> getSums() {
		return sums;
	}
	
	@Override
	public String toString() {
		return Objects.toString(sums);
	}
}
