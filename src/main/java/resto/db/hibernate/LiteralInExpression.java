/*
 * "column IN (...)" with the values written into the SQL as literals; values tryFormat cannot render
 * are bound as parameters. An empty list gives an always-false condition.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

public class LiteralInExpression extends AbstractLiteralExpression {

    @NotNull
    private final String propertyName;
    @NotNull
    private final Object[] values;

    public LiteralInExpression(@NotNull String propertyName, @NotNull Object[] values) {
        this.propertyName = propertyName;
        // The array is copied so that later changes to the caller's array cannot change the SQL or
        // its bound values.
        this.values = values.clone();
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        if (values.length == 0) {
            // An empty IN list is not valid SQL, so a condition that matches no row is written
            // instead, and no value is bound.
            return "1 = 0";
        }
        Type type = criteriaQuery.getType(criteria, propertyName);
        StringJoiner sqlValues = new StringJoiner(", ", "(", ")");
        // Values keep their order. For values a, b and c where only b has no literal, the SQL is
        // "col IN (<a>, ?, <c>)".
        for (Object value : values) {
            String literal = tryFormat(type, value);
            sqlValues.add(literal != null ? literal : "?");
        }
        return criteriaQuery.getColumn(criteria, propertyName) + " IN " + sqlValues;
    }

    @Override
    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        Type type = criteriaQuery.getType(criteria, propertyName);
        List<TypedValue> result = new ArrayList<>();
        for (Object value : values) {
            // This must reach the same tryFormat decision as toSqlString, so that the bound values
            // match the "?" marks one for one and in order.
            if (tryFormat(type, value) == null) {
                result.add(criteriaQuery.getTypedValue(criteria, propertyName, value));
            }
        }
        return result.isEmpty() ? NO_VALUES : result.toArray(new TypedValue[0]);
    }

    @Override
    public String toString() {
        return propertyName + " in " + Arrays.toString(values);
    }
}
