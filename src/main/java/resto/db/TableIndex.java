/*
 * Declares one index of an entity's table (inside @TableIndexes): its key columns (PostgreSQL may get
 * its own list), included columns (MSSQL), clustering, uniqueness, a filtering condition given as text
 * or computed by a provider class, and the fill factor group. The schema upgrade creates the declared
 * indexes and drops those no longer declared.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

import resto.db.upgrade.FillFactorGroup;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TableIndex {
    /** Index name; empty means a name generated from the table and the columns. */
    String name() default "";

    String[] columnNames() default {};

    /** Key columns (or expressions) used on PostgreSQL instead of columnNames and includedColumnNames. */
    String[] postgresColumnNames() default {};

    String[] includedColumnNames() default {};

    boolean clustered() default false;

    String filteringCondition() default "";

    /** Filtering condition used on PostgreSQL instead of filteringCondition, when not empty. */
    String postgresFilteringCondition() default "";

    /** Turns the vendor-specific filtering condition into the one used; UseStringCondition uses it as is. */
    Class<? extends Function<String, String>> filteringConditionProvider() default UseStringCondition.class;

    /** When the server can't filter indexes, an optional filter is dropped instead of skipping the index. */
    boolean filteringIsOptional() default false;

    boolean unique() default false;

    FillFactorGroup fillFactor() default FillFactorGroup.UNKNOWN;

    /**
     * Marker provider: the filtering condition text is used as it is.
     */
    final class UseStringCondition implements com.google.common.base.Function<String, String> {
        @Override
        public String apply(String condition) {
            return condition;
        }
    }
}
