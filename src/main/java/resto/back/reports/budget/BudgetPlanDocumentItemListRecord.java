/*
 * Plain @DataClass record for one line of a budget plan as the service passes it. It holds the
 * counter account, department, conception, period index, value type, and the plan, fact and
 * last-year fact amounts. It can be built from a BudgetPlanItem, which copies every field
 * including the id, or from explicit values, where the id stays null until setId is called. The
 * counter account is kept wrapped in ByValue: the setter wraps it and the getter unwraps it. The
 * no-argument constructor leaves every field null or zero.
 */
package resto.back.reports.budget;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class BudgetPlanDocumentItemListRecord {

    private Guid id;

    private Guid budgetPlanId;

    /**
     * Wrapped in ByValue rather than held directly. It stays null only when the no-argument
     * constructor is used and setCounterAccount is never called.
     */
    private ByValue<BudgetPlanItemAccount> counterAccount;

    private DepartmentEntity department;

    private Conception conception;

    /**
     * Planned amount, separate from the two fact amounts that the service's fill operations
     * supply.
     */
    private BigDecimal planValue;

    private BigDecimal factValue;

    private BigDecimal factValueLastYear;

    /**
     * Period index within the budget. It defaults to 0 with the no-argument constructor.
     */
    private int periodInBudget;

    private BudgetPlanItemValueType valueType;


    public BudgetPlanDocumentItemListRecord() {
    }

    /**
     * Delegates all values to the explicit constructor, then copies the item's id, which that
     * constructor does not accept.
     */
    public BudgetPlanDocumentItemListRecord(BudgetPlanItem budgetPlanItem) {
        this(
                budgetPlanItem.getBudgetPlanId(),
                budgetPlanItem.getCounterAccount(),
                budgetPlanItem.getDepartment(),
                budgetPlanItem.getConception(),
                budgetPlanItem.getPlanValue(),
                budgetPlanItem.getFactValue(),
                budgetPlanItem.getFactValueLastYear(),
                budgetPlanItem.getPeriodInBudget(),
                budgetPlanItem.getValueType()
        );
        this.id = budgetPlanItem.getId();
    }

    public BudgetPlanDocumentItemListRecord(Guid budgetPlanId,
                               BudgetPlanItemAccount counterAccount,
                               DepartmentEntity department,
                               Conception conception,
                               BigDecimal planValue,
                               BigDecimal factValue,
                               BigDecimal factValueLastYear,
                               int periodInBudget,
                               BudgetPlanItemValueType valueType) {
        this.budgetPlanId = budgetPlanId;
        this.department = department;
        this.conception = conception;
        this.planValue = planValue;
        this.factValue = factValue;
        this.factValueLastYear = factValueLastYear;
        this.periodInBudget = periodInBudget;
        this.valueType = valueType;
        // The counter account goes through the setter so it is wrapped. Because the setter always
        // creates a ByValue, even for a null argument, the field is non-null after this
        // constructor.
        this.setCounterAccount(counterAccount);
    }

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    public BigDecimal getPlanValue() {
        return planValue;
    }

    public void setPlanValue(BigDecimal value) {
        this.planValue = value;
    }

    public BigDecimal getFactValue() {
        return factValue;
    }

    public void setFactValue(BigDecimal factValue) {
        this.factValue = factValue;
    }

    public BigDecimal getFactValueLastYear() {
        return factValueLastYear;
    }

    public void setFactValueLastYear(BigDecimal factValueLastYear) {
        this.factValueLastYear = factValueLastYear;
    }

    @Nullable
    public BudgetPlanItemAccount getCounterAccount() {
        // The null check covers only a field that was never set. A set field always returns
        // whatever the wrapper's value() holds.
        return counterAccount!= null ? counterAccount.value() : null;
    }

    public void setCounterAccount(BudgetPlanItemAccount counterAccount) {
        this.counterAccount = new ByValue<>(counterAccount);
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    public Guid getBudgetPlanId() {
        return budgetPlanId;
    }

    public void setBudgetPlanId(Guid budgetPlanId) {
        this.budgetPlanId = budgetPlanId;
    }

    public int getPeriodInBudget() {
        return periodInBudget;
    }

    public BudgetPlanItemValueType getValueType() {
        return valueType;
    }

    public void setValueType(BudgetPlanItemValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Plain assignment with no range check.
     */
    public void setPeriodInBudget(int periodInBudget) {
        this.periodInBudget = periodInBudget;
    }


    /**
     * Includes department, conception, value type, period and the plan and fact amounts. The id,
     * plan id, counter account and last-year fact are left out.
     */
    @Override
    public String toString() {
        return department + " " + conception + " " + valueType + " " + periodInBudget + " " + planValue + " " + factValue;
    }
}
