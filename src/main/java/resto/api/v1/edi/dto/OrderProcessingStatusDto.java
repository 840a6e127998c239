/*
 * Where an EDI order is in its processing, as API clients see it; follows the order's EDI status.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OrderProcessingStatusDto {
    DRAFT,
    REGISTERED,
    READY_TO_SEND,
    SENT,
    CONFIRMED,
    CORRECTED,
    DESPATCHED,
    EXECUTED,
    DISCARDED,
    CANCELED
}
