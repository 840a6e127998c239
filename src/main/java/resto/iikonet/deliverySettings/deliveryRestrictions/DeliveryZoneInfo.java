/*
 * Pairs a zone name with its outline of CoordinatesInfo points, which the constructor copies into
 * an internal list; the class declares no getters.
 */
package resto.iikonet.deliverySettings.deliveryRestrictions;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.orders.CoordinatesInfo;

public class DeliveryZoneInfo {

	@NotNull
	private final String name;
	@NotNull
	private final List<CoordinatesInfo> coordinates = Lists.newArrayList();

	public DeliveryZoneInfo(@NotNull String name, @NotNull Collection<CoordinatesInfo> coordinates) {
		this.name = name;
		this.coordinates.addAll(coordinates);
	}
}
