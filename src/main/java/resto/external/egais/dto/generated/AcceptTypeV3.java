/*
 * EGAIS exchange format: the recipient's decision in a version 3 waybill act, including an act of
 * differences.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcceptTypeV3")
@XmlEnum
public enum AcceptTypeV3 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected"),
    /**
     * The three decisions and their XML texts match those of AcceptTypeV2 exactly.
     */
    @XmlEnumValue("Differences")
    DIFFERENCES("Differences");

    private final String value;

    AcceptTypeV3(String value) {
        this.value = value;
    }

    /**
     * Returns the text written to XML, for example "Accepted" for ACCEPTED.
     */
    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive lookup by XML text: "Rejected" gives REJECTED, while anything outside
     * the three texts, including null, throws IllegalArgumentException.
     */
    public static AcceptTypeV3 fromValue(String value) {
        for (AcceptTypeV3 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
