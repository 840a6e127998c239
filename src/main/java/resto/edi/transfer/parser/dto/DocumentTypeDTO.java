/*
 * Kontur EDI message format: the kinds of EDI documents (order, order response, despatch advice,
 * receiving advice, invoice).
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps each XML text code of the documentType element to a constant through XmlEnumValue, while
 * the value field serves fromValue and value().
 */
@XmlType(name = "DocumentTypeDTO")
@XmlEnum
public enum DocumentTypeDTO {

    @XmlEnumValue("ORDERS")
    ORDERS("ORDERS"),
    @XmlEnumValue("ORDRSP")
    ORDRSP("ORDRSP"),
    @XmlEnumValue("DESADV")
    DESADV("DESADV"),
    @XmlEnumValue("RECADV")
    RECADV("RECADV"),
    @XmlEnumValue("INVOIC")
    INVOIC("INVOIC");

    private final String value;

    DocumentTypeDTO(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match, so "DESADV" returns DESADV, while
     * "desadv", an unknown code or null throws IllegalArgumentException with the input as its
     * message.
     */
    public static DocumentTypeDTO fromValue(String value) {
        for (DocumentTypeDTO c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
