/*
 * Whether the personal data of customers are sent to other servers.
 */
package resto.chain.corporation;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CustomerDataTransferType {
    SEND
}
