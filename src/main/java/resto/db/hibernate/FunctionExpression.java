/*
 * Criterion that compares the SQL of a FunctionProjection with a single bound value using the
 * given operator. toSqlString and getTypedValues must agree. A non-null value yields one "?"
 * placeholder and one typed value, while a null value yields the literal "null" and no parameters.
 */
package resto.db.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

public class FunctionExpression implements Criterion {
	
	private FunctionProjection projection;
	private String operand;
	private Object value;
	private org.hibernate.type.Type type;
	
	public FunctionExpression(FunctionProjection projection, String operand, Object value) {
		this.projection = projection;
		this.operand = operand;
		this.value = value;
		// Without an explicit type, the value is bound as a string.
		type = new StringType();
	}
	
	public FunctionExpression(FunctionProjection projection, String operand, Object value, Type type) {
		this.projection = projection;
		this.operand = operand;
		this.value = value;
		this.type = type;
	}
	
	public String toSqlString(Criteria criteria,
	        CriteriaQuery criteriaQuery) throws HibernateException {
		// For operand "is" and a null value, this renders "<function sql> is null".
		return projection.placeParameters(criteria, criteriaQuery) + " " + operand + (value != null ? " ?" : " null");
	}
	
	public TypedValue[] getTypedValues(Criteria criteria,
	        CriteriaQuery criteriaQuery) throws HibernateException {
		return value != null ? new TypedValue[] { new TypedValue(type, value, null) } : new TypedValue[0];
	}
	
}
