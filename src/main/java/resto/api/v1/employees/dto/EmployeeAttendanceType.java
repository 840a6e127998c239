/*
 * Presents an attendance type as an XML root element named attendanceType, filled from an
 * AttendanceType by the nested Mapper. Mapper can create a fresh DTO and copy forward into it. Its
 * createPrimary and copyBackward throw UnsupportedOperationException, so data only flows from the
 * domain object to this DTO.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.back.employees.AttendanceType;

@XmlRootElement(name = "attendanceType")
@XmlAccessorType(XmlAccessType.NONE)
public class EmployeeAttendanceType {
    /**
     * Marked required for the XML binding, as are code and name, but nothing in this class checks
     * that they are set.
     */
    @XmlElement(required = true)
    private UUID id;
    @XmlElement(required = true)
    private String code;
    @XmlElement(required = true)
    private String name;
    /**
     * The default of 1 is declared only on the XML element; an instance built with new keeps
     * payRate null until a setter or copyForward assigns it.
     */
    @XmlElement(defaultValue = "1")
    private BigDecimal payRate;
    @XmlElement
    private String comment;
    @XmlElement
    private boolean status;


    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPayRate() {
        return payRate;
    }

    public void setPayRate(BigDecimal payRate) {
        this.payRate = payRate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public static class Mapper extends AbstractObjectsMapper<AttendanceType, EmployeeAttendanceType> {
        @NotNull
        @Override
        public AttendanceType createPrimary() {
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public EmployeeAttendanceType createSecondary() {
            return new EmployeeAttendanceType();
        }

        @Override
        public void copyForward(@NotNull AttendanceType src, @NotNull EmployeeAttendanceType dest) {
            dest.setId(src.getId().toUUID());
            dest.setCode(src.getNotationLocal());
            dest.setName(src.getName());
            dest.setComment(src.getComment());
            dest.setPayRate(src.getPayKoeff());
            dest.setStatus(src.getStatus());
        }

        @Override
        public void copyBackward(@NotNull EmployeeAttendanceType src, @NotNull AttendanceType dest) {
            throw new UnsupportedOperationException();
        }
    }
}
