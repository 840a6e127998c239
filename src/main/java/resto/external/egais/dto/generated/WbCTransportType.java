/*
 * EGAIS exchange format, version 4: the kind of transport of a waybill.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Each constant carries the exact XML text that JAXB reads and writes, which differs from the
 * constant name, e.g. SHIP is written as "ship".
 */
@XmlType(name = "WbCTransportType")
@XmlEnum
public enum WbCTransportType {

    @XmlEnumValue("car")
    CAR("car"),
    @XmlEnumValue("ship")
    SHIP("ship"),
    @XmlEnumValue("railway")
    RAILWAY("railway"),
    @XmlEnumValue("aircraft")
    AIRCRAFT("aircraft"),
    @XmlEnumValue("other")
    OTHER("other");

    private final String value;

    WbCTransportType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans all constants for a case-sensitive match, so "ship" gives SHIP, while "Ship" or null
     * matches nothing and throws IllegalArgumentException with the input as its message.
     */
    public static WbCTransportType fromValue(String value) {
        for (WbCTransportType c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
