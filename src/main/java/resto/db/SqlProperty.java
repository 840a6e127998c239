/*
 * Presents a raw SQL expression as a comparable criteria property, so it can be projected,
 * aggregated, grouped and filtered like a mapped column in Hibernate criteria queries. Projections
 * come from Projections.sqlProjection or sqlGroupProjection, each naming its single result column
 * after getName() and typing it with the stored Type, which defaults to StringType. Restrictions
 * embed the expression text and bind values with that same Type. The optional {alias} suffix is
 * added only to plain value and group-by projections.
 */
package resto.db;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

public class SqlProperty<T extends Comparable<? super T>> extends ComparableProperty<T> {
    /**
     * The SQL expression text; the protected constructor leaves it null until setSql is called.
     */
    private String sql;
    private Type type;
    @Nullable
    private String groupBySql;
    /**
     * When true, getSql(true) appends " {alias}"; aggregates and restrictions read getSql(false)
     * and never get the suffix.
     */
    private boolean addImplicitAliasPlaceholder = false;

    protected SqlProperty() {
        super("");
        type = new StringType();
    }

    /**
     * The single-argument form uses the SQL text as the property name as well.
     */
    public SqlProperty(String sql) {
        super(sql);
        this.sql = sql;
        type = new StringType();
    }

    public SqlProperty(String name, String sql) {
        super(name);
        this.sql = sql;
        type = new StringType();
    }

    public SqlProperty(String name, String sql, @Nullable String groupBySql) {
        super(name);
        this.sql = sql;
        type = new StringType();
        this.groupBySql = groupBySql;
    }

    @Override
    public Projection value() {
        return createSqlProjection();
    }

    /**
     * Select text comes from getSql(true) and grouping text from groupBySql, which may be null.
     */
    private Projection createGroupProjection() {
        return Projections.sqlGroupProjection(getSql(true), getGroupBySql(), new String[] {getName()},
                new Type[] {getType()});
    }

    /**
     * Wraps the bare expression: for example, prefix "sum(" and postfix ")" around "a+b" give
     * "sum(a+b)", never with the alias suffix.
     */
    private Projection createSqlProjection(String prefix, String postfix) {
        return Projections.sqlProjection(prefix + getSql(false) + postfix, new String[] {getName()},
                new Type[] {getType()});
    }

    private Projection createSqlProjection() {
        return Projections.sqlProjection(getSql(true), new String[] {getName()}, new Type[] {getType()});
    }

    @Override
    public Projection groupBy() {
        return createGroupProjection();
    }

    public String getSql(boolean addAlias) {
        return addAlias && addImplicitAliasPlaceholder ? sql + " {alias}" : sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public Projection sum() {
        return createSqlProjection("sum(", ")");
    }

    @Override
    public Projection min() {
        return createSqlProjection("min(", ")");
    }

    @Override
    public Projection max() {
        return createSqlProjection("max(", ")");
    }

    @Override
    public Projection avg() {
        return createSqlProjection("avg(", ")");
    }

    @Override
    public Projection count() {
        return createSqlProjection("count(", ")");
    }

    @Override
    public Projection countDistinct() {
        return createSqlProjection("count(distinct ", ")");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Nullable
    public String getGroupBySql() {
        return groupBySql;
    }

    public void setGroupBySql(@Nullable String groupBySql) {
        this.groupBySql = groupBySql;
    }

    @Override
    public String toString() {
        return getSql(false);
    }

    /**
     * Binds the value as a JDBC parameter with the property's Type; for example, the expression
     * "a+b" becomes "a+b = ?".
     */
    @Override
    protected Criterion isStrictEqualTo(@NotNull T value) {
        return Restrictions.sqlRestriction(String.format("%s = ?", getSql(false)), value, type);
    }

    @Override
    protected Criterion isStrictEqualTo(Property<T> property) {
        // AdvancedSqlExpression receives the template, the other property's name and this
        // expression's text.
        return new AdvancedSqlExpression("%s = {property}", property.getName(), getSql(false));
    }

    /**
     * Subquery comparisons are not available for SQL properties; both overloads always throw
     * UnsupportedOperationException.
     */
    @Override
    public Criterion isEqualTo(@NotNull DetachedCriteria subquery) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Criterion isNotEqualTo(@NotNull DetachedCriteria subquery) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Criterion isNull() {
        return Restrictions.sqlRestriction(String.format("%s is null", getSql(false)));
    }

    @Override
    public Criterion isNotNull() {
        return Restrictions.sqlRestriction(String.format("%s is not null", getSql(false)));
    }

    @Override
    protected Criterion isStrictIn(Collection<? extends T> values) {
        // bind each value to its placeholder with the property type
        Type[] types = new Type[values.size()];
        Arrays.fill(types, type);
        // For three values the text becomes "expr in (?,?,?)", and types holds three copies of
        // type, matching values.toArray() in iteration order.
        return Restrictions.sqlRestriction(String.format("%s in (%s)", sql,
                Joiner.on(',').join(Collections.nCopies(values.size(), '?'))), values.toArray(), types);
    }

    /**
     * Affects projections created after the call, since getSql reads the flag every time.
     */
    public void setAddImplicitAliasPlaceholder(boolean addImplicitAliasPlaceholder) {
        this.addImplicitAliasPlaceholder = addImplicitAliasPlaceholder;
    }
}
