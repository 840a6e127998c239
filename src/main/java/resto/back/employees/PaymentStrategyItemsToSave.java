/*
 * A data holder for an employee, an optional salary department and a list of payment specification
 * items to save together. The list is final and created empty. Callers read it only through an
 * unmodifiable view and change it only through add and clear.
 */
package resto.back.employees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;

/** Элементы стратегии расчета зарплаты для сохранения. */
@DataClass
public class PaymentStrategyItemsToSave {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User employee;

    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity salaryDepartment;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<PaymentStrategySpecificationItem> specificationItems = new ArrayList<>();

    public User getEmployee() {
        return employee;
    }

    public void setEmployee(User employee) {
        this.employee = employee;
    }

    @Nullable
    public DepartmentEntity getSalaryDepartment() {
        return salaryDepartment;
    }

    public void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment) {
        this.salaryDepartment = salaryDepartment;
    }

    @org.jetbrains.annotations.NotNull
    public List<PaymentStrategySpecificationItem> getSpecificationItemsUnmodifiable() {
        // Wraps the live list, so the view also shows later add and clear calls.
        return Collections.unmodifiableList(specificationItems);
    }

    public void addSpecificationItem(@org.jetbrains.annotations.NotNull PaymentStrategySpecificationItem item) {
        // Nothing is checked here: duplicates for the same role are kept.
        specificationItems.add(item);
    }

    public void clearSpecificationItems() {
        specificationItems.clear();
    }

}
