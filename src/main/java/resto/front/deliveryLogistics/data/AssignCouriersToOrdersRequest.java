/*
 * Holds one request to the logistics service: the available couriers, the orders to assign and
 * optional settings. DeliveryLogisticsConverter fills it through the no-argument constructor and
 * setters. The collections are stored by reference, and after the no-argument constructor both
 * stay null until their setters run.
 */
package resto.front.deliveryLogistics.data;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignCouriersToOrdersRequest {

	//Список доступных курьеров
	@NotNull
	private Collection<Courier> couriers;

	//Список заказов
	@NotNull
	private Collection<LogisticsOrder> orders;

	@Nullable
	private LogisticsSettings settings;

	public AssignCouriersToOrdersRequest() {
	}
	
	public AssignCouriersToOrdersRequest(
			@NotNull Collection<Courier> couriers,
			@NotNull Collection<LogisticsOrder> orders,
			@Nullable LogisticsSettings settings) {
		this.couriers = couriers;
		this.orders = orders;
		this.settings = settings;
	}
	
	public @NotNull Collection<Courier> getCouriers() {
		return couriers;
	}

	public void setCouriers(@NotNull Collection<Courier> couriers) {
		this.couriers = couriers;
	}

	public @NotNull Collection<LogisticsOrder> getOrders() {
		return orders;
	}

	public void setOrders(@NotNull Collection<LogisticsOrder> orders) {
		this.orders = orders;
	}

	public @Nullable LogisticsSettings getSettings() {
		return settings;
	}

	public void setSettings(@Nullable LogisticsSettings settings) {
		this.settings = settings;
	}
}
