/*
 * Kind of a problem operation in an order that managers review: deleting printed dishes,
 * cancelling a pre-cheque, a storno, or a manual discount.
 */
package resto.front.problemOp;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ProblemOpType {
    DISH_DELETION,
    PRECHEQUE_CANCEL,
    STORNO,
    DISCOUNT
}
