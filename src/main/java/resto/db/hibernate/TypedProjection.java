/*
 * A projection of a criteria query that knows the type of its result: appendTo adds its columns to a
 * ProjectionList, and transformResult turns those columns of a result row (starting at index 0 of the
 * list given) into one value. Implementations are used as keys of CriteriaResult, so equal
 * projections must be equal objects.
 */
package resto.db.hibernate;

import java.util.List;

import org.hibernate.criterion.ProjectionList;

public interface TypedProjection<T> {

    void appendTo(ProjectionList projectionList);

    T transformResult(List<Object> resultColumns);
}
