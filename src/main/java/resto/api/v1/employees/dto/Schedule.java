/*
 * Carries one schedule entry for an employee as XML. It adds the schedule type, the unpaid
 * minutes, the department and optional payment details to the common time fields of
 * EmployeeTimeItem. The nested Mapper fills a Schedule from a stored EmployeeScheduleItem. That
 * mapping works in one direction only: creating an entity or copying a Schedule back into one
 * throws UnsupportedOperationException. The copy never sets paymentDetails, so mapped instances
 * keep it null.
 */
package resto.api.v1.employees.dto;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.back.employees.EmployeeScheduleItem;
import resto.db.EntityManager;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Schedule extends EmployeeTimeItem {

    @XmlElement
    @Nullable
    private UUID scheduleTypeId;

    @XmlElement
    private String scheduleTypeCode;

    /**
     * When the element is absent from the XML, the int field keeps its Java default of zero.
     */
    @XmlElement(defaultValue = "0")
    private int nonPaidMinutes;

    @XmlElement(required = true)
    @NotNull
    private UUID departmentId = null;

    @XmlElement(required = true)
    @NotNull
    private String departmentName = null;

    @XmlElement
    @Nullable
    private PaymentDetailsDto paymentDetails;

    /**
     * Used by XML unmarshalling and by Mapper.createSecondary. The department fields stay null
     * until unmarshalling or copyForward sets them.
     */
    protected Schedule() {
    }

    public Schedule(@NotNull UUID departmentId,
                    @NotNull String departmentName) {
        this.departmentId = departmentId;
        this.departmentName = departmentName;
    }

    @Nullable
    public UUID getScheduleTypeId() {
        return scheduleTypeId;
    }

    public void setScheduleTypeId(@Nullable final UUID scheduleTypeId) {
        this.scheduleTypeId = scheduleTypeId;
    }

    public String getScheduleTypeCode() {
        return scheduleTypeCode;
    }

    public void setScheduleTypeCode(String scheduleTypeCode) {
        this.scheduleTypeCode = scheduleTypeCode;
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    public void setNonPaidMinutes(int nonPaidMinutes) {
        this.nonPaidMinutes = nonPaidMinutes;
    }

    @NotNull
    public UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(@NotNull final UUID departmentId) {
        this.departmentId = departmentId;
    }

    @NotNull
    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(@NotNull final String departmentName) {
        this.departmentName = departmentName;
    }

    @Nullable
    public PaymentDetailsDto getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(@Nullable PaymentDetailsDto paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    /**
     * Maps entities to Schedule objects in one direction only: createSecondary followed by
     * copyForward builds the DTO, while the reverse operations throw.
     */
    public static class Mapper extends AbstractObjectsMapper<EmployeeScheduleItem, Schedule> {

        private final EntityManager entityManager;

        public Mapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public EmployeeScheduleItem createPrimary() {
            // No entity can be built from this DTO, so callers must not ask the mapper for a
            // primary object.
            throw new UnsupportedOperationException();
        }

        @NotNull
        @Override
        public Schedule createSecondary() {
            return new Schedule();
        }

        @Override
        public void copyForward(@NotNull EmployeeScheduleItem src,
                                @NotNull Schedule dest) {
            // Each entity id is turned into a UUID with toUUID before it is stored in the DTO.
            dest.setId(src.getId().toUUID());
            dest.setEmployeeId(src.getEmployee().getId().toUUID());
            // The role is optional on the entity: a null role gives a null roleId instead of
            // failing.
            dest.setRoleId(src.getRole() == null ? null : src.getRole().getId().toUUID());
            dest.setDateFrom(src.getDateFrom());
            dest.setDateTo(src.getDateTo());

            dest.setNonPaidMinutes(src.getNonPaidMinutes());

            // The department and the schedule type are used without null checks, so the source
            // item must have both, or this method throws NullPointerException.
            dest.setDepartmentId(src.getDepartment().getId().toUUID());
            dest.setDepartmentName(src.getDepartment().getName());

            // The code shown is the schedule type's local notation, copied alongside the type's
            // id.
            dest.setScheduleTypeCode(src.getScheduleType().getNotationLocal());
            dest.setScheduleTypeId(src.getScheduleType().getId().toUUID());
        }

        @Override
        public void copyBackward(@NotNull Schedule src,
                                 @NotNull EmployeeScheduleItem dest) {
            // Writing DTO changes back to an entity is not supported, so any update must go
            // through another path.
            throw new UnsupportedOperationException();
        }
    }
}
