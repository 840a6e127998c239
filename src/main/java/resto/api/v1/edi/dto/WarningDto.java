/*
 * A warning raised while an EDI order was taken in: its code and the text that explains it.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class WarningDto {

    @XmlElement
    private WarningCodesDto code;

    @XmlElement
    private String value;

    public WarningCodesDto getCode() {
        return code;
    }

    public void setCode(WarningCodesDto code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("code", code)
                .add("value", value)
                .toString();
    }
}
