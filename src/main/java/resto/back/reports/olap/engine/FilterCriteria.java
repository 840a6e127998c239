/*
 * Base type for report filters. Each subclass tests values in memory as a Guava Predicate, builds
 * a Hibernate Criterion for a database property, and checks its date bounds. Jackson picks the
 * subclass from the "filterType" property using the names listed in the annotation, so changing
 * one of those names changes which JSON is accepted. The inverseFunction parameter maps each
 * filter value of type T to the values of type R stored in the property.
 */
package resto.back.reports.olap.engine;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterExcludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterRangeCriteria;
import resto.db.DataClassEntityField;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

@DataClassEntityField
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "filterType")
@JsonSubTypes({
		@JsonSubTypes.Type(value = FilterDateRangeCriteria.class, name = "DateRange"),
		@JsonSubTypes.Type(value= FilterExcludeValuesCriteria.class, name= "ExcludeValues"),
		@JsonSubTypes.Type(value = FilterIncludeValuesCriteria.class, name = "IncludeValues"),
		@JsonSubTypes.Type(value= FilterRangeCriteria.class, name= "Range")
})
public abstract class FilterCriteria<T> implements Predicate<T> {

	// Maps a value to a one-element collection holding that value, so the criterion compares the
	// property against the filter values unchanged.
	public static <T> Function<T, Collection<T>> bypassInverseFunction() {
		// Bypass
		return Collections::singleton;
	}

	@NotNull
	public Criterion createCriterion(@NotNull Property<T> property) {
		// The explicit type witness ties R to T, which lets a property of the filter's own type
		// reuse the two-argument form.
		return createCriterion(property, FilterCriteria.<T>bypassInverseFunction());
	}

	@NotNull
	public abstract <R> Criterion createCriterion(@NotNull Property<R> property, @NotNull Function<T, Collection<R>> inverseFunction);

	/**
	 * @return количество параметров, добавляемых в выражение
	 */
	public abstract int getCriterionParametersCount();

	public abstract <R> int getCriterionParametersCount(@NotNull Function<T, Collection<R>> inverseFunction);

	/**
	 * Валидирует фильтруемые значения
	 *
	 * @return Набор кодов ошибок (если не пустой - фильтр неприемлем для использования с данной стратегией)
	 */
	public abstract Set<OlapFilterError> validateDateValues(@NotNull FieldFilterStrategy<?, ?, FilterCriteria<T>> filterStrategy);

	/**
	 * Извлекает дату из значения, полученного из отчёта: Date возвращается как есть,
	 * иначе значение разбирается как ISO-дата.
	 *
	 * @param source Значение из отчёта
	 * @return Дата либо null, если значение не задано
	 */
	@Nullable
	protected Date parseOlapDateField(@Nullable Object source) {
		if (source == null) {
			return null;
		}
		// A Date source is returned as the same instance, not as a copy.
		if (source instanceof Date) {
			return (Date) source;
		}
		return DateUtils.parseIsoDate(source);
	}
}
