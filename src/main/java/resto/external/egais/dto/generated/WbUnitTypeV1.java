/*
 * EGAIS exchange format, version 1: whether the goods of a waybill are packed.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * value() returns the XML text "Packed" or "Unpacked" that JAXB writes, not the constant name.
 */
@XmlType(name = "WbUnitTypeV1")
@XmlEnum
public enum WbUnitTypeV1 {

    @XmlEnumValue("Packed")
    PACKED("Packed"),
    @XmlEnumValue("Unpacked")
    UNPACKED("Unpacked");

    private final String value;

    WbUnitTypeV1(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matches exactly only: "Unpacked" yields UNPACKED; other text, surrounding spaces, or null
     * throws IllegalArgumentException.
     */
    public static WbUnitTypeV1 fromValue(String value) {
        for (WbUnitTypeV1 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
