/*
 * Carries one salary rate for an employee over a date range, together with a breakdown by role,
 * and converts it to and from the PaymentStrategy entity. The employee and date fields come from
 * EmployeeTimeItem. Reading a strategy turns its hourly rate into a salary figure through
 * PaymentConverter. Writing turns the salary back into an hourly rate using the strategy's
 * existing schedule type. The EntityManager given to the mapper is used to resolve the employee id
 * into a User.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.api.util.AbstractObjectsMapper;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategySpecification;
import resto.back.employees.payroll.PaymentConverter;
import resto.back.employees.payroll.RoleScheduleType;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;

/**
 * Этот класс описывает тарифную ставку за период.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Salary extends EmployeeTimeItem {
    /**
     * Holds the salary figure made by PaymentConverter, not the hourly rate stored on
     * PaymentStrategy.
     */
    @XmlElement
    private BigDecimal payment;
    @XmlElement
    private SalarySpecificationDto salarySpecification;

    public BigDecimal getPayment() {
        return payment;
    }

    public void setPayment(BigDecimal payment) {
        this.payment = payment;
    }

    public SalarySpecificationDto getSalarySpecification() {
        return salarySpecification;
    }

    public void setSalarySpecification(SalarySpecificationDto salarySpecification) {
        this.salarySpecification = salarySpecification;
    }


    /**
     * Базовый маппер для добавления информации о зарплате
     */
    public static class Mapper extends AbstractObjectsMapper<PaymentStrategy, Salary> {
        /**
         * Used only by getEmployee to load the User for a DTO's employee id.
         */
        private final EntityManager entityManager;

        public Mapper(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        @Override
        @NotNull
        public PaymentStrategy createPrimary(Salary salary) {
            User employee = getEmployee(salary);
            return new PaymentStrategy(employee, salary.getDateFrom(), salary.getDateTo(),
                    salary.getPayment(), RoleScheduleType.STEADY_SALARY);
        }

        @Override
        @NotNull
        public PaymentStrategy createPrimary() {
            throw new UnsupportedOperationException();
        }

        @Override
        @NotNull
        public Salary createSecondary() {
            return new Salary();
        }

        @Override
        public void copyForward(@NotNull PaymentStrategy src, @NotNull Salary dest) {
            final User employee = src.getEmployee();
            final BigDecimal currPayment = PaymentConverter.convertSalaryFromPaymentPerHour(
                    src.getPaymentPerHour(),
                    src.getSteadySalary(),
                    src.getScheduleType());

            dest.setEmployeeId(employee.getId().toUUID());
            dest.setDateFrom(src.getDateFrom());
            dest.setDateTo(src.getDateTo());
            dest.setPayment(currPayment);
            dest.setSalarySpecification(getSpecification(src.getSpecification()));
        }

        @Override
        public void copyBackward(@NotNull Salary src, @NotNull PaymentStrategy dest) {
            final User employee = getEmployee(src);
            final BigDecimal paymentPerHour = PaymentConverter.convertPaymentPerHourFromSalary(
                    src.getPayment(),
                    dest.getScheduleType());

            // All setters run between updating() and update(); new changes to dest belong inside
            // that pair.
            dest.updating();
            dest.setEmployee(employee);
            dest.setDateFrom(src.getDateFrom());
            dest.setDateTo(src.getDateTo());
            dest.setPaymentPerHour(paymentPerHour);
            dest.update();
        }

        /**
         * Turns the DTO's UUID into a Guid and looks up the User through getStrict.
         */
        private User getEmployee(Salary salary) {
            return entityManager.getStrict(User.class, Guid.fromUUID(salary.getEmployeeId()));
        }

        /**
         * Builds the role breakdown, converting each item's pay the same way as the top-level
         * payment.
         */
        private static SalarySpecificationDto getSpecification(PaymentStrategySpecification specification) {
            final SalarySpecificationDto salarySpecification = new SalarySpecificationDto();

            // mainRoleId stays null when the specification has no main role.
            if (specification.getMainRole() != null) {
                salarySpecification.setMainRoleId(specification.getMainRole().getId().toUUID());
            }
            // One item per specification item, in stream order, keyed by role id. The items list
            // is always set, possibly empty.
            salarySpecification.setItems(specification.getItems().stream()
                    .map(item -> new SalarySpecificationItemDto(item.getRole().getId().toUUID(),
                            PaymentConverter.convertSalaryFromPaymentPerHour(
                                    item.getPaymentPerHour(),
                                    item.getSteadySalary(),
                                    item.getScheduleType())))
                    .collect(Collectors.toList()));
            return salarySpecification;
        }
    }
}
