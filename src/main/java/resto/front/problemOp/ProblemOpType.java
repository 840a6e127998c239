/*
 * Kind of a problem operation in an order that managers review: deleting printed dishes,
 * cancelling a pre-cheque, a storno, or a manual discount.
 */
package resto.front.problemOp;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;

@DataClassEntityField
public enum ProblemOpType implements WithEnumDbString {
    DISH_DELETION,
    PRECHEQUE_CANCEL,
    STORNO,
    DISCOUNT;

    @Override
    public String getEnumDbString() {
        return name();
    }
}
