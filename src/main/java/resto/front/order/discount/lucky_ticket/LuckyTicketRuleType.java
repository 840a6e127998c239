/*
 * How a lucky ticket rule gives points: for each sum spent on the given categories, or for each
 * item of them.
 */
package resto.front.order.discount.lucky_ticket;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum LuckyTicketRuleType {
    FOR_SUM,
    FOR_AMOUNT
}
