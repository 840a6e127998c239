/*
 * Stores one line of a session acceptance: the id of a cash transaction of the session, the amount
 * actually counted, and override values for account, counteragent, conception and cash flow
 * category. process compares these with the transaction the document hands it and saves up to two
 * accounting transactions tied to the document and this item. It posts a reclassifying entry when
 * the account or counteragent differs, and a surplus or shortage entry when the counted amount
 * differs from the transaction sum. process never changes the status; it starts as UNACCEPTED and
 * changes only through setStatus or loading.
 */
package resto.back.sales;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentItem;
import resto.config.Conception;
import resto.db.ConverterGenerics;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.front.CafeSetup;
import resto.front.User;
import resto.validate.SimpleValidationInfo;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "document_id")
})
@ConverterGenerics
public class ClosedSessionDocumentItem extends resto.db.Entity implements DocumentItem {

    // Owning side of the document's item list, indexed by the document_id column; process reads
    // the session id through it, while accounts and conception come from the document passed in.
    @ManyToOne
    @Deprecated
    @NotNull
    private ClosedSessionDocument document;

    // Id of the session transaction this item accepts; the document looks it up among the current
    // period's transaction infos, and findItemByIdOrNull expects it to be unique per document.
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid transactionId;

    // Amount actually counted for the transaction; it is compared with the transaction sum to
    // decide on a surplus or shortage entry.
    private BigDecimal sumReal;
    // Account the amount is moved to; when it differs from the transaction's own account, a
    // reclassifying entry is posted.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountOverride;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User counteragentOverride;

    // Wrappers whose getOrElse gives the override or the fallback; process calls them
    // unconditionally, so they must be set before processing, as the public constructor requires.
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<Conception> conceptionOverride = null;
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride = null;

    // May be null for stored rows; getStatus reads null as UNACCEPTED.
    private ClosedSessionStatus status;

    // Acceptance comment, up to 2000 characters, appended to the transaction's comment on every
    // entry process creates.
    @Column(length = 2000)
    private String comment = "";

    // For the persistence layer; leaves the override wrappers null until they are filled.
    protected ClosedSessionDocumentItem() {
    }

    public ClosedSessionDocumentItem(Guid id, ClosedSessionDocument document, Guid transactionId, BigDecimal sumReal, Account accountOverride, @Nullable User counteragentOverride, @org.jetbrains.annotations.NotNull CachedSwitchable<Conception> conceptionOverride, @org.jetbrains.annotations.NotNull CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride) {
        super(id);
        this.document = document;
        this.transactionId = transactionId;
        this.sumReal = sumReal;
        this.accountOverride = accountOverride;
        this.counteragentOverride = counteragentOverride;
        this.status = ClosedSessionStatus.UNACCEPTED;
        this.conceptionOverride = conceptionOverride;
        this.cashFlowCategoryOverride = cashFlowCategoryOverride;
    }

    public ClosedSessionDocument getDocument() {
        return document;
    }

    public Guid getTransactionId() {
        return transactionId;
    }

    public BigDecimal getSumReal() {
        return sumReal;
    }

    public Account getAccountOverride() {
        return accountOverride;
    }

