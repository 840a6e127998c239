/*
 * Common part of the employee API records that cover a period of an employee's time (schedule
 * items, attendances, salaries): the record id, the employee, the role and the period. Only
 * fields marked @XmlElement are bound.
 */
package resto.api.v1.employees.dto;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class EmployeeTimeItem {

    @XmlElement
    @Nullable
    private UUID id;

    @XmlElement(required = true)
    private UUID employeeId;

    @XmlElement
    @Nullable
    private UUID roleId;

    @XmlElement(required = true)
    private Date dateFrom;

    @XmlElement
    private Date dateTo;

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public UUID getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(UUID employeeId) {
        this.employeeId = employeeId;
    }

    @Nullable
    public UUID getRoleId() {
        return roleId;
    }

    public void setRoleId(@Nullable UUID roleId) {
        this.roleId = roleId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }
}
