/*
 * Kontur EDI message format: the supplier's answer to a whole order.
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderResponseStatusDTO")
@XmlEnum
public enum OrderResponseStatusDTO {

    /**
     * Uses the same three words as OrderResponseItemStatusDTO but is a separate type, so
     * converting between them needs value() and fromValue.
     */
    @XmlEnumValue("Accepted")
    ACCEPTED("Accepted"),
    @XmlEnumValue("Changed")
    CHANGED("Changed"),
    @XmlEnumValue("Rejected")
    REJECTED("Rejected");

    private final String value;

    OrderResponseStatusDTO(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the three constants in declaration order and compares with equals. "Rejected" gives
     * REJECTED, while a null or misspelled argument finds no match and throws
     * IllegalArgumentException.
     */
    public static OrderResponseStatusDTO fromValue(String value) {
        for (OrderResponseStatusDTO c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
