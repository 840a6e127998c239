/*
 * What a franchise server asks this server to send: the full snapshot of the reference
 * dictionaries, or the sales of a period.
 */
package resto.franchise.dto;

public enum FranchiseRequestDataType {
    DICTIONARIES,
    SALES
}
