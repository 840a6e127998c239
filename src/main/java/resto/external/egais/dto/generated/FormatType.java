/*
 * EGAIS exchange format: the waybill format versions an organization can work with.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "FormatType")
@XmlEnum
public enum FormatType {

    @XmlEnumValue("WayBill")
    WAY_BILL("WayBill"),
    @XmlEnumValue("WayBill_v2")
    WAY_BILL_V_2("WayBill_v2"),
    @XmlEnumValue("WayBill_v3")
    WAY_BILL_V_3("WayBill_v3"),
    @XmlEnumValue("WayBill_v4")
    WAY_BILL_V_4("WayBill_v4");

    /**
     * Holds the same text as the XmlEnumValue above each constant; fromValue reads this field, so
     * the two must be kept equal.
     */
    private final String value;

    FormatType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order and compares with equals, so matching is exact and
     * case-sensitive. "WayBill_v3" returns WAY_BILL_V_3, while "waybill_v3", a padded string or
     * null matches nothing and ends in an IllegalArgumentException that carries the input.
     */
    public static FormatType fromValue(String value) {
        for (FormatType c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
