/*
 * An immutable value that pairs an accounting Account with an optional counteragent User. Equality
 * and the hash code cover both fields, so it can serve as a map key or a set element when grouping
 * report data. It can be built from a Pair, from the two values directly, or through the static
 * create factory.
 */
package resto.back.reports;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.front.User;
import resto.utils.Pair;

/**
 * Пара (счет, контрагент).
 * 
 */
public final class AccountCounteragentPair {
    @NotNull
    private final Account account;

    @Nullable
    private final User counteragent;

    public AccountCounteragentPair(Pair<Account, User> accountCounteragentPair) {
        // The Pair is unpacked as first = account and second = counteragent.
        this(accountCounteragentPair.getFirst(), accountCounteragentPair.getSecond());
    }

    public AccountCounteragentPair(@NotNull Account account, @Nullable User counteragent) {
        this.account = account;
        this.counteragent = counteragent;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class is compared instead of using instanceof; since the class is final, this
        // only rejects objects of other types.
        if (obj == null || !obj.getClass().equals(AccountCounteragentPair.class))
            return false;

        AccountCounteragentPair other = (AccountCounteragentPair) obj;
        // Objects.equal treats two null counteragents as equal, so pairs without a counteragent
        // match on the account alone.
        return Objects.equal(this.account, other.account) &&
               Objects.equal(this.counteragent, other.counteragent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(account, counteragent);
    }

    @Override
    public String toString() {
        return String.format("{account=%s, counteragent=%s}", account, counteragent);
    }

    public static AccountCounteragentPair create(Account account, User counteragent) {
        return new AccountCounteragentPair(account, counteragent);
    }
}
