/*
 * Kind of a franchise ping message: a request that asks for an answer, or the response to one.
 */
package resto.franchise.dto;

public enum PingMessageType {
    REQUEST,
    RESPONSE
}
