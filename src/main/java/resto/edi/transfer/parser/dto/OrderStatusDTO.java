/*
 * Kontur EDI message format: whether an order is new or cancels an earlier one.
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrderStatusDTO")
@XmlEnum
public enum OrderStatusDTO {

    /**
     * value() returns the same text JAXB writes for the constant, so a round trip through
     * fromValue gives the same constant back.
     */
    @XmlEnumValue("Original")
    ORIGINAL("Original"),
    @XmlEnumValue("Canceled")
    CANCELED("Canceled");

    private final String value;

    OrderStatusDTO(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Maps the XML text back to a constant by exact match, so "Canceled" gives CANCELED.
     * "Cancelled", null or any other text reaches the throw, with the argument as the exception
     * message.
     */
    public static OrderStatusDTO fromValue(String value) {
        for (OrderStatusDTO c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
