/*
 * One stop in a route returned by the logistics service: the order it serves, the computed time
 * and that order's delivery interval. DeliveryLogisticsConverter copies these four values into a
 * LegDto, and for come-back-time requests it reads time from the first leg as the courier's return
 * time. Dates pass through DateUtils.copyDate on the way in, and getters return the stored
 * references.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;

public class Leg {
	/**
	 * Уникальный идентификатор заказа
	 */
	@NotNull
	private Guid orderId;

	/**
	 * Время доставки заказа к клиенту
	 */
	@Nullable
	private Date time;

	/**
	 * Время конца интервала доставки заказа
	 */
	@Nullable
	private Date deliveryIntervalEnd;

	/**
	 * Время начала интервала доставки заказа
	 */
	@Nullable
	private Date deliveryIntervalStart;

	/**
	 * Leaves orderId and all dates null until their setters run.
	 */
	public Leg() {
	}

	/**
	 * The interval end comes before its start in this parameter list, so callers must pass them in
	 * that order.
	 */
	public Leg(
			@NotNull Guid orderId,
			@Nullable Date time,
			@Nullable Date deliveryIntervalEnd,
			@Nullable Date deliveryIntervalStart) {
		this.orderId = orderId;
		this.time = DateUtils.copyDate(time);
		this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
		this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
	}
	
	public @NotNull Guid getOrderId() {
		return orderId;
	}

	public void setOrderId(@NotNull Guid orderId) {
		this.orderId = orderId;
	}

	public @Nullable Date getTime() {
		return time;
	}

	public void setTime(@Nullable Date time) {
		this.time = DateUtils.copyDate(time);
	}

	public @Nullable Date getDeliveryIntervalStart() {
		return deliveryIntervalStart;
	}

	public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
		this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
	}

	public @Nullable Date getDeliveryIntervalEnd() {
		return deliveryIntervalEnd;
	}

	public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
		this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
	}
}
