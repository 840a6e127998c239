/*
 * EGAIS exchange format, version 4: whether the ownership of the goods changes on shipping.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The constants map to the XML text "IsChange" and "NotChange"; value() returns that text rather
 * than the constant name, so name() or valueOf cannot stand in for it.
 */
@XmlType(name = "WbChangeOwnershipTypeV4")
@XmlEnum
public enum WbChangeOwnershipTypeV4 {

    @XmlEnumValue("IsChange")
    IS_CHANGE("IsChange"),
    @XmlEnumValue("NotChange")
    NOT_CHANGE("NotChange");

    private final String value;

    WbChangeOwnershipTypeV4(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the constant whose text equals the argument exactly; any other string, or null,
     * throws IllegalArgumentException carrying the argument.
     */
    public static WbChangeOwnershipTypeV4 fromValue(String value) {
        for (WbChangeOwnershipTypeV4 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
