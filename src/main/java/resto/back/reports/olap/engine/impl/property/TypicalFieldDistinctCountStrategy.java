/*
 * Counts distinct values of a field. The query groups by the property value instead of counting,
 * and collapse counts the distinct values collected for a group, reusing one HashSet per thread as
 * scratch space.
 */
package resto.back.reports.olap.engine.impl.property;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.TypedProjection;

public class TypicalFieldDistinctCountStrategy<TProj> extends TypicalFieldCountStrategy<TProj> {
	
	/**
	 * Static, so all instances on a thread share one set; collapse returns only a count, so no
	 * caller keeps a reference to the set's contents.
	 */
	private static final ThreadLocal<Set<?>> DISTINCT_BUFFER = ThreadLocal.withInitial(HashSet::new);
	
	@Override
	public TypedProjection<TProj> getProjection(ReportBuilder reportBuilder) {
		return getProperty().typedGroupValue();
	}
	
	/**
	 * Возвращает количество различных значений.
	 * Если значения уже собраны во множество, возвращается его размер,
	 * иначе они собираются в потоковый буфер-множество.
	 */
	@Override
	@Nullable
	public Integer collapse(@NotNull ReportBuilder reportBuilder,
							@NotNull Map groupKey,
							@NotNull Collection values,
							boolean isSummary) {
		if (values instanceof Set) {
			return values.size();
		} else {
			final Set<?> set = DISTINCT_BUFFER.get();
			// Clearing is required because the previous collapse on this thread left its values;
			// for values A, B, A the set ends holding A and B, and the result is 2.
			set.clear();
			set.addAll(values);
			return set.size();
		}
	}

	@Override
	public void cleanup(ReportBuilder reportBuilder) {
		super.cleanup(reportBuilder);
		DISTINCT_BUFFER.get().clear();
		//замена буфера новым набором.
		DISTINCT_BUFFER.set(new HashSet<>());
	}
}
