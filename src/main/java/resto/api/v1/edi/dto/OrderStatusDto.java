/*
 * Status of an EDI order as a document: the original order or its cancellation. The XML and query
 * value is the lower-case name ("original", "canceled"); fromValue parses it.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;

@XmlEnum
public enum OrderStatusDto {
    @XmlEnumValue("original")
    ORIGINAL("original"),
    @XmlEnumValue("canceled")
    CANCELED("canceled");

    @NotNull
    private final String value;

    OrderStatusDto(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    public String value() {
        return value;
    }

    @NotNull
    public static OrderStatusDto fromValue(String value) {
        for (OrderStatusDto status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        throw new DisplayableApiException(String.format("Unknown order status '%s'", value));
    }
}
