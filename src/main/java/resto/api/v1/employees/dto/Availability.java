/*
 * Carries an employee id with a from/to date interval as an XML-bound object; only the three
 * annotated fields are serialized, and all are required. Dates given to the public constructor and
 * setters pass through DateUtils.copyDate, while the getters return the stored reference.
 */
package resto.api.v1.employees.dto;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE) //removes field members from being serialized by default; use @XmlElement to make fields serializable
public class Availability {
    @XmlElement(required = true)
    private @NotNull UUID employeeId;

    @XmlElement(required = true)
    private @NotNull Date dateFrom;


    @XmlElement(required = true)
    private @NotNull Date dateTo;

    /**
     * Leaves all required fields null, so an instance made this way stays incomplete until every
     * setter has been called.
     */
    protected Availability() {
        this.employeeId = null;
        this.dateFrom = null;
        this.dateTo = null;
    }

    /**
     * No check compares dateFrom with dateTo, so the dates are accepted in either order.
     */
    public Availability(@NotNull UUID employeeId, @NotNull Date dateFrom, @NotNull Date dateTo) {
        this.employeeId = employeeId;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
    }

    public @NotNull UUID getEmployeeId() {
        return this.employeeId;
    }

    public void setEmployeeId(@NotNull UUID employeeId) {
        this.employeeId = employeeId;
    }

    public @NotNull Date getDateFrom() {
        return this.dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }


    public @NotNull Date getDateTo() {
        return this.dateTo;
    }

    public void setDateTo(@NotNull Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }

 }
