/*
 * Wraps order sales data as a cached entity that exposes the session of its payment event; save,
 * update, merge and delete are overridden to do nothing.
 */
package resto.frontnet;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.SessionBase;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.salesdata.OrderSalesData;

@DataClass
public class OrderSalesDataContainer extends CachedEntity implements SessionBase {

	private OrderSalesData orderSalesData;

	protected OrderSalesDataContainer() { }

	public OrderSalesDataContainer(OrderSalesData orderSalesData) {
		this.orderSalesData = orderSalesData;
	}

	public OrderSalesData getOrderSalesData() {
		return orderSalesData;
	}

	public int getItemsCount() {
		return 0;
	}

	@NotNull
	@Override
	public Guid getSessionId() {
		// Resolved on every call through the payment event rather than stored here.
		return orderSalesData.getPaymentEvent().getSessionId();
	}

	@Override
	public void save() { }

	@Override
	public void update() { }

	@Override
	public void merge() { }

	@Override
	public void delete() { }
}
