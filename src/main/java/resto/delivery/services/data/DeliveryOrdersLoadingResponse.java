/*
 * Carries the orders loaded for a request and keeps conflicting orders in a separate list. Both
 * lists start empty and are final, so callers populate them through the getters.
 */
package resto.delivery.services.data;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.delivery.order.DeliveryOrder;
import resto.utils.collect.CollectionsUtil;

/**
 * Ответ на запрос выгрузки заказов Delivery.
 */
@DataClass
public class DeliveryOrdersLoadingResponse {
	
	@NotNull
	private final Collection<DeliveryOrder> deliveryOrders = Lists.newArrayList();

	@NotNull
	private final Collection<DeliveryOrder> conflictedOrders = Lists.newArrayList();

	@NotNull
	public Collection<DeliveryOrder> getDeliveryOrders() {
		return deliveryOrders;
	}

	@NotNull
	public Collection<DeliveryOrder> getConflictedOrders() {
		return conflictedOrders;
	}

	@Override
	public String toString() {
		// Reports only the sizes of the two lists, which keeps log output short however many
		// orders are loaded.
		return MoreObjects.toStringHelper(this)
				.add("deliveryOrders", CollectionsUtil.tryGetSize(this.deliveryOrders))
				.add("conflictedOrders", CollectionsUtil.tryGetSize(this.conflictedOrders))
				.toString();
	}
}
