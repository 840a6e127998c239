/*
 * Shared constant criteria: always true, always false, and the always-true marker whose SQL text makes
 * the query rewriter add OPTION(RECOMPILE) on MSSQL.
 */
package resto.db.hibernate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public final class RestrictionUtils {

    public static final Criterion TRUE_CRITERION = Restrictions.sqlRestriction("1=1");

    public static final Criterion FALSE_CRITERION = Restrictions.sqlRestriction("1=0");

    /** Its text is looked for in the generated SQL by QueryRewriter. */
    public static final Criterion OPTION_RECOMPILE_CRITERION = Restrictions.sqlRestriction("'option_recompile'='option_recompile'");

    private RestrictionUtils() {
    }
}
