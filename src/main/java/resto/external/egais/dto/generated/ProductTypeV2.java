/*
 * EGAIS exchange format, version 2: the kind of an alcohol product.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Here each constant name equals its XML text, so name() and value() agree. The fifth constant,
 * УБП, has no ProductTypeV1 counterpart, so ProductTypeV1.fromValue("УБП") throws.
 */
@XmlType(name = "ProductTypeV2")
@XmlEnum
public enum ProductTypeV2 {

    @XmlEnumValue("АП")
    АП("АП"),
    @XmlEnumValue("ССП")
    ССП("ССП"),
    @XmlEnumValue("ССНП")
    ССНП("ССНП"),
    @XmlEnumValue("Спирт")
    СПИРТ("Спирт"),
    @XmlEnumValue("УБП")
    УБП("УБП");

    private final String value;

    ProductTypeV2(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Same linear, exact-match lookup as ProductTypeV1.fromValue, over five constants. Unknown or
     * null input throws IllegalArgumentException.
     */
    public static ProductTypeV2 fromValue(String value) {
        for (ProductTypeV2 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
