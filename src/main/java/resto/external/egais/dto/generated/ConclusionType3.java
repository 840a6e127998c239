/*
 * EGAIS exchange format: the answer to a repeal request.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps Accepted and Rejected to constants for the repeal answer; the header of ConfirmRepealWB
 * uses this enum as isConfirm.
 */
@XmlType(name = "ConclusionType3")
@XmlEnum
public enum ConclusionType3 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    ConclusionType3(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Compares each constant's text exactly, so only "Accepted" or "Rejected" succeed; anything
     * else, null included, throws IllegalArgumentException.
     */
    public static ConclusionType3 fromValue(String value) {
        for (ConclusionType3 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
