/*
 * Carries an employee role through the XML API and converts it to and from the Role entity. The
 * nested Mapper fills a DTO from a Role in copyForward and writes DTO fields back into a Role in
 * copyBackward. createPrimary(EmployeeRole) reuses copyBackward after building a placeholder Role,
 * so both directions share one set of field rules. ALPHABETICAL gives a stable listing order by
 * name, then code.
 */
package resto.api.v1.employees.dto;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.dbsetup.DbSetupImpl;
import resto.front.Role;

/**
 * API DTO role info
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.NONE)
public class EmployeeRole {

    /**
     * Access type NONE means only fields annotated like this one are bound; id, code and name are
     * the ones marked required.
     */
    @XmlElement(required = true)
    private UUID id;

    @XmlElement(required = true)
    private String code;

    @XmlElement(required = true)
    private String name;

    @XmlElement
    private BigDecimal paymentPerHour;

    @XmlElement
    private BigDecimal steadySalary;

    /**
     * Holds FIXED for roles paid by steady salary; otherwise it holds the scheme found for the
     * role's schedule type.
     */
    @XmlElement
    private PaymentScheme scheduleType;

    /**
     * Primitive, so a document without this element leaves it false.
     */
    @XmlElement
    private boolean deleted;

    public static class Mapper extends AbstractObjectsMapper<Role, EmployeeRole> {

        private final EntityManager entityManager;

        public Mapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @NotNull
        @Override
        public Role createPrimary() {
            // A new role gets a fresh Guid, empty code and name, and the default schedule type
            // that DbSetupImpl supplies.
            return new Role(Guid.next(), "", "", DbSetupImpl.getDefaultRoleScheduleType(false));
        }

        @NotNull
        @Override
        public Role createPrimary(EmployeeRole employeeRole) {
            // The DTO's id is kept instead of a new Guid, so the entity carries the identifier the
            // client sent. The empty strings and default schedule type are overwritten by
            // copyBackward on the next line.
            final Role role = new Role(Guid.fromUUID(employeeRole.getId()), "", "", DbSetupImpl.getDefaultRoleScheduleType(false));
            copyBackward(employeeRole, role);
            return role;
        }

        @NotNull
        @Override
        public EmployeeRole createSecondary() {
            return new EmployeeRole();
        }

        @Override
        public void copyForward(@NotNull Role from, @NotNull EmployeeRole to) {
            to.setId(from.getId().toUUID());
            to.setCode(from.getCode());
            to.setName(from.getName());
            // A steady-salary role is reported as FIXED whatever its stored schedule type is. Any
            // other role maps through PaymentScheme.find on its schedule type.
            to.setScheduleType(from.isPaidBySteadySalary() ? PaymentScheme.FIXED : PaymentScheme.find(from.getScheduleTypeButNotSteadySalary()));
            to.setPaymentPerHour(from.getPaymentPerHour());
            to.setSteadySalary(from.getSteadySalary());
            to.setDeleted(from.isDeleted());
        }

        @Override
        public void copyBackward(@NotNull EmployeeRole from, @NotNull Role to) {
            // Every write sits between updating() and update(), so any new setter must go inside
            // this bracket.
            to.updating();
            to.setCode(from.getCode());
            to.setNameLocal(from.getName());
            // The DTO's scheduleType is dereferenced, so a DTO without one fails here with a
            // NullPointerException.
            to.setScheduleType(from.getScheduleType().getScheduleType());
            to.setPaymentPerHour(from.getPaymentPerHour());
            to.setSteadySalary(from.getSteadySalary());
            to.setDeleted(from.isDeleted());
            to.update();
        }
    }

    public static final Comparator<EmployeeRole> ALPHABETICAL = new Comparator<EmployeeRole>() {
        final Ordering<String> ordering = Ordering.<String>natural().nullsFirst();
        @Override
        public int compare(EmployeeRole o1, EmployeeRole o2) {
            // Null names sort before any text. For example, names null and "Cook" put null first,
            // and two roles named "Cook" with codes "B" and "A" put "A" first.
            int cmp = ordering.compare(o1.name, o2.name);
            if (cmp == 0)
                cmp = ordering.compare(o1.code, o2.code);
            return cmp;
        }
    };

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

    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }

    public void setPaymentPerHour(BigDecimal paymentPerHour) {
        this.paymentPerHour = paymentPerHour;
    }

    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    public void setSteadySalary(BigDecimal steadySalary) {
        this.steadySalary = steadySalary;
    }

    public PaymentScheme getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(PaymentScheme scheduleType) {
        this.scheduleType = scheduleType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
