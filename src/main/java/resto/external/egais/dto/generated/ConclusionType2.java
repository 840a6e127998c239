/*
 * EGAIS exchange format: the supplier's answer in a confirmation ticket.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps Accepted and Rejected to constants for the supplier's confirmation; ConfirmTicketType uses
 * this enum for its isConfirm header field.
 */
@XmlType(name = "ConclusionType2")
@XmlEnum
public enum ConclusionType2 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    ConclusionType2(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive lookup: "Rejected" returns REJECTED, while "REJECTED", null or any
     * other text throws IllegalArgumentException.
     */
    public static ConclusionType2 fromValue(String value) {
        for (ConclusionType2 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
