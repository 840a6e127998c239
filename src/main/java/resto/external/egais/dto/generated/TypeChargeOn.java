/*
 * EGAIS exchange format: the reason goods are put on the shop balance.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Has four constants, each tied to one exact text by XmlEnumValue, which JAXB uses when reading
 * and writing. The value field keeps the same text for value() and fromValue.
 */
@XmlType(name = "TypeChargeOn")
@XmlEnum
public enum TypeChargeOn {

    @XmlEnumValue("Пересортица")
    ПЕРЕСОРТИЦА("Пересортица"),
    @XmlEnumValue("Излишки")
    ИЗЛИШКИ("Излишки"),
    @XmlEnumValue("Продукция, полученная до 01.01.2016")
    ПРОДУКЦИЯ_ПОЛУЧЕННАЯ_ДО_01_01_2016("Продукция, полученная до 01.01.2016"),
    @XmlEnumValue("Производство_Сливы")
    ПРОИЗВОДСТВО_СЛИВЫ("Производство_Сливы");

    private final String value;

    TypeChargeOn(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order using equals, so it finds only an exact, case-sensitive
     * match with no trimming. Any other text, or null, throws IllegalArgumentException.
     */
    public static TypeChargeOn fromValue(String value) {
        for (TypeChargeOn c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
