/*
 * EGAIS exchange format: the recipient's decision in a version 2 waybill act, including an act of
 * differences.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcceptTypeV2")
@XmlEnum
public enum AcceptTypeV2 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected"),
    /**
     * DIFFERENCES is the decision this version has and AcceptTypeV1 lacks; its XML text is
     * "Differences".
     */
    @XmlEnumValue("Differences")
    DIFFERENCES("Differences");

    private final String value;

    AcceptTypeV2(String value) {
        this.value = value;
    }

    /**
     * Returns the text written to XML, for example "Differences" for DIFFERENCES.
     */
    public String value() {
        return value;
    }

    /**
     * Compares the argument with each constant's text, case-sensitively: "Differences" gives
     * DIFFERENCES, and any other text, null included, throws IllegalArgumentException carrying the
     * given value.
     */
    public static AcceptTypeV2 fromValue(String value) {
        for (AcceptTypeV2 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
