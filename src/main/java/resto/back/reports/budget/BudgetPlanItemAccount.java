/*
 * Defines a budget article with a localizable name, as a cached persisted entity loaded by
 * PersistedEntityLoader. It is what BudgetPlanItem refers to as its counter account. It can
 * optionally be linked to an accounting Account and carry a separate syntheticId. It records its
 * node type and whether it takes part in the budget.
 */
package resto.back.reports.budget;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class BudgetPlanItemAccount extends LocalizableNamePersistedEntity {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account account;

    @Nullable
    private Guid syntheticId;

    /**
     * Both the annotation and the initializer default to true, so articles count as used in the
     * budget unless they are explicitly switched off.
     */
    @DefaultBool(true)
    private boolean useInBudget = true;      // использовать ли статью в бюджете

    @NotNull
    private BudgetPlanNodeType itemType;     // тип статьи

    @ConstructorWithoutArgs
    protected BudgetPlanItemAccount() {
        itemType = null;
    }

    /**
     * The only public way to create an article; the node type is required, while account and
     * syntheticId start null and useInBudget starts true.
     */
    public BudgetPlanItemAccount(Guid id, LocalizableValue name, @NotNull BudgetPlanNodeType itemType) {
        super(id, name);
        this.itemType = itemType;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    public void setAccount(@Nullable Account account) {
        this.account = account;
    }

    @NotNull
    public BudgetPlanNodeType getItemType() {
        return itemType;
    }

    public void setItemType(@NotNull BudgetPlanNodeType itemType) {
        this.itemType = itemType;
    }

    @Nullable
    public Guid getSyntheticId() {
        return syntheticId;
    }

    public void setSyntheticId(@Nullable Guid syntheticId) {
        this.syntheticId = syntheticId;
    }

    public boolean getUseInBudget() {
        return useInBudget;
    }

    public void setUseInBudget(boolean useInBudget) {
        this.useInBudget = useInBudget;
    }
}
