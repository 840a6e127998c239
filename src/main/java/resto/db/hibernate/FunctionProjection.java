/*
 * Projection of an SQL function template whose "?" marks are replaced, in order, by the columns of the
 * parameter properties. As a grouping projection it groups either by the parameter columns
 * (groupByParameters) or by the whole expression. The result type is the one set, else the type of
 * the property named for it, else the type of the first parameter.
 */
package resto.db.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.SimpleProjection;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Instances are set up through the setters after construction, and those settings are read each
 * time Hibernate asks for SQL, types or grouping, so they must be set before the query is
 * rendered.
 */
public class FunctionProjection extends SimpleProjection {

    @NotNull
    private final String function;
    @Nullable
    private final List<? extends Property> parameters;
    /**
     * Fixed at construction; only when true does the projection take part in GROUP BY.
     */
    private final boolean isGroup;
    /**
     * Read only when isGroup is true; false groups by the whole rendered expression instead of the
     * parameter columns.
     */
    private boolean groupByParameters = true;
    @Nullable
    private Type type;
    /** The property whose type the result has, when no type is set. */
    @Nullable
    private String useTypeOfPropertyName;

    /**
     * Gives a plain projection that does not group.
     */
    public FunctionProjection(@NotNull String function, @Nullable List<? extends Property> parameters) {
        this(function, parameters, false);
    }

    public FunctionProjection(@NotNull String function, @Nullable List<? extends Property> parameters, boolean isGroup) {
        this.function = function;
        this.parameters = parameters;
        this.isGroup = isGroup;
    }

    public void setGroupByParameters(boolean groupByParameters) {
        this.groupByParameters = groupByParameters;
    }

    public void setType(@Nullable Type type) {
        this.type = type;
    }

    public void setUseTypeOfPropertyName(@Nullable String useTypeOfPropertyName) {
        this.useTypeOfPropertyName = useTypeOfPropertyName;
    }

    /**
     * The function text with each "?" replaced by the column of the next parameter.
     */
    public String placeParameters(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return placeParameters(function, parameters, criteria, criteriaQuery);
    }

    /**
     * Scans the template one character at a time and replaces each "?" with the column of the next
     * parameter, so "coalesce(?, ?)" with parameters a and b gives "coalesce(<column of a>,
     * <column of b>)". Parameters left over after the last "?" go unused. Fewer parameters than
     * marks, or none at all, raise a RestoException.
     */
    static String placeParameters(String function, @Nullable List<? extends Property> parameters,
                                  Criteria criteria, CriteriaQuery criteriaQuery) {
        StringBuilder sql = new StringBuilder();
        int parameterIndex = 0;
        for (int i = 0; i < function.length(); i++) {
            char c = function.charAt(i);
            if (c == '?') {
                if (parameters == null || parameterIndex >= parameters.size()) {
                    throw RestoException.format("Not enough parameters for function %s: %s", function, parameters);
                }
                // getColumn resolves the property name, with any criteria alias, to its SQL
                // column.
                sql.append(criteriaQuery.getColumn(criteria, parameters.get(parameterIndex++).getName()));
            } else {
                sql.append(c);
            }
        }
        return sql.toString();
    }

    @Override
    public String toSqlString(Criteria criteria, int position, CriteriaQuery criteriaQuery) throws HibernateException {
        // The alias has the form y<position>_, so position 2 gives "... as y2_".
        return placeParameters(criteria, criteriaQuery) + " as y" + position + '_';
    }

    @Override
    public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // An explicit type takes precedence over the named property, and both take precedence over
        // the first parameter.
        if (type != null) {
            return new Type[]{type};
        }
        if (useTypeOfPropertyName != null) {
            return new Type[]{criteriaQuery.getType(criteria, useTypeOfPropertyName)};
        }
        if (parameters == null || parameters.isEmpty()) {
            throw RestoException.format("Type of function %s is unknown", function);
        }
        return new Type[]{criteriaQuery.getType(criteria, parameters.get(0).getName())};
    }

    @Override
    public boolean isGrouped() {
        return isGroup;
    }

    @Override
    public String toGroupSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        if (!isGroup) {
            return super.toGroupSqlString(criteria, criteriaQuery);
        }
        // Grouping by the parameter columns is enough for the selected expression, because the
        // expression is computed only from those columns. For example, parameters a and b give
        // "<column of a>, <column of b>". With no parameters, the method falls back to grouping by
        // the expression text.
        if (groupByParameters && parameters != null && !parameters.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            for (Property<?> parameter : parameters) {
                if (sql.length() > 0) {
                    sql.append(", ");
                }
                sql.append(criteriaQuery.getColumn(criteria, parameter.getName()));
            }
            return sql.toString();
        }
        return placeParameters(criteria, criteriaQuery);
    }

    @Override
    public String toString() {
        return function + (parameters != null ? parameters.toString() : "");
    }
}
