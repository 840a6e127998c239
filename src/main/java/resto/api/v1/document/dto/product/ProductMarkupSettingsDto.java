/*
 * Price markup of an imported product for one department, the department given by id or code.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import resto.api.v1.dto.IdCodeDto;
import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductMarkupSettingsDto {

    /**
     * In XML the element is named department, not departmentEntity.
     */
    @XmlElement(name = "department")
    private IdCodeDto departmentEntity;

    /**
     * Null when the element is missing; this class does no range check.
     */
    @XmlElement
    private BigDecimal markupPercent;

    /**
     * Protected and argument-free, so instances come only from deserialization.
     */
    @ConstructorWithoutArgs
    protected ProductMarkupSettingsDto() {
    }

    public IdCodeDto getDepartmentEntity() {
        return departmentEntity;
    }

    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }
}
