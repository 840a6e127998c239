/*
 * EGAIS exchange format, version 4: the kind of a waybill, including a move between places of one
 * organization.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the four waybill kinds of the earlier versions plus WB_INTERNAL, so a value read here can
 * be "WBInternal", which fromValue of WbTypeV1 to WbTypeV3 rejects with IllegalArgumentException.
 */
@XmlType(name = "WbTypeV4")
@XmlEnum
public enum WbTypeV4 {

    @XmlEnumValue("WBInvoiceFromMe")
    WB_INVOICE_FROM_ME("WBInvoiceFromMe"),
    @XmlEnumValue("WBInvoiceToMe")
    WB_INVOICE_TO_ME("WBInvoiceToMe"),
    @XmlEnumValue("WBReturnFromMe")
    WB_RETURN_FROM_ME("WBReturnFromMe"),
    @XmlEnumValue("WBReturnToMe")
    WB_RETURN_TO_ME("WBReturnToMe"),
    @XmlEnumValue("WBInternal")
    WB_INTERNAL("WBInternal");

    private final String value;

    WbTypeV4(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * A linear, case-sensitive scan over five constants: "WBInternal" gives WB_INTERNAL, while an
     * unknown string or null throws IllegalArgumentException with the input as message.
     */
    public static WbTypeV4 fromValue(String value) {
        for (WbTypeV4 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
