/*
 * IN restriction that, on PostgreSQL, renders the right-hand side as a VALUES list instead of a
 * plain IN list; on other databases it uses InExpression's SQL. Only the SQL text is overridden,
 * and the bound values come from the inherited InExpression.
 */
package resto.db.hibernate;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.InExpression;
import org.hibernate.internal.CriteriaImpl;

import resto.db.DBUtil;

public class InValuesExpression extends InExpression {
    private final String propertyName;
    private final Object[] values;

    public InValuesExpression(String propertyName, Object[] values) {
        super(propertyName, values);
        this.propertyName = propertyName;
        this.values = values;
    }

    @Override
    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        Criteria rootCriteria = criteria;
        // Subcriteria do not expose the session, so the loop climbs to the root CriteriaImpl to
        // reach the connection for the database check.
        while (rootCriteria instanceof CriteriaImpl.Subcriteria) {
            rootCriteria = ((CriteriaImpl.Subcriteria) rootCriteria).getParent();
        }
        if (DBUtil.isPostgreSQL(((CriteriaImpl) rootCriteria).getSession().connection())) {
            String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);
            // The timestamp cast is decided from the first value only and then applied to every
            // placeholder.
            String singleValueParam = "?" + (isNeedCastToTimestamp() ? "::timestamp" : "");
            String valueParam = StringUtils.repeat(singleValueParam + ", ", columns.length - 1) + singleValueParam;
            if (columns.length > 1) {
                valueParam = "(" + valueParam + ")";
            }
            // For one column and two values, this yields "(?), (?)", giving "col in (values(?),
            // (?))".
            String row = columns.length > 1 ? valueParam : "(" + valueParam + ")";
            String params = values.length > 0 ? (StringUtils.repeat(row + ", ", values.length - 1)
                    + row) : "";
            String cols = String.join(", ", columns);
            if (columns.length > 1) {
                cols = "(" + cols + ")";
            }
            return cols + " in (values" + params + ")";
        } else {
            return super.toSqlString(criteria, criteriaQuery);
        }
    }

	private boolean isNeedCastToTimestamp() {
        return values.length > 0 && values[0] instanceof Date;
    }
}
