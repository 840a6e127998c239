/*
 * Plain data holder pairing an Account with an AccountRegisterRecord. Three static Guava Functions
 * map collections of these pairs to the record's department, the paired account, or the record's
 * own account. They suit Guava helpers such as transforming or indexing a list of pairs.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

@DataClass
public class BankStatementTransaction {

    /**
     * Dereferences getRecord() without a check, so a pair whose record is null throws
     * NullPointerException. FUNCTION_ACCOUNT behaves the same way.
     */
    final public static Function<BankStatementTransaction, DepartmentEntity> FUNCTION_DEPARTMENT =
            new Function<BankStatementTransaction, DepartmentEntity>() {
                public DepartmentEntity apply(BankStatementTransaction input) {
                    return input.getRecord().getDepartment();
                }
            };

    /**
     * Returns the account held in the pair itself. FUNCTION_ACCOUNT instead returns the record's
     * account; both produce Account, so the two are easy to confuse.
     */
    final public static Function<BankStatementTransaction, Account> FUNCTION_CORR_ACCOUNT =
            new Function<BankStatementTransaction, Account>() {
                @Override
                public Account apply(BankStatementTransaction input) {
                    return input.getAccount();
                }
            };

    final public static Function<BankStatementTransaction, Account> FUNCTION_ACCOUNT =
            new Function<BankStatementTransaction, Account>() {
                @Override
                public Account apply(BankStatementTransaction input) {
                    return input.getRecord().getAccount();
                }
            };

    /**
     * The no-arg constructor and the setters do not check for null, so the annotation is not
     * enforced here.
     */
    @NotNull
    Account account;

    @NotNull
    AccountRegisterRecord record;

    /**
     * Leaves both fields null until they are set.
     */
    protected BankStatementTransaction() {
    }

    public BankStatementTransaction(@NotNull Account account, @NotNull AccountRegisterRecord record) {
        this.account = account;
        this.record = record;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public AccountRegisterRecord getRecord() {
        return record;
    }

    public void setRecord(AccountRegisterRecord record) {
        this.record = record;
    }
}
