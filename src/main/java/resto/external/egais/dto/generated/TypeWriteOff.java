/*
 * EGAIS exchange format: the reason goods are written off.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Has eleven constants whose names replace the spaces of their XmlEnumValue texts with
 * underscores. The texts, not the names, appear in XML and in value(). The constant ПЕРЕСОРТИЦА
 * has the same text as one in TypeChargeOn, but the two enums are separate types.
 */
@XmlType(name = "TypeWriteOff")
@XmlEnum
public enum TypeWriteOff {

    @XmlEnumValue("Пересортица")
    ПЕРЕСОРТИЦА("Пересортица"),
    @XmlEnumValue("Недостача")
    НЕДОСТАЧА("Недостача"),
    @XmlEnumValue("Уценка")
    УЦЕНКА("Уценка"),
    @XmlEnumValue("Порча")
    ПОРЧА("Порча"),
    @XmlEnumValue("Потери")
    ПОТЕРИ("Потери"),
    @XmlEnumValue("Проверки")
    ПРОВЕРКИ("Проверки"),
    @XmlEnumValue("Арест")
    АРЕСТ("Арест"),
    @XmlEnumValue("Иные цели")
    ИНЫЕ_ЦЕЛИ("Иные цели"),
    @XmlEnumValue("Реализация")
    РЕАЛИЗАЦИЯ("Реализация"),
    @XmlEnumValue("Производственные потери")
    ПРОИЗВОДСТВЕННЫЕ_ПОТЕРИ("Производственные потери"),
    @XmlEnumValue("Приготовление")
    ПРИГОТОВЛЕНИЕ("Приготовление");

    private final String value;

    TypeWriteOff(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Looks up the exact stored text with a linear search. For example, fromValue("Иные цели")
     * returns ИНЫЕ_ЦЕЛИ, while fromValue("ИНЫЕ_ЦЕЛИ"), a differently cased text or null throws
     * IllegalArgumentException.
     */
    public static TypeWriteOff fromValue(String value) {
        for (TypeWriteOff c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
