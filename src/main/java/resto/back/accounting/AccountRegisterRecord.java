/*
 * Represents one register row as seen from a main account, with a running balance and edit flags.
 * It can turn itself into a new accounting transaction or copy its values onto an existing one.
 * createTransaction builds a penalty, bonus or custom transaction, and updateTransaction rewrites
 * dates, sum, counteragents and category on a stored transaction. Both end in
 * setupAdditionalFields, which stamps modification info, department and conception and may link a
 * payroll document. toFlag sets direction throughout: it decides which side the main account is on
 * and whether the sum keeps its sign.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.Payroll;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.reflect.ReflectionUtil;

/**
 * Запись в таблице AccountRegister
 */
@DataClass
public class AccountRegisterRecord extends TransactionInfo {

    /**
     * Guava function that maps a record to its account, for transforming a collection of records
     * into their accounts.
     */
    public static final Function<AccountRegisterRecord, Account> TRANSACTION_ACCOUNT = new Function<AccountRegisterRecord, Account>() {
        @Override public Account apply(final AccountRegisterRecord record) {
            return record.getAccount();
        }
    };

    /** Остаток на счете после проведения данной транзакции */
    @DefaultNumber(0)
    @NotNull
    private BigDecimal balance = BigDecimal.ZERO;

    /** Флаг редактирования записи. */
    @DefaultBool(false)
    private boolean editable;

    /** Признак того, что основной счёт является получателем транзакции. */
    @DefaultBool(false)
    private boolean toFlag;

    /**
     * Признак операции прихода на/расхода с кассы.
     */
    @DefaultNull
    @Nullable
    private Boolean cashOrderDirection;

    @DefaultNull
    @Nullable
    private Set<DepartmentEntity> allowedDepartments;

    @DefaultNull
    @Nullable
    private Set<String> editableFields;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountRegisterRecord() {}

    public AccountRegisterRecord(
        @NotNull Guid id, @NotNull Date date, @Nullable String number,
        @NotNull TransactionType type, @Nullable PenaltyOrBonusType penaltyOrBonusType,Account account, @Nullable User counterAgent,
        @Nullable User secondCounterAgent, @NotNull BigDecimal sum, @Nullable String comment, @Nullable DepartmentEntity department,
        @Nullable CashFlowCategory cashFlowCategory, @Nullable String cashOrderNumber, @Nullable Boolean cashOrderDirection,
        boolean editable, boolean toFlag)
    {
        super(id, date, number, type, penaltyOrBonusType, account,
            counterAgent, secondCounterAgent, sum, comment, department, cashFlowCategory, cashOrderNumber);
        this.editable = editable;
        this.toFlag = toFlag;
        this.cashOrderDirection = cashOrderDirection;
    }

    @NotNull
    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(@NotNull BigDecimal balance) {
        this.balance = balance;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * True only for a record that is not fully editable but still lists at least one editable
     * field; a null or empty set gives false.
     */
    public boolean isPartiallyEditable() { return !editable && editableFields != null && !editableFields.isEmpty(); }

    public boolean isToFlag() {//либо основной (true), либо 2-й счёт (false)
        return toFlag;
    }

    @Nullable
    public Boolean getCashOrderDirection() {
        return cashOrderDirection;
    }

    public void setCashOrderDirection(@Nullable Boolean cashOrderDirection) {
        this.cashOrderDirection = cashOrderDirection;
    }

    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        return allowedDepartments;
    }

    public void setAllowedDepartments(@Nullable Set<DepartmentEntity> allowedDepartments) {
        this.allowedDepartments = allowedDepartments;
    }

    @Nullable
    public Set<String> getEditableFields() { return editableFields; }

    public void setEditableFields(@NotNull Set<String> editableFields) { this.editableFields = editableFields; }

