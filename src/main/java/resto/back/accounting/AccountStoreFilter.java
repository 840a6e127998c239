/*
 * Keeps the accounts that are stores, or the accounts that are not, as the flag says.
 */
package resto.back.accounting;

import com.google.common.base.Predicate;

import org.jetbrains.annotations.Nullable;

public class AccountStoreFilter implements Predicate<Account> {

    private final boolean store;

    public AccountStoreFilter(boolean store) {
        this.store = store;
    }

    @Override
    public boolean apply(@Nullable Account account) {
        return account != null && account.isStore() == store;
    }
}
