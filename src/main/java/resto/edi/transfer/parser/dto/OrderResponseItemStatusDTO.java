/*
 * Kontur EDI message format: the supplier's answer to one order line.
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderResponseItemStatusDTO")
@XmlEnum
public enum OrderResponseItemStatusDTO {

    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Changed")
    CHANGED("Changed"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    OrderResponseItemStatusDTO(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Looks up the constant by an exact, case-sensitive match on its stored text. "Changed" gives
     * CHANGED, while "changed", an unknown word or null matches nothing and ends in
     * IllegalArgumentException with the argument as its message.
     */
    public static OrderResponseItemStatusDTO fromValue(String value) {
        for (OrderResponseItemStatusDTO c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
