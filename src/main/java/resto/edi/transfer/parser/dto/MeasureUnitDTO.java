/*
 * Kontur EDI message format: units of measure (pieces, kilograms, litres).
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the three unit codes to constants through XmlEnumValue. Each constant's name and stored
 * text are identical, so value() returns the name.
 */
@XmlType(name = "MeasureUnitDTO")
@XmlEnum
public enum MeasureUnitDTO {

    @XmlEnumValue("PCE")
    PCE("PCE"),
    @XmlEnumValue("KGM")
    KGM("KGM"),
    @XmlEnumValue("LTR")
    LTR("LTR");

    private final String value;

    MeasureUnitDTO(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matches exactly against the three codes, so "KGM" gives KGM, while "kgm" or null throws
     * IllegalArgumentException.
     */
    public static MeasureUnitDTO fromValue(String value) {
        for (MeasureUnitDTO c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
