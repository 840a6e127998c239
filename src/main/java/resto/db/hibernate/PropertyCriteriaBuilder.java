/*
 * Builds the criteria and projections of a (possibly compound) key property: equality with a key
 * value, the "not null" test, and the projections of the key's value and of the key as a group.
 */
package resto.db.hibernate;

import org.hibernate.criterion.Criterion;

public interface PropertyCriteriaBuilder<T> {

    Criterion isEqualTo(T value);

    Criterion isNotNull();

    TypedProjection<T> typedValue();

    TypedProjection<T> typedGroupValue();
}
