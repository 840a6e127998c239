/*
 * EGAIS exchange format, version 1: the kind of an alcohol product.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * XML text maps to constants through the XmlEnumValue annotations, not through fromValue. The
 * Latin constant names differ from that text, so name() and value() are not interchangeable here.
 */
@XmlType(name = "ProductTypeV1")
@XmlEnum
public enum ProductTypeV1 {

    @XmlEnumValue("АП")
    AP("АП"),
    @XmlEnumValue("ССП")
    SSP("ССП"),
    @XmlEnumValue("ССНП")
    SSNP("ССНП"),
    @XmlEnumValue("Спирт")
    SPIRIT("Спирт");

    private final String value;

    ProductTypeV1(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the four constants in order and compares with the exact, case-sensitive String.equals.
     * Null, different case or an extra space finds no match and throws IllegalArgumentException.
     */
    public static ProductTypeV1 fromValue(String value) {
        for (ProductTypeV1 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
