/*
 * Holds one persisted, cached row of a budget plan: the planned value, the actual value and last
 * year's actual value for one period, each optionally tied to a counter account, a department and
 * a conception. The row points to its plan only through a Guid, not through an entity reference.
 * It is normally built by copying a BudgetPlanDocumentItemListRecord, id included, so the entity
 * and the record share one identity. After that, the setters change single fields in place.
 */
package resto.back.reports.budget;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.Named;

/**
 * Field access means persistence reads and writes the fields directly, so logic added to getters
 * or setters does not change what is stored or loaded.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class BudgetPlanItem extends CachedEntity {

    /**
     * Because this is mapped as a plain Guid rather than a reference, loading an item never
     * resolves the plan itself; callers must look it up by this id.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid budgetPlanId; // ссылка на план бюджета по Guid

    /**
     * Null means the row is not bound to any counter account; toStringOverride passes this through
     * Named.FUNCTION_NAME as it is.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private BudgetPlanItemAccount counterAccount;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Conception conception;

    private BigDecimal planValue; // плановое значение

    @Nullable
    private BigDecimal factValue; // фактическое значение

    @Nullable
    private BigDecimal factValueLastYear;  // фактическое значение в прошлом году

    /**
     * Being a primitive, it is 0 for any instance whose period was never set.
     */
    private int  periodInBudget;  // в каком периоде в бюджете стоит

    /**
     * The ABSOLUTE initializer keeps the no-argument path non-null; the copying constructor
     * overwrites it with whatever the record returns.
     */
    @NotNull
    private BudgetPlanItemValueType valueType = BudgetPlanItemValueType.ABSOLUTE; // как считается значение

    /**
     * Used only to create empty instances for loading; budgetPlanId and planValue stay null until
     * the loader fills them.
     */
    @ConstructorWithoutArgs
    protected BudgetPlanItem() {
        budgetPlanId = null;
        planValue = null;
    }

    /**
     * Copies every field, including the id, so saving the result updates or creates the row with
     * the same identity as the source record.
     */
    public BudgetPlanItem(BudgetPlanDocumentItemListRecord item) {
        this.setId(item.getId());
        this.budgetPlanId = item.getBudgetPlanId();
        this.counterAccount = item.getCounterAccount();
        this.department = item.getDepartment();
        this.conception = item.getConception();
        this.planValue = item.getPlanValue();
        this.factValue = item.getFactValue();
        this.factValueLastYear = item.getFactValueLastYear();
        this.periodInBudget = item.getPeriodInBudget();
        this.valueType = item.getValueType();
    }

    /**
     * Always returns 0, whatever the item's state.
     */
    public int getItemsCount() {
        return 0;
    }

    public BigDecimal getPlanValue() {
        return planValue;
    }

    public void setPlanValue(BigDecimal planValue) {
        this.planValue = planValue;
    }

    @Nullable
    public BigDecimal getFactValue() {
        return factValue;
    }

    public void setFactValue(@Nullable BigDecimal factValue) {
        this.factValue = factValue;
    }

    @Nullable
    public BigDecimal getFactValueLastYear() {
        return factValueLastYear;
    }

    public void setFactValueLastYear(@Nullable BigDecimal factValueLastYear) {
        this.factValueLastYear = factValueLastYear;
    }

    @Nullable
    public BudgetPlanItemAccount getCounterAccount() {
        return counterAccount;
    }

    public void setCounterAccount(@Nullable BudgetPlanItemAccount counterAccount) {
        this.counterAccount = counterAccount;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    public @Nullable Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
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

    public void setPeriodInBudget(int periodInBudget) {
        this.periodInBudget = periodInBudget;
    }

    @NotNull
    public BudgetPlanItemValueType getValueType() {
        return valueType;
    }

    public void setValueType(@NotNull BudgetPlanItemValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Shows only the identity from defaultToString, the period and the names of the department and
     * account; plan and fact values are left out.
     */
    @Override
    public String toStringOverride() {
        // For example, period 3 gives "<default> {periodInBudget=3, department='<name>',
        // counterAccount='<name>'}".
        return String.format("%s {periodInBudget=%s, department='%s', counterAccount='%s'}",
                defaultToString(this),
                periodInBudget,
                Named.FUNCTION_NAME.apply(department),
                Named.FUNCTION_NAME.apply(counterAccount)
        );
    }
}
