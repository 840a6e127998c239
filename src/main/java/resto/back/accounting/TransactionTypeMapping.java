/*
 * Hibernate type of the TransactionType columns: stores each constant as its database string (20 characters at
 * most), see EnumStringMapping.
 */
package resto.back.accounting;

import resto.db.hibernate.type.EnumStringMapping;

public class TransactionTypeMapping extends EnumStringMapping<TransactionType> {

    public TransactionTypeMapping() {
        super(TransactionType.class, 20);
    }
}
