/*
 * A Hibernate Criterion that writes each column mapped to a property, followed by a fixed SQL
 * suffix, joins them with " and ", and binds no parameters. For a property on columns a and b with
 * the suffix " is null", the SQL is "(a is null and b is null)".
 */
package resto.db.hibernate;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;
import org.jetbrains.annotations.NotNull;

/**
 * Сырое скалярное выражение из свойства объекта: к каждому столбцу свойства дописывается суффикс выражения.
 */
public class RawExpression implements Criterion {

    private final String propertyName;
    private final String expressionSuffix;

    protected RawExpression(@NotNull String propertyName, @NotNull String expressionSuffix) {
        this.propertyName = propertyName;
        this.expressionSuffix = expressionSuffix;
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // Resolves the property name, or a projection alias, to the column names it is mapped to.
        final String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);
        String result = StringUtils.join(suffix(columns, expressionSuffix), " and ");
        // With one column the result has no parentheses, for example "a is null". With several
        // columns the AND chain is grouped, so an OR or NOT around it applies to the whole chain.
        if (columns.length > 1) { //Делаем для того, чтобы собранные условия не попортили нам счастливую семейную жизнь, случайно склеившись, где не нужно.
            result = "(" + result + ")";
        }
        return result;
    }

    private static String[] suffix(String[] strings, String suffix) {
        // A null suffix returns the same array, so the columns are joined as they are.
        if (suffix == null) {
            return strings;
        }
        final String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = suffix(strings[i], suffix);
        }
        return result;
    }

    private static String suffix(String string, String suffix) {
        return (suffix == null) ? string : (string + suffix);
    }

    /**
     * One shared empty array. The suffix is written directly into the SQL, so this criterion never
     * binds a parameter.
     */
    private static final TypedValue[] NO_VALUES = new TypedValue[0];

    @Override
    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return NO_VALUES;
    }

    @Override
    public String toString() {
        return propertyName + (expressionSuffix);
    }

}
