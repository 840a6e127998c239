/*
 * Counts a field's values: the query projects a count of the property, and collapse adds up the
 * partial counts of all rows merged into one group. The Long sum is then narrowed to Integer.
 */
package resto.back.reports.olap.engine.impl.property;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.TypedProjection;
import resto.utils.Aggregators;
import resto.utils.Functions;

public class TypicalFieldCountStrategy<TProj> extends AbstractPropertyFieldStrategy<TProj, Long, PropertyField> 
		implements FieldAggregationStrategy<TProj, Long, Integer> {
	
	@Override
	public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
		return getProperty().typedCount();
	}
	
	@Override
	protected ComparableProperty getProperty() {
		// The cast throws ClassCastException if the field holds a plain Property rather than a
		// ComparableProperty.
		return (ComparableProperty) super.getProperty();
	}

	@Override
	public Integer collapse(@NotNull ReportBuilder reportBuilder,
							@NotNull Map<FieldGroupStrategy, Comparable> groupKey,
							@NotNull Collection<Long> values,
							boolean isSummary) {
		// Partial counts 3, 4 and 5 give 12; a sum beyond Integer range makes Math.toIntExact
		// throw ArithmeticException rather than wrap around.
		return Math.toIntExact(Functions.aggregate(values, Aggregators.SUM_LONG));
	}
	

}
