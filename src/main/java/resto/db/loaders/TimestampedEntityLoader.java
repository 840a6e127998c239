/*
 * Loads cached entities filtered by a date column, narrowing the base Hibernate criteria with a
 * date range unless loadAll is set. dateProperty is the queried column and dateFunction reads the
 * same date in memory. The inclusive flag drives both the SQL bounds and whether an entity dated
 * exactly at a period start may be unloaded. When a days batch size is configured and an interval
 * has only a start, loading is split into consecutive day windows up to the latest stored date.
 */
package resto.db.loaders;

import com.google.common.base.Function;

import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

public class TimestampedEntityLoader<T extends CachedEntity>
	extends HibernateEntityLoader<T>
{
	protected ComparableProperty<Date> dateProperty;
	protected Function<? super T, Date> dateFunction;
	/**
	 * True gives from <= date < to, false gives from < date <= to.
	 */
	protected boolean inclusive;
	protected boolean loadAll;

	public Function<? super T, Date> getDateFunction()
	{
		return dateFunction;
	}

	protected TimestampedEntityLoader(
		@NotNull final Class<? super T> rootClass,
		@NotNull final ComparableProperty<Date> dateProperty,
		@NotNull final Function<? super T, Date> dateFunction,
		final boolean inclusive,
		final boolean loadAll)
	{
		super(rootClass);
		this.dateProperty = dateProperty;
		this.dateFunction = dateFunction;
		this.inclusive = inclusive;
		this.loadAll = loadAll;
	}

	@Override
	public boolean isUpdateClientsOfType(final String clientType)
	{
		return false;
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}

	public boolean isInclusive()
	{
		return inclusive;
	}

	public boolean isLoadAll()
	{
		return loadAll;
	}

	/**
	 * An entity with a null date counts as inside every interval.
	 */
	@Override
	public boolean isInInterval(final T entity, final IntervalCriteria<Date> dateInterval)
	{
		final Date date = dateFunction.apply(entity);
		return date == null || IntervalCriteria.contains(dateInterval, date);
	}

	@NotNull
	@Override
	protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval)
	{
		return isLoadAll() ?
			super.createFilterCriterion(dateInterval) :
			HibernateUtil.and(super.createFilterCriterion(dateInterval),
				createDateCriterion(dateInterval, dateProperty, inclusive));
	}

	/**
	 * A null interval or one with both ends null yields an empty conjunction that matches every
	 * row. With inclusive true and bounds D and D+7, the result is date >= D and date < D+7.
	 */
	@NotNull
	public static Criterion createDateCriterion(
		@Nullable final DateInterval dateInterval,
		@NotNull final ComparableProperty<Date> entityDateProperty,
		final boolean inclusive)
	{
		Conjunction result = Restrictions.conjunction();
		if (dateInterval == null)
		{
			return result;
		}

		final Date fromDate = dateInterval.getDateFrom();
		final Date toDate = dateInterval.getDateTo();

		if (fromDate == null && toDate == null)
		{
			return result;
		}

		Criterion dateCriterion = null;
		if (fromDate != null)
		{
			dateCriterion = inclusive ?
				entityDateProperty.greaterOrEquals(fromDate) :
				entityDateProperty.greaterThan(fromDate);
		}

		if (toDate != null)
		{
			final Criterion toCriterion = inclusive ?
				entityDateProperty.lessThan(toDate) :
				entityDateProperty.lessOrEquals(toDate);
			dateCriterion = dateCriterion != null ?
				HibernateUtil.and(dateCriterion, toCriterion) :
				toCriterion;
		}
		else
		{
			// Reached only when fromDate is set, so dateCriterion is non-null here; with no upper
			// bound, rows whose date is null are matched too.
			dateCriterion = HibernateUtil.or(dateCriterion, entityDateProperty.isNull());
		}

		result.add(dateCriterion);

		return result;
	}

	/**
	 * Never for loadAll loaders or null dates. With inclusive false, loading from the period start
	 * uses date > start, so an entity dated exactly at the start lies outside the loaded range and
	 * may be unloaded.
	 */
	@Override
	public boolean canBeUnloaded(@NotNull final T entity, @NotNull final Date periodStartDate)
	{
		if (isLoadAll())
		{
			return false;
		}

		final Date entityDate = dateFunction.apply(entity);
		if (entityDate == null)
		{
			return false;
		}

		if (DateUtils.isBefore(entityDate, periodStartDate) ||
			(DateUtils.areEqual(entityDate, periodStartDate) && !inclusive))
		{
			return true;
		}

		return false;
	}

	@NotNull
	@Override
	protected Collection<T> loadAllImpl(@Nullable DateInterval dateInterval)
	{
		// Zero or a negative value disables batching.
		int splitIntervalDays = RestoServiceLocator.get(RestoCoreProperties.class)
			.getDbHibernateEntityLoaderTimestampedEntityDaysBatchSize();

		// Change loading criteria if specified batch size of days to load data
		Collection<T> loaded;
		if (splitIntervalDays > 0 && dateInterval != null &&
			dateInterval.getDateTo() == null && dateInterval.getDateFrom() != null)
		{
			// Get max date to load
			final Criteria countCriteria = createLoadEntitiesCriteria(dateInterval);
			// Latest date among the rows matching the interval, clamped to the start of today when
			// absent, equal to MAX_DATE, or later than today.
			Date maxDate = (Date) countCriteria.setProjection(dateProperty.max())
				.setMaxResults(1).uniqueResult();
			Date today = DateUtils.toStartOfTheDay(new Date());
			if (maxDate == null || maxDate.equals(DateUtils.MAX_DATE) ||
				DateUtils.isAfter(maxDate, today))
			{
				maxDate = today;
			}

			// Keeps the order in which windows load and drops an entity that appears in more than
			// one.
			loaded = new LinkedHashSet<T>();

			Date dateFrom = dateInterval.getDateFrom();
			// With start D, max D+10 and batch 7, the windows are [D, D+7) and [D+7, D+14), then
			// one from D+14 with no end; that open window also picks up later and null-dated rows.
			while (true)
			{
				Date dateTo;

				if (DateUtils.isAfter(dateFrom, maxDate))
				{
					dateTo = null;
				}
				else
				{
					dateTo = Date.from(dateFrom.toInstant().plus(splitIntervalDays, ChronoUnit.DAYS));
				}

				final DateInterval splitInterval = new DateInterval(dateFrom, dateTo);
				final Criteria splitCriteria  = createLoadEntitiesCriteria(splitInterval);
				loaded.addAll(loadWithoutBatching(splitCriteria));

				if (dateTo == null)
				{
					break;
				}
				dateFrom = dateTo;
			}
		}
		else
		{
			loaded = super.loadAllImpl(dateInterval);
		}

		return loaded;
	}
}