    /**
     * Возвращает транзакцию аккаунта полученную из записи AccountRegisterRecord
     */
    public AccountingTransaction createTransaction(Account accountMain) {
        // Both the record's account and the main account must accept custom transactions, and the
        // record's account is checked first.
        if(!getAccount().isCustomTransactionsAllowed()){
            throw RestoException.format("Cannot insert transactions to account %s", new Object[]{getAccount()});
        }
        if(!accountMain.isCustomTransactionsAllowed()){
            throw RestoException.format("Cannot insert transactions to account %s", new Object[]{accountMain});
        }
        switch (getType()) {
            // Penalties and bonuses go to the employee in counterAgent and ignore the account pair
            // and toFlag; a missing employee or penalty/bonus type is rejected before anything is
            // built.
            case BONUS:
            case PENALTY:
                if (getCounterAgent() == null) {
                    throw RestoException.format("Employee not specified for penalty or bonus transaction", new Object[0]);
                }
                if (getPenaltyOrBonusType() == null) {
                    throw RestoException.format("Penalty or bonus type not specified for penalty or bonus transaction", new Object[0]);
                }
                PenaltyOrBonusTransaction penaltyOrBonusTransaction = new PenaltyOrBonusTransaction(getDate(), getCounterAgent(),
                        getSum(),
                        getPenaltyOrBonusType(),TerminalSessionImpl.getUserSafe(), null, null);
                penaltyOrBonusTransaction.setDateSecondary(getDateSecondary());
                penaltyOrBonusTransaction.setCashFlowCategory(getCashFlowCategory());
                setupAdditionalFields(penaltyOrBonusTransaction);
                return penaltyOrBonusTransaction;
            case CUSTOM:
                // With toFlag true the main account receives and the record's account pays; with
                // false it is the reverse. counterAgent always goes with the main account and
                // secondCounterAgent with the record's account. A sum of 250 with toFlag false
                // becomes -250.
                Account accountTo = toFlag ? accountMain : getAccount();
                Account accountFrom = toFlag ? getAccount() :accountMain;
                User userTo = toFlag ? getCounterAgent() : getSecondCounterAgent();
                User userFrom = toFlag ? getSecondCounterAgent() :getCounterAgent();
                CustomAccountingTransaction customAccountTransaction = new CustomAccountingTransaction(
                        getNumber(), getDate(), accountFrom, accountTo,userFrom ,userTo, toFlag ? getSum() : getSum().negate(), getComment());
                customAccountTransaction.setDateSecondary(getDateSecondary());
                customAccountTransaction.setCashFlowCategory(getCashFlowCategory());
                setupAdditionalFields(customAccountTransaction);
                return customAccountTransaction;
        }
        // Reached by any type other than BONUS, PENALTY and CUSTOM, so only those three can be
        // created from a record.
        throw RestoException.format("Cannot create transaction of type: %s", new Object[]{getType()});
    }

    public void updateTransaction(AccountingTransaction transaction) {
        // Only the record's account is checked here; the part on the toFlag side keeps whatever
        // account the stored transaction already has.
        if(!getAccount().isCustomTransactionsAllowed()){
            throw RestoException.format("Cannot update transactions for account of type %s: %s",
                    new Object[]{getAccount().getType(), getAccount()});
        }
        transaction.setDate(getDate());
        transaction.setDateSecondary(getDateSecondary());
        transaction.setComment(getComment());
        // Same sign rule as createTransaction: 100 with toFlag false is stored as -100.
        transaction.setSum(toFlag ? getSum() : getSum().negate());

        // Each part is fetched as a modifiable object, edited and handed back with setPart. The
        // toFlag part gets only counterAgent.
        ModifiableAccountingTransactionPart partTo = transaction.getPart(toFlag).getModifiable();
        partTo.setCounteragent(getCounterAgent());
        transaction.setPart(toFlag, partTo);

        // The opposite part takes both the record's account and secondCounterAgent, so an edit can
        // move that side to another account.
        ModifiableAccountingTransactionPart partFrom = transaction.getPart(!toFlag).getModifiable();
        partFrom.setAccount(getAccount());
        partFrom.setCounteragent(getSecondCounterAgent());
        transaction.setPart(!toFlag, partFrom);

        transaction.setCashFlowCategory(getCashFlowCategory());

        setupAdditionalFields(transaction);
    }

    private void setupAdditionalFields(AccountingTransaction transaction) {
        // Refreshed on every create and update, even when nothing else changes.
        transaction.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        // The number and payroll link change only when the number differs. Objects.equal treats
        // two nulls as equal.
        if (!Objects.equal(transaction.getNum(), getNumber())) {
            transaction.setNum(getNumber());
            // A payroll link is sought only when the record has a number and a department, its
            // type is a payroll transaction type, and one side is the employee current liabilities
            // account.
            Account employeeLiabilitiesAccount = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();

            //Payroll - особый тип документа
            if (getNumber() != null && getDepartment() != null && DocumentType.PAYROLL.getTransactionTypes().contains(getType())
                    && (employeeLiabilitiesAccount.equals(transaction.getAccountFrom()) || employeeLiabilitiesAccount.equals(transaction.getAccountTo()))) {

                DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

                Collection<Payroll> payrolls = documentsDao.getDocumentsByDepartmentsAndStatus(
                        Payroll.class, IntervalCriteria.greaterOrEqualsThan(entityManager.getPeriodStartDate()),
                        Collections.singleton(getDepartment()),
                        EnumSet.of(DocumentStatus.NEW, DocumentStatus.PROCESSED));

                // Picks the first payroll of the department, from the period start with status NEW
                // or PROCESSED, whose number equals the record number; with no match the document
                // id stays as it was.
                Payroll documentPayroll = Iterables.find(payrolls,
                        Predicates.compose(Predicates.equalTo(getNumber()),
                                AbstractDocument.FUNCTION_DOCUMENT_NUMBER), null);

                if (documentPayroll != null) {
                    transaction.setDocumentId(documentPayroll.getId());
                }
            }
        }
        transaction.setDepartment(getDepartment());
        transaction.setConception(getConception());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash both compare field values through ReflectionUtil, so the two must
        // change together or hash-based sets and maps break.
        return ReflectionUtil.byValueEqual(this, obj);
    }

    @Override
    public int hashCode() {
        return ReflectionUtil.byValueHashCode(this);
    }
}
