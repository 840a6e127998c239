/*
 * Whether the personal data of customers are sent to other servers.
 */
package resto.chain.corporation;

public enum CustomerDataTransferType {
    SEND
}
