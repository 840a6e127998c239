/*
 * EGAIS exchange format, version 3: the kind of a waybill.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * value() returns the XML text such as "WBReturnFromMe" that JAXB writes, not the constant name
 * WB_RETURN_FROM_ME.
 */
@XmlType(name = "WbTypeV3")
@XmlEnum
public enum WbTypeV3 {

    @XmlEnumValue("WBInvoiceFromMe")
    WB_INVOICE_FROM_ME("WBInvoiceFromMe"),
    @XmlEnumValue("WBInvoiceToMe")
    WB_INVOICE_TO_ME("WBInvoiceToMe"),
    @XmlEnumValue("WBReturnFromMe")
    WB_RETURN_FROM_ME("WBReturnFromMe"),
    @XmlEnumValue("WBReturnToMe")
    WB_RETURN_TO_ME("WBReturnToMe");

    private final String value;

    WbTypeV3(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Walks the four constants in order and returns the first exact match; anything else,
     * including null or "WBInternal", throws IllegalArgumentException with the input as message.
     */
    public static WbTypeV3 fromValue(String value) {
        for (WbTypeV3 c : values()) {
            if (c.value.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
