/*
 * Agent kinds of the fiscal data format that a counteragent may act as when goods are sold on its
 * behalf: bank payment agent or subagent, payment agent or subagent, attorney, commission agent,
 * or other agent.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum FfdAgentType {
    BANK_PAYMENT_AGENT,
    BANK_PAYMENT_SUBAGENT,
    PAYMENT_AGENT,
    PAYMENT_SUBAGENT,
    ATTORNEY,
    COMMISSION_AGENT,
    AGENT
}
