/*
 * Cached reference entity with a localizable name that describes a kind of pay-in or pay-out: its
 * transaction type, the correspondent account the money goes to or comes from, the cash account it
 * is taken from by default, which kind of counteragent it needs, a limit, a default comment, the
 * cash-flow category and conception the transactions get, and whether the front shows it and asks
 * for a comment. Every setter wraps its assignment in updating() and update().
 */
package resto.back.accounting;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PayInOutType extends LocalizableNamePersistedEntity {

    /**
     * PAYIN, PAYOUT or PAY_COLLECTION.
     */
    @Updatable
    @NotNull
    private TransactionType type;

    /**
     * Correspondent account of the transactions.
     */
    @Updatable
    @Nullable
    private Account account;

    /**
     * Cash account the money is paid into or out of.
     */
    @Updatable
    @Nullable
    @DefaultNull
    private Account chiefAccount;

    @Updatable
    @NotNull
    private CounteragentType counteragentType;

    @Updatable
    @NotNull
    private BigDecimal limit;

    @Updatable
    @Nullable
    private String comment;

    @Updatable
    private boolean mandatoryFrontComment;

    @Updatable
    @Nullable
    @DefaultNull
    private CashFlowCategory cashFlowCategory;

    @Updatable
    @Nullable
    @DefaultNull
    private Conception conception;

    @Updatable
    private boolean hideInFront = true;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PayInOutType() {
        type = null;
        counteragentType = null;
        limit = null;
    }

    public PayInOutType(@NotNull Guid id,
                        @NotNull LocalizedMessages resourceId,
                        @Nullable Account account,
                        @NotNull CounteragentType counteragentType,
                        @NotNull TransactionType type,
                        @NotNull BigDecimal limit,
                        @Nullable String comment,
                        boolean mandatoryFrontComment) {
        super(id, resourceId);
        this.account = account;
        this.counteragentType = counteragentType;
        this.type = type;
        this.limit = limit;
        this.comment = comment;
        this.mandatoryFrontComment = mandatoryFrontComment;
    }

    @NotNull
    public TransactionType getTransactionType() {
        return type;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    @Nullable
    public Account getChiefAccount() {
        return chiefAccount;
    }

    @NotNull
    public CounteragentType getCounteragentType() {
        return counteragentType;
    }

    @NotNull
    public BigDecimal getLimit() {
        return limit;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    /**
     * Comment for a transaction of this type: the comment given for it, or the type's own comment
     * when none is given.
     */
    @Nullable
    public String getTransactionComment(@Nullable String transactionComment) {
        return StringUtils.isBlank(transactionComment) ? comment : transactionComment;
    }

    public boolean getMandatoryFrontComment() {
        return mandatoryFrontComment;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setHideInFront(boolean hideInFront) {
        updating();
        this.hideInFront = hideInFront;
        update();
    }
}
