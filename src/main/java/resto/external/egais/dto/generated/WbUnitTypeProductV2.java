/*
 * EGAIS exchange format, version 2: whether a product is packed.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Uses the same XML text as WbUnitTypeV1, "Packed" and "Unpacked", but is a distinct type, so
 * version 1 and version 2 values convert only through value() and fromValue.
 */
@XmlType(name = "WbUnitTypeProductV2")
@XmlEnum
public enum WbUnitTypeProductV2 {

    @XmlEnumValue("Packed")
    PACKED("Packed"),
    @XmlEnumValue("Unpacked")
    UNPACKED("Unpacked");

    private final String value;

    WbUnitTypeProductV2(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * "Packed" gives PACKED; anything else, including "packed" or null, throws
     * IllegalArgumentException.
     */
    public static WbUnitTypeProductV2 fromValue(String value) {
        for (WbUnitTypeProductV2 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
