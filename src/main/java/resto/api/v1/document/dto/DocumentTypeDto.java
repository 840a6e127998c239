/*
 * Type of the documents the v1 export API lists by "last documents" requests.
 */
package resto.api.v1.document.dto;

public enum DocumentTypeDto {
    INCOMING_INVENTORY
}
