/*
 * Supplier's answer to an EDI order: accepted (possibly with changed lines) or rejected.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OrderResponseStatusDto {
    ACCEPTED,
    REJECTED
}
