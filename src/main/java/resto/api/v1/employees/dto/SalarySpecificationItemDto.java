/*
 * Holds one salary line as an XML-bound pair: a role id and the payment for that role. Only the
 * two annotated fields are written to or read from XML.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
public class SalarySpecificationItemDto {

    @XmlElement
    @NotNull
    private UUID roleId;

    /**
     * Starts at zero, so a new instance that never receives a payment reports zero rather than
     * null.
     */
    @XmlElement
    @NotNull
    private BigDecimal payment = BigDecimal.ZERO;

    /**
     * Leaves roleId null until setRoleId is called or XML unmarshalling fills it.
     */
    public SalarySpecificationItemDto() {
    }

    public SalarySpecificationItemDto(@NotNull final UUID roleId,
                                      @NotNull final BigDecimal payment) {
        this.roleId = roleId;
        this.payment = payment;
    }

    @NotNull
    public UUID getRoleId() {
        return roleId;
    }

    public void setRoleId(@NotNull final UUID roleId) {
        this.roleId = roleId;
    }

    @NotNull
    public BigDecimal getPayment() {
        return payment;
    }

    public void setPayment(@NotNull final BigDecimal payment) {
        this.payment = payment;
    }
}
