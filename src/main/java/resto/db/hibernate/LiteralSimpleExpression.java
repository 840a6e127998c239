/*
 * "column op value" with the value written into the SQL as a literal when tryFormat can render it,
 * and bound as a parameter otherwise. A null value gives "column IS NULL" for "=".
 */
package resto.db.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiteralSimpleExpression extends AbstractLiteralExpression {

    @NotNull
    private final String propertyName;
    @Nullable
    private final Object value;
    @NotNull
    private final String op;

    /**
     * The op text is written into the SQL exactly as given, between the column and the value.
     */
    public LiteralSimpleExpression(@NotNull String propertyName, @Nullable Object value, @NotNull String op) {
        this.propertyName = propertyName;
        this.value = value;
        this.op = op;
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        String column = criteriaQuery.getColumn(criteria, propertyName);
        // In SQL "column = NULL" is never true, so equality with null becomes IS NULL. Other
        // operators keep the value.
        if (value == null && "=".equals(op)) {
            return column + " IS NULL";
        }
        String literal = tryFormat(criteriaQuery.getType(criteria, propertyName), value);
        // A "?" here needs exactly the one typed value that getTypedValues returns for the same
        // type.
        return column + " " + op + " " + (literal != null ? literal : "?");
    }

    @Override
    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // Mirrors toSqlString: neither the IS NULL form nor a rendered literal contains a "?", so
        // neither binds a value.
        if (value == null && "=".equals(op)) {
            return NO_VALUES;
        }
        Type type = criteriaQuery.getType(criteria, propertyName);
        return tryFormat(type, value) != null
                ? NO_VALUES
                : new TypedValue[]{criteriaQuery.getTypedValue(criteria, propertyName, value)};
    }

    @Override
    public String toString() {
        return propertyName + " " + op + " " + value;
    }
}
