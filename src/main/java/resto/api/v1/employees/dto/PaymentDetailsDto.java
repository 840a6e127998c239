/*
 * What an employee was paid for a schedule item or an attendance: minutes and sums paid at the
 * regular and at the overtime rate, and the penalties.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class PaymentDetailsDto {

    @XmlElement
    private int regularPayedMinutes;

    @XmlElement
    private BigDecimal regularPaymentSum;

    @XmlElement
    private int overtimePayedMinutes;

    @XmlElement
    private BigDecimal overtimePayedSum;

    @XmlElement
    private BigDecimal penaltySum;

    /**
     * Used by JAXB and marked for persistence; it leaves both minute counts at zero and all three
     * sums null.
     */
    @ConstructorWithoutArgs
    protected PaymentDetailsDto() {
    }

    /**
     * The three sums are marked not null, but the minutes are not checked and may be any int
     * value.
     */
    public PaymentDetailsDto(int regularPayedMinutes, @NotNull BigDecimal regularPaymentSum,
                             int overtimePayedMinutes, @NotNull BigDecimal overtimePayedSum,
                             @NotNull BigDecimal penaltySum) {
        this.regularPayedMinutes = regularPayedMinutes;
        this.regularPaymentSum = regularPaymentSum;
        this.overtimePayedMinutes = overtimePayedMinutes;
        this.overtimePayedSum = overtimePayedSum;
        this.penaltySum = penaltySum;
    }

    public void setRegularPayedMinutes(int regularPayedMinutes) {
        this.regularPayedMinutes = regularPayedMinutes;
    }

    public BigDecimal getRegularPaymentSum() {
        return regularPaymentSum;
    }

    public void setOvertimePayedMinutes(int overtimePayedMinutes) {
        this.overtimePayedMinutes = overtimePayedMinutes;
    }

    public BigDecimal getOvertimePayedSum() {
        return overtimePayedSum;
    }
}
