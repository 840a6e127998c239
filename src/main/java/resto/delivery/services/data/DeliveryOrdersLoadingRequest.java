/*
 * Holds a date range and a revision number for requesting orders. There are no setters, so the
 * values are fixed by whichever constructor creates the object.
 */
package resto.delivery.services.data;

import com.google.common.base.MoreObjects;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Запрос на выгрузку заказов Delivery.
 */
@DataClass
public class DeliveryOrdersLoadingRequest {
	
	@NotNull
	private Date dateFrom;
	
	@NotNull
	private Date dateTo;
	
	/**
	 * Defaults to 0 when the no-argument constructor is used.
	 */
	private int revision;
	
	/**
	 * Для сериализации
	 */
	@ConstructorWithoutArgs
	protected DeliveryOrdersLoadingRequest() {
		// Both dates are null until serialization fills them, despite the NotNull annotations on
		// the fields.
		this.dateFrom = null;
		this.dateTo = null;
	}

	/**
	 * Dates are stored via DateUtils.copyDateNotNull; the revision is taken as given, with no
	 * range check.
	 */
	public DeliveryOrdersLoadingRequest(@NotNull Date dateFrom, @NotNull Date dateTo, int revision) {
		this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
		this.dateTo = DateUtils.copyDateNotNull(dateTo);
		this.revision = revision;
	}

	@NotNull
	public Date getDateFrom() {
		return dateFrom;
	}
	
	@NotNull
	public Date getDateTo() {
		return dateTo;
	}
	
	public int getRevision() {
		return this.revision;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("dateFrom", DateUtils.format(DateUtils.DATETIME_ISO_FORMAT, dateFrom))
				.add("dateTo", DateUtils.format(DateUtils.DATETIME_ISO_FORMAT, dateTo))
				.add("revision", revision)
				.toString();
	}
}
