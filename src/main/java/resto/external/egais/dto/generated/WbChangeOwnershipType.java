/*
 * EGAIS exchange format: whether the ownership of the goods changes on shipping.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Has the same two values as WbChangeOwnershipTypeV4 but is a separate type; to move between them,
 * pass value() of one to fromValue of the other.
 */
@XmlType(name = "WbChangeOwnershipType")
@XmlEnum
public enum WbChangeOwnershipType {

    @XmlEnumValue("IsChange")
    IS_CHANGE("IsChange"),
    @XmlEnumValue("NotChange")
    NOT_CHANGE("NotChange");

    private final String value;

    WbChangeOwnershipType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * A case-sensitive linear scan: "IsChange" gives IS_CHANGE, while "ischange" or null throws
     * IllegalArgumentException.
     */
    public static WbChangeOwnershipType fromValue(String value) {
        for (WbChangeOwnershipType c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
