/*
 * Counts dish quantities for each grouping cell. The query groups on entity id and on the amount
 * property, so each row arrives as a part made of an id, the category "0" and an amount. collapse
 * keeps one amount for each id and category and adds them, so repeated rows with the same id and
 * amount are counted once.
 */
package resto.back.reports.olap.custom;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.TypedProjection;
import resto.utils.ComparablePair;

/**
 * Стратегия подсчёта количества блюд.
 * Значения собираются в Multimap по ключу (id сущности, категория); одинаковые пары схлопываются,
 * а разные значения для одного ключа считаются ошибкой.
 * <p>
 * Результат -- сумма значений.
 */
public class DishAmountIntAggregationStrategy extends AbstractPropertyFieldStrategy<SeparatedDecimalValue, SeparatedDecimalValue, PropertyField>
        implements FieldAggregationStrategy<SeparatedDecimalValue, SeparatedDecimalValue, BigDecimal> {

    @Override
    public TypedProjection<SeparatedDecimalValue> getProjection(final ReportBuilder reportBuilder) {
        final ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Entity.ID.groupBy());
        //noinspection unchecked
        projectionList.add(getProperty().groupBy());

        // Column 0 of each row is the entity id and column 1 the property value, in the order the
        // projections were added above.
        return new TypedProjection<SeparatedDecimalValue>() {
            public void appendTo(ProjectionList list) {
                list.add(projectionList);
            }

            @Override
            public SeparatedDecimalValue transformResult(List<Object> resultColumns) {
                return SeparatedDecimalValue.newPartFrom((Guid) resultColumns.get(0), "0", (BigDecimal) resultColumns.get(1));
            }
        };
    }

    @Override
    public BigDecimal collapse(@NotNull ReportBuilder reportBuilder,
                               @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
                               @NotNull Collection<SeparatedDecimalValue> values,
                               boolean isSummary) {
        // HashMultimap keeps only distinct values per key. An identical amount for the same key is
        // stored once, but a second, different amount pushes the key's size above 1 and throws.
        // BigDecimal equality includes scale, so 2 and 2.0 count as different amounts. Example:
        // (A,2), (A,2), (B,3) gives 5, while (A,2), (A,4) throws. Empty input returns
        // BigDecimal.ZERO.
        final Multimap<ComparablePair<Guid, String>, BigDecimal> countMap = HashMultimap.create();

        for (final SeparatedDecimalValue pair : values) {
            countMap.put(pair.getFirstStrict(), pair.getSecondStrict());
            if (countMap.get(pair.getFirstStrict()).size() > 1) {
                throw RestoException.format("Wrong scaling for ItemSaleEvent: key: %s, values: %s",
                        pair.getFirstStrict(), countMap.get(pair.getFirstStrict()));
            }
        }

        return countMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
