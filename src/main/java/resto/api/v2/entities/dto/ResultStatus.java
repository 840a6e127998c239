/*
 * Overall status of a v2 API write answer: SUCCESS, or ERROR when the answer carries errors.
 */
package resto.api.v2.entities.dto;

public enum ResultStatus {
    SUCCESS,
    ERROR
}
