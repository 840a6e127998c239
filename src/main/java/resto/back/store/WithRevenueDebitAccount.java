/*
 * A document whose revenue is posted against a debit account chosen by its counteragent.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;

public interface WithRevenueDebitAccount {

    @Nullable
    Account getRevenueDebitAccount();

    void setRevenueDebitAccount(@Nullable Account revenueDebitAccount);
}