    @Nullable
    public User getCounteragentOverride() {
        return counteragentOverride;
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<Conception> getConceptionOverride() {
        return conceptionOverride;
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<CashFlowCategory> getCashFlowCategoryOverride() {
        return cashFlowCategoryOverride;
    }

    public ClosedSessionStatus getStatus() {
        return status != null ? status : ClosedSessionStatus.UNACCEPTED;
    }

    public String getComment() {
        return comment;
    }

    public void process(@org.jetbrains.annotations.NotNull ClosedSessionTransactionInfo transaction, @org.jetbrains.annotations.NotNull ClosedSessionDocument document) {
        // The session id is taken from this item's own document field, not from the document
        // parameter.
        Guid sessionId = getDocument().getSession() != null ? getDocument().getSessionId() : null;
        // Both entries share one comment built from the transaction comment and this item's
        // comment.
        String correctComment = constructComment(transaction.getComment(), comment);
        // Objects.equal treats two nulls as equal, so a null override matching a null counteragent
        // does not trigger this entry. When either value differs, the whole counted amount, not
        // the transaction sum, moves from the transaction's account and counteragent to the
        // overrides.
        if (
                !Objects.equal(accountOverride, transaction.getAccount())
                || !Objects.equal(counteragentOverride, transaction.getCounteragent())
        ) {
            // пересоздаем документ в виде корректирующей проводки
            TransactionSettings settings =
                    new TransactionSettings(transaction.getDate(), TransactionType.SESSION_ACCEPTANCE,
                            new AccountingTransactionPart(
                                    transaction.getAccount(),
                                    transaction.getCounteragent()
                            ),
                            new AccountingTransactionPart(
                                    accountOverride,
                                    counteragentOverride
                            ),
                            sumReal
                    )
                            .comment(correctComment)
                            .sessionId(sessionId)
                            .department(transaction.getDepartment())
                            .cashFlowCategory(cashFlowCategoryOverride.getOrElse(transaction.getCashFlowCategory()));
            AccountingTransaction newTransaction = new AccountingTransaction(settings, document, this);
            // The conception override wins; otherwise the document's conception is used.
            newTransaction.setConception(conceptionOverride.getOrElse(document.getConception()));
            newTransaction.save();
        }

        // создаем документ-излишек / недостача, если разница между заявленным и посчитанным значений по транзакции отличается
        if (transaction.getSum().compareTo(sumReal) != 0) {
            // Example: transaction sum 100 and counted 90 give diff -10, a shortage posted with
            // amount 10; counted 110 gives diff 10, a surplus posted with amount -10. Both post
            // from the transaction's own account and counteragent, not from the overrides.
            BigDecimal diff = sumReal.subtract(transaction.getSum());
            boolean surplus = diff.signum() > 0; // true -- излишек, false -- недостача

            TransactionType type = surplus ? TransactionType.CASH_SURPLUS : TransactionType.CASH_SHORTAGE;
            // Document accounts fall back to the cafe's other-income and other-expense accounts;
            // counteragents have no fallback and may be null.
            Account accountSurplus = document.getAccountSurplus() != null ? document.getAccountSurplus() : CafeSetup.getCafe().getAccounts().getOtherIncome();
            Account accountShortage = document.getAccountShortage() != null ? document.getAccountShortage() : CafeSetup.getCafe().getAccounts().getOtherExpense();
            Account accountTo = surplus ? accountSurplus : accountShortage;
            User counteragentTo = surplus ? document.getCounteragentSurplus() : document.getCounteragentShortage();
            TransactionSettings settings = new TransactionSettings(transaction.getDate(), type, new AccountingTransactionPart(transaction.getAccount(), transaction.getCounteragent()),
                    new AccountingTransactionPart(accountTo, counteragentTo), diff.negate())
                    .comment(correctComment)
                    .sessionId(sessionId)
                    .department(transaction.getDepartment())
                    .cashFlowCategory(cashFlowCategoryOverride.getOrElse(transaction.getCashFlowCategory()));
            AccountingTransaction newTransaction = new AccountingTransaction(settings, document, this);
            newTransaction.setConception(conceptionOverride.getOrElse(document.getConception()));
            newTransaction.save();
        }
    }

    // Joins non-empty comments with a newline, so "Late" and "Recounted" give "Late\nRecounted";
    // when the transaction comment is null or empty, the accept comment is returned as is, even if
    // it is null too.
    private String constructComment(String transactionComment, String acceptComment) {
        if (transactionComment == null || transactionComment.isEmpty())
            return acceptComment;
        else if (acceptComment == null || acceptComment.isEmpty())
            return transactionComment;
        else
            return transactionComment + '\n' + acceptComment;
    }

    // Items are not numbered: the number is always 0, and setNum ignores its argument.
    @Override
    public int getNum() {
        return 0;
    }

    @Override
    public void setNum(int num) {}

    public void setSumReal(BigDecimal sumReal) {
        this.sumReal = sumReal;
    }

    public void setAccountOverride(Account accountOverride) {
        this.accountOverride = accountOverride;
    }

    public void setCounteragentOverride(@Nullable User counteragentOverride) {
        this.counteragentOverride = counteragentOverride;
    }

    public void setConceptionOverride(@org.jetbrains.annotations.NotNull CachedSwitchable<Conception> conceptionOverride) {
        this.conceptionOverride = conceptionOverride;
    }

    public void setCashFlowCategoryOverride(@org.jetbrains.annotations.NotNull CachedSwitchable<CashFlowCategory> cashFlowCategoryOverride) {
        this.cashFlowCategoryOverride = cashFlowCategoryOverride;
    }

    public void setStatus(ClosedSessionStatus status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        // Nothing to validate
    }
}
