/*
 * Exposes an employee attendance record as an XML-bound object, adding department, attendance
 * type, personal session bounds, payment details and audit fields to what EmployeeTimeItem
 * carries. The nested Mapper fills it in one direction only: createSecondary returns an empty
 * instance, copyForward reads an EmployeeAttendanceEntry into it, and the reverse direction
 * throws. The accessor type is NONE, so only fields marked @XmlElement are serialized, and a new
 * field stays out of the XML until it is annotated.
 */
package resto.api.v1.employees.dto;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.back.employees.AttendanceType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.caller.OperationInfo;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.front.User;
import resto.utils.DateUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Attendance extends EmployeeTimeItem {
    /**
     * Paired with attendanceType: copyForward sets both to null when the entry has no attendance
     * type, and otherwise takes the id and the local notation from the same entity.
     */
    @XmlElement
    private @Nullable UUID attendanceTypeId;

    @XmlElement
    private @Nullable String attendanceType;

    @XmlElement
    private String comment;

    @XmlElement(required = true)
    private @NotNull UUID departmentId;

    @XmlElement(required = true)
    private @NotNull String departmentName;

    @XmlElement
    private @Nullable PaymentDetailsDto paymentDetails;


    @XmlElement
    private Date personalDateFrom;

    @XmlElement
    private Date personalDateTo;

    /**
     * Boxed so it can stay null. copyForward never sets it, so mapped objects keep null here
     * unless setConfirmedManually is called, and that setter takes a primitive, so it can never
     * put null back.
     */
    @XmlElement
    private @Nullable Boolean confirmedManually;

    @XmlElement
    private @NotNull Date created;

    /**
     * modified and userModified are filled only when the source entry has modification info;
     * otherwise they keep their current values, which are null for an instance made by
     * createSecondary.
     */
    @XmlElement
    private @Nullable Date modified;

    @XmlElement
    private @Nullable UUID userModified;

    /**
     * Leaves the required fields null so that a mapper can create an empty instance and fill it
     * afterwards; createSecondary relies on this.
     */
    @ConstructorWithoutArgs
    protected Attendance() {
        super();
        this.departmentId = null;
        this.departmentName = null;
        this.created = null;
    }

    public Attendance(@NotNull UUID departmentId, @NotNull String departmentName, @NotNull Date created) {
        super();
        this.departmentId = departmentId;
        this.departmentName = departmentName;
        // Unlike setCreated, which goes through DateUtils.copyDate, the constructor routes the
        // date through DateUtils.copyDateNotNull.
        this.created = DateUtils.copyDateNotNull(created);
    }

    public @Nullable UUID getAttendanceTypeId() {
        return attendanceTypeId;
    }

    public void setAttendanceTypeId(@Nullable UUID attendanceTypeId) {
        this.attendanceTypeId = attendanceTypeId;
    }

    public @Nullable String getAttendanceType() {
        return attendanceType;
    }

    public void setAttendanceType(@Nullable String attendanceType) {
        this.attendanceType = attendanceType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public @NotNull UUID getDepartmentId() {
        return this.departmentId;
    }

    public void setDepartmentId(@NotNull UUID departmentId) {
        this.departmentId = departmentId;
    }

    public @NotNull String getDepartmentName() {
        return this.departmentName;
    }

    public void setDepartmentName(@NotNull String departmentName) {
        this.departmentName = departmentName;
    }

    public @Nullable PaymentDetailsDto getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(@Nullable PaymentDetailsDto paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    /**
     * Date getters return the stored reference as is; only the setters pass values through
     * DateUtils.
     */
    public Date getPersonalDateFrom() {
        return personalDateFrom;
    }

    public void setPersonalDateFrom(Date personalDateFrom) {
        this.personalDateFrom = DateUtils.copyDate(personalDateFrom);
    }

    public Date getPersonalDateTo() {
        return personalDateTo;
    }

    public void setPersonalDateTo(Date personalDateTo) {
        this.personalDateTo = DateUtils.copyDate(personalDateTo);
    }

    public @Nullable Boolean isConfirmedManually() {
        return confirmedManually;
    }

    /**
     * Takes a primitive, so any call stores a non-null Boolean.
     */
    public void setConfirmedManually(boolean confirmedManually) {
        this.confirmedManually = confirmedManually;
    }

    public @NotNull Date getCreated() {
        return this.created;
    }

    public void setCreated(@NotNull Date created) {
        this.created = DateUtils.copyDate(created);
    }

    public @Nullable Date getModified() {
        return modified;
    }

    public void setModified(@Nullable Date modified) {
        this.modified = DateUtils.copyDate(modified);
    }

    public @Nullable UUID getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable UUID userModified) {
        this.userModified = userModified;
    }

    /**
     * Converts EmployeeAttendanceEntry entities into Attendance objects and never the other way.
     */
    public static class Mapper extends AbstractObjectsMapper<EmployeeAttendanceEntry, Attendance> {
        private final EntityManager entityManager;

        public Mapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @Override
        public @NotNull EmployeeAttendanceEntry createPrimary() {
            // Creating entities from this side is not supported, so callers must never ask this
            // mapper for the primary object.
            throw new UnsupportedOperationException();
        }

        /**
         * Создание DTO
         *
         * @return DTO структура
         */
        @Override
        public @NotNull Attendance createSecondary() {
            return new Attendance();
        }

        /**
         * Маппинг структуры в DTO объект
         *
         * @param src  исходная структура
         * @param dest целевой объект
         */
        @Override
        public void copyForward(@NotNull EmployeeAttendanceEntry src, @NotNull Attendance dest) {
            // Employee and department are dereferenced without checks, so the source entry must
            // have both. Role, attendance type and modification info may be absent and then map to
            // null or are skipped.
            dest.setId(src.getId().toUUID());
            dest.setEmployeeId(src.getEmployee().getId().toUUID());
            // An entry with no role gives a null roleId instead of failing.
            dest.setRoleId(src.getRole() == null ? null : src.getRole().getId().toUUID());

            dest.setDateFrom(src.getDateFrom());
            dest.setDateTo(src.getDateTo());
            dest.setComment(src.getComment());

            dest.setDepartmentId(src.getDepartment().getId().toUUID());
            dest.setDepartmentName(src.getDepartment().getName());

            // Read once so that the id and the notation come from the same entity; with no type,
            // both target fields become null.
            AttendanceType attendanceTypeEntity = src.getAttendanceType();
            dest.setAttendanceTypeId(attendanceTypeEntity == null ? null : attendanceTypeEntity.getId().toUUID());
            dest.setAttendanceType(attendanceTypeEntity == null ? null : attendanceTypeEntity.getNotationLocal());

            dest.setPersonalDateFrom(src.getPersonalSessionStart());
            dest.setPersonalDateTo(src.getPersonalSessionEnd());
            dest.setCreated(src.getCreated());
            OperationInfo operationInfo = src.getModifiedInfo();
            if (operationInfo != null) {
                dest.setModified(operationInfo.getDate());
                User user = operationInfo.getUser();
                // A modification recorded without a user still sets modified but leaves
                // userModified null.
                dest.setUserModified(user != null ? user.getId().toUUID() : null);
            }
        }

        @Override
        public void copyBackward(@NotNull Attendance src, @NotNull EmployeeAttendanceEntry dest) {
            // Writing back into entities is not supported, so this always throws.
            throw new UnsupportedOperationException();
        }
    }
}
