/*
 * Keeps each store specification's dateTo equal to the latest dateTo among the prepared assembly
 * charts whose items reference it. The constructor registers an indexed view with the entity
 * manager that maps specification ids to those charts, with dateTo ordered descending and nulls
 * last. Once initialize adds the listener, creating or updating a chart can only extend a
 * specification's date. Deleting a chart shrinks the date back to the latest remaining chart, or
 * to one second before the period start when none remains. dispose removes the listener, after
 * which no dates change.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.StoreSpecificationEntity;
import resto.back.timetable.TimeTableItem;
import resto.config.ServerComponent;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.index.IndexHashingStrategy;
import resto.index.MultiIndexedView;
import resto.utils.DateUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Обновляет дату окончания действия даты сборочной карты.
 * Выполняет функцию как bidirectional One-To-One.
 */
public class StoreSpecificationDateUpdater implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A chart's index keys are the ids of the specifications on its items, skipping items with
     * none, so one chart can sit under several keys.
     */
    private static final Function<? super PreparedAssemblyChart, ? extends Collection<Guid>> FUNCTION_STORE_SPECIFICATIONS
            = assemblyChart -> assemblyChart.getItems().stream()
            .map(PreparedAssemblyChartItem::getStoreSpecificationEntity)
            .filter(Objects::nonNull)
            .map(Entity::getId)
            .collect(Collectors.toList());

    private final AbstractMemoryEntityManager entityManager;
    private final MultiIndexedView<PreparedAssemblyChart, Guid, Date, Guid> indexByStoreSpecificationId
            = new MultiIndexedView<>("PreparedAssemblyChart_storeSpecificationEntity",
            FUNCTION_STORE_SPECIFICATIONS,
            IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue(),
            Entity.FUNCTION_ID,
            Ordering.natural(),
            TimeTableItem.FUNCTION_DATE_TO,
            Ordering.natural().reverse().nullsLast()); // по дате окончания в обратном порядке
    private final ObjectEventListener<PreparedAssemblyChart> eventListener = new PrepareAssemblyChartEventListener();

    public StoreSpecificationDateUpdater(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
        this.entityManager.addIndexedView(PreparedAssemblyChart.class, indexByStoreSpecificationId);
    }

    @Override
    public void initialize() {
        entityManager.addListener(PreparedAssemblyChart.class, eventListener);
    }

    /**
     * Without this call the listener stays registered and keeps changing dates.
     */
    public void dispose() {
        entityManager.removeListener(PreparedAssemblyChart.class, eventListener);
    }

    @Nullable
    private PreparedAssemblyChart getLatestChartByStoreSpecification(Guid storeSpecificationId, PreparedAssemblyChart exclude) {
        // The given chart is excluded both by identity and by id, so it is never taken. The first
        // remaining chart in index order is the latest other chart, or null if there is none.
        return Iterables.find(indexByStoreSpecificationId.getAll(storeSpecificationId),
                chart -> chart != exclude && !Objects.equals(chart.getId(), exclude.getId()),
                null);
    }

    /**
     * Уменьшает дату сборочной карты до последней непустой.
     */
    private void shrinkSpecificationDate(@NotNull PreparedAssemblyChart chart, @Nullable StoreSpecificationEntity specification) {
        // Charts without a dateTo are ignored, leaving the specification date unchanged.
        if (specification == null || chart.getDateTo() == null) {
            return;
        }

        PreparedAssemblyChart latestChart = getLatestChartByStoreSpecification(specification.getId(), chart);
        Date notUsedDate = getNotUsedDate();
        // A remaining chart without a dateTo counts the same as no remaining chart.
        Date newDate = (latestChart == null) ? notUsedDate : Util.guardNull(latestChart.getDateTo(), notUsedDate);
        if (!newDate.equals(specification.getDateTo())) {
            specification.setDateTo(newDate);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting specification.dateTo to %s for specification %s", newDate, specification));
            }
        }
    }

    /**
     * Устанавливает дату сборочной карты.
     */
    private void adjustSpecificationDateByChartDate(@NotNull PreparedAssemblyChart chart, @Nullable StoreSpecificationEntity specification) {
        if (specification == null || chart.getDateTo() == null) {
            return;
        }
        PreparedAssemblyChart latestChart = getLatestChartByStoreSpecification(specification.getId(), chart);

        Date notUsedDate = getNotUsedDate();

        // Example: if another chart ends at day 10 and this one at day 15, the specification gets
        // day 15; if this one ends at day 5, it stays at day 10.
        Date latestChartDate = latestChart == null ? notUsedDate : Util.guardNull(latestChart.getDateTo(), notUsedDate);
        Date updatedChartDate = Util.guardNull(chart.getDateTo(), notUsedDate);
        Date newSpecificationDate = DateUtils.max(latestChartDate, updatedChartDate);
        // The date is written only when the value differs, avoiding needless changes to the
        // specification.
        if (!newSpecificationDate.equals(specification.getDateTo())) {
            specification.setDateTo(DateUtils.max(latestChartDate, updatedChartDate));
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting specification.dateTo to %s for specification %s", newSpecificationDate, specification));
            }
        }
    }

    public Date getNotUsedDate() {
        // One second before the entity manager's period start; a period starting at midnight gives
        // 23:59:59 on the day before.
        return Date.from(entityManager.getPeriodStartDate().toInstant().minusSeconds(1));
    }

    private class PrepareAssemblyChartEventListener implements ObjectEventListener<PreparedAssemblyChart> {

        @Override
        public void onCreated(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onCreated: " + chart);
            }
            for (PreparedAssemblyChartItem item : chart.getItems()) {
                // Each item's specification is adjusted separately; items sharing one
                // specification just repeat the same result.
                adjustSpecificationDateByChartDate(chart, item.getStoreSpecificationEntity());
            }
        }

        @Override
        public void onUpdating(PreparedAssemblyChart chart) {
        }

        @Override
        public void onUpdated(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onUpdated: " + chart);
            }
            for (PreparedAssemblyChartItem items : chart.getItems()) {
                adjustSpecificationDateByChartDate(chart, items.getStoreSpecificationEntity());
            }
        }

        @Override
        public void onDeleted(PreparedAssemblyChart chart) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("onDeleted: " + chart);
            }

            for (PreparedAssemblyChartItem item : chart.getItems()) {
                // Deletion recomputes from the other charts instead of taking a max, so the date
                // can move back.
                shrinkSpecificationDate(chart, item.getStoreSpecificationEntity());
            }
        }

        @Override
        public void onUnloading(PreparedAssemblyChart entity) {

        }

        @Override
        public void onUnloaded(PreparedAssemblyChart entity) {

        }
    }
}
