/*
 * Hibernate type of the ProblemOpType columns: stores each constant as its database string (30 characters at
 * most), see EnumStringMapping.
 */
package resto.front.problemOp;

import resto.db.hibernate.type.EnumStringMapping;

public class ProblemOpTypeMapping extends EnumStringMapping<ProblemOpType> {

    public ProblemOpTypeMapping() {
        super(ProblemOpType.class, 30);
    }
}
