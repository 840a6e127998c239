/*
 * Groups report rows by the value of a property field: the query groups by the property, and the
 * read function, when set, turns the fetched value into the report value.
 */
package resto.back.reports.olap.engine.impl.property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

/**
 * Типовая стратегия группировки по полю (свойству).
 */
public class TypicalFieldGroupStrategy<P extends Comparable<? super P>, R extends Comparable<? super R>>
        extends AbstractPropertyFieldStrategy<P, R, PropertyField<P>>
        implements FieldGroupStrategy<P, R> {

    public TypicalFieldGroupStrategy() {
    }

    public TypicalFieldGroupStrategy(String id, PropertyField<P> field, ColumnType columnType, @Nullable Class<R> enumClass) {
        super(id, field, columnType, enumClass);
    }

    @NotNull
    @Override
    public TypedProjection<P> getProjection(ReportBuilder builder) {
        return getProperty().typedGroupValue();
    }
}
