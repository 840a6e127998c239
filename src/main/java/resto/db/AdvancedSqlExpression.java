/*
 * A Hibernate criterion that writes raw SQL around a mapped property. The "{property}" placeholder
 * is replaced by the property's column name, and the extra values are then inserted with
 * String.format.
 */
package resto.db;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Выражение, в написании которого можно пользоваться свойством сущности */
public class AdvancedSqlExpression implements Criterion {

    private static final TypedValue[] NO_TYPED_VALUES = new TypedValue[0];
    private final String propertyName;
    private final String expression;
    private final Object[] values;

    public AdvancedSqlExpression(@NotNull String expression, @NotNull String propertyName, Object... values) {
        this.expression = expression;
        this.propertyName = propertyName;
        this.values = values;
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // Resolves the property to its SQL column, including the table alias, for this criteria
        // query.
        String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);

        // A component or multi-column property fails here with IllegalStateException, because the
        // placeholder can stand for only one column.
        Preconditions.checkState(columns.length == 1,
                "Got complex property '%s', but only simple properties allowed", propertyName
        );

        // For example, expression "{property} > %d", column "this_.revision" and value 5 give
        // "this_.revision > 5". A literal percent sign must be written as %%.
        return String.format(
            expression.replaceAll(Pattern.quote("{property}"), columns[0]),
            values
        );

    }

    @Nullable
    @Override
    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // The values are already part of the SQL text, so there are no bound parameters to report.
        return NO_TYPED_VALUES;
    }
}
