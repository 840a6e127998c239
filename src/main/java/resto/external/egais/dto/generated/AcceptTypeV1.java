/*
 * EGAIS exchange format: the recipient's decision in a version 1 waybill act.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcceptTypeV1")
@XmlEnum
public enum AcceptTypeV1 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    AcceptTypeV1(String value) {
        this.value = value;
    }

    /**
     * Returns the exact text used in XML, for example "Rejected" for REJECTED.
     */
    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order for an exact, case-sensitive match: "Accepted" gives
     * ACCEPTED, while "accepted", an unknown word or null throws IllegalArgumentException.
     */
    public static AcceptTypeV1 fromValue(String value) {
        for (AcceptTypeV1 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
