/*
 * EGAIS exchange format: the recipient's decision in a version 4 waybill act, including an act of
 * differences.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AcceptTypeV4")
@XmlEnum
public enum AcceptTypeV4 {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected"),
    /**
     * The XML texts are identical to those of AcceptTypeV3, but the enum is a separate type with
     * no conversion between the two.
     */
    @XmlEnumValue("Differences")
    DIFFERENCES("Differences");

    private final String value;

    AcceptTypeV4(String value) {
        this.value = value;
    }

    /**
     * Returns the XML text of the constant, for example "Differences" for DIFFERENCES.
     */
    public String value() {
        return value;
    }

    /**
     * Returns the first constant whose text equals the argument exactly; "differences", an empty
     * string or null throws IllegalArgumentException with that value as its message.
     */
    public static AcceptTypeV4 fromValue(String value) {
        for (AcceptTypeV4 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
