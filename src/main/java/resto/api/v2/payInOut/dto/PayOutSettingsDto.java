/*
 * Holds the parameters of a pay-out: a type id, a date kept as text, a counteragent, amounts keyed
 * by UUID, a payroll id and a comment. PayOutResultDto embeds it to return these values with the
 * result. No member here carries an XmlElement annotation, and XmlAccessType.NONE means JAXB binds
 * none of them. Jackson reads and writes the private fields directly and ignores the accessors.
 */
package resto.api.v2.payInOut.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayOutSettingsDto {

    private UUID payOutTypeId;

    /**
     * Stored as a raw string; nothing in this class parses it or checks its format.
     */
    private String payOutDate;

    private UUID counteragent;

    /**
     * The NotNull constraint is enforced only when a Bean Validation validator runs on the object;
     * the setter itself accepts null.
     */
    @NotNull
    private Map<UUID, BigDecimal> departmentSumMap;

    private UUID payrollId;

    private String comment;

    public UUID getPayOutTypeId () {
        return payOutTypeId;
    }

    public void setPayOutTypeId ( UUID payOutTypeId ) {
        this.payOutTypeId = payOutTypeId;
    }

    public String getPayOutDate () {
        return payOutDate;
    }

    public void setPayOutDate ( String payOutDate ) {
        this.payOutDate = payOutDate;
    }

    public UUID getCounteragent () {
        return counteragent;
    }

    public void setCounteragent ( UUID counteragent ) {
        this.counteragent = counteragent;
    }

    public Map<UUID, BigDecimal> getDepartmentSumMap () {
        return departmentSumMap;
    }

    public void setDepartmentSumMap ( Map<UUID, BigDecimal> departmentSumMap ) {
        this.departmentSumMap = departmentSumMap;
    }

    public UUID getPayrollId () {
        return payrollId;
    }

    public void setPayrollId ( UUID payrollId ) {
        this.payrollId = payrollId;
    }

    public String getComment () {
        return comment;
    }

    public void setComment ( String comment ) {
        this.comment = comment;
    }

    /**
     * The two string fields are wrapped in single quotes, and the map prints through its own
     * toString, so a null map appears as the text null.
     */
    @Override
    public String toString () {
        return "PayOutSettingsDto{" +
                "payOutTypeId=" + payOutTypeId +
                ", payOutDate='" + payOutDate + '\'' +
                ", counteragent=" + counteragent +
                ", departmentSumMap=" + departmentSumMap +
                ", payrollId=" + payrollId +
                ", comment='" + comment + '\'' +
                '}';
    }
}
