/*
 * A cash session in the events API: session id, operational day (ISO date), cash register number,
 * session number, open and close times and the manager.
 */
package resto.api.v1.events.dto;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.api.v1.employees.dto.Employee;
import resto.utils.DateUtils;

@XmlAccessorType(XmlAccessType.NONE)
public class SessionInfo {
    @XmlElement
    private UUID sessionId;

    /**
     * ISO date text, so that XML and JSON writers need no date adapter.
     */
    @XmlElement
    private String operationDay;

    @XmlElement
    private int cashNumber;

    @XmlElement
    private int number;

    @XmlElement
    private Date openDate;

    @XmlElement
    @Nullable
    private Date closeDate;

    @XmlElement
    private Employee manager;

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public void setOperationDay(LocalDate operationDay) {
        this.operationDay = operationDay == null ? null : operationDay.toString();
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setOpenDate(Date openDate) {
        this.openDate = DateUtils.copyDate(openDate);
    }

    public void setCloseDate(@Nullable Date closeDate) {
        this.closeDate = DateUtils.copyDate(closeDate);
    }

    public void setManager(Employee manager) {
        this.manager = manager;
    }
}
