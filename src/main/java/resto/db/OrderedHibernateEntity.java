/*
 * Keeps a sortWeight that is set only through the constructor, and offers a comparator that sorts
 * such entities in ascending order of it.
 */
package resto.db;

import java.util.Comparator;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

/**
 * Super-класс для сущностей, имеющих позицию при сортировке.
 */

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class OrderedHibernateEntity extends Entity {
	private double sortWeight;

	/**
	 * Left empty for Hibernate, which fills sortWeight directly because access is by field.
	 */
	protected OrderedHibernateEntity() {
	}

	protected OrderedHibernateEntity(Guid guid, double sortWeight) {
		super(guid);
		this.sortWeight = sortWeight;
	}

	public double getSortWeight() {
		return sortWeight;
	}

	public static class SortWeightComparator implements Comparator<OrderedHibernateEntity> {

		@Override
		public int compare(OrderedHibernateEntity ohe1, OrderedHibernateEntity ohe2) {
			// Double.compare places NaN above every other value and -0.0 below 0.0.
			return Double.compare(ohe1.getSortWeight(), ohe2.getSortWeight());
		}
	}
}
