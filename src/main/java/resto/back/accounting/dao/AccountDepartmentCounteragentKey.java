/*
 * Composite key of a required account, an optional department and an optional counteragent, used
 * where transactions are grouped or looked up by all three. Equality and hashing cover all three
 * fields, nulls included, and the static functions pull each part out for Guava-style transforms.
 */
package resto.back.accounting.dao;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.utils.Named;

public class AccountDepartmentCounteragentKey {

    /**
     * Extractors that let collections of keys be grouped or transformed by one component without
     * writing a lambda at each call site.
     */
    public static final Function<AccountDepartmentCounteragentKey, Account> FUNCTION_ACCOUNT =
            input -> input.account;

    public static final Function<AccountDepartmentCounteragentKey, DepartmentEntity> FUNCTION_DEPARTMENT =
            input -> input.department;

    public static final Function<AccountDepartmentCounteragentKey, User> FUNCTION_COUNTERAGENT =
            input -> input.counteragent;

    @NotNull
    private final Account account;
    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final User counteragent;

    public AccountDepartmentCounteragentKey(@NotNull Account account, @Nullable DepartmentEntity department, @Nullable User counteragent) {
        this.account = account;
        this.department = department;
        this.counteragent = counteragent;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode accepts the nullable department and counteragent, and it stays
        // consistent with equals because it uses the same three fields.
        return Objects.hashCode(account, department, counteragent);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // An exact class check, so an instance of a subclass is never equal to an instance of this
        // class.
        if (obj == null || getClass() != obj.getClass()) return false;
        AccountDepartmentCounteragentKey that = (AccountDepartmentCounteragentKey) obj;
        return Objects.equal(account, that.account)
                && Objects.equal(department, that.department)
                && Objects.equal(counteragent, that.counteragent);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("account", Named.FUNCTION_NAME.apply(account))
                .add("department", Named.FUNCTION_NAME.apply(department))
                .add("counteragent", Named.FUNCTION_NAME.apply(counteragent))
                .toString();
    }
}
