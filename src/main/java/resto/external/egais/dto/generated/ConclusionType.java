/*
 * EGAIS exchange format: the conclusion of a ticket (accepted or rejected).
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps the XML texts Accepted and Rejected to two constants; value() gives the text back and
 * fromValue() looks a text up.
 */
@XmlType(name = "ConclusionType")
@XmlEnum
public enum ConclusionType {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    ConclusionType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants with a case-sensitive equals, so "accepted" matches nothing and throws
     * IllegalArgumentException. Null also matches nothing and throws.
     */
    public static ConclusionType fromValue(String value) {
        for (ConclusionType c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
