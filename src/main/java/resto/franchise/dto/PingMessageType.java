/*
 * Kind of a franchise ping message: a request that asks for an answer, or the response to one.
 */
package resto.franchise.dto;

import resto.db.DataClass;

@DataClass
public enum PingMessageType {
    REQUEST,
    RESPONSE
}
