/*
 * Reads courier position records through the current Hibernate session. One method finds the
 * single newest position from the last two hours. The other lists positions from a start time up
 * to now, newest first. Neither method writes.
 */
package resto.delivery.dao;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.order.DeliveryCourierLocation;
import resto.front.User;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

public class DeliveryCourierLocationDao {

	/**
	 * Возвращает последнии известные координаты курьера
	 */
	@UsesDB(requiresSync = false)
	@Nullable
	public DeliveryCourierLocation getLastKnownLocation(@NotNull User courier) {
		// Последняя известная геолокация курьера
		// Проверим есть ли позиция за крайние 2 часа.

		// Получаем дату двух часов назад
		Calendar cal = Calendar.getInstance();
		// Subtracting two hours from the current local time sets the cutoff. A courier with no
		// position after it gets null.
		cal.add(Calendar.HOUR, -2);
		Date twoHoursBack = cal.getTime();

		// The first query returns only the largest DATE among the courier's recent rows.
		// uniqueResult gives null when no row matches.
		Date maxDate = (Date) HibernateSession.get().createCriteria(DeliveryCourierLocation.class)
				.add(DeliveryCourierLocation.COURIER.isEqualTo(courier))
				.add(DeliveryCourierLocation.DATE.greaterOrEquals(twoHoursBack)).setProjection(DeliveryCourierLocation.DATE.max()).uniqueResult();

		// Если в течение двух часов не было позиций
		if (maxDate == null)
			return null;

		// The second query fetches the full rows carrying exactly that timestamp. Several rows can
		// share it, and the first in the unordered list is returned.
		List<DeliveryCourierLocation> courierLocations = TypedCriteria.forClass(DeliveryCourierLocation.class)
				.add(DeliveryCourierLocation.COURIER.isEqualTo(courier)).add(DeliveryCourierLocation.DATE.isEqualTo(maxDate)).list();

		return courierLocations.isEmpty() ? null : courierLocations.get(0);
	}

	@UsesDB(requiresSync = false)
	public List<DeliveryCourierLocation> getCourierLocations(User courier, Date startTime) {
		// The current moment is the upper bound, so rows dated in the future are left out. Passing
		// false to addOrder on DATE sorts newest first.
		return TypedCriteria.forClass(DeliveryCourierLocation.class).add(DeliveryCourierLocation.COURIER.isEqualTo(courier))
				.add(DeliveryCourierLocation.DATE.greaterOrEquals(startTime))
				.add(DeliveryCourierLocation.DATE.lessOrEquals(DateUtils.toDate(LocalDateTime.now())))
				.addOrder(DeliveryCourierLocation.DATE, false).list();
	}
}
