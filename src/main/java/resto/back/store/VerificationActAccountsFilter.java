/*
 * Which accounts a department's reconciliation acts cover: all liability accounts, the listed
 * accounts, or, when neither is set, the default counteragent accounts.
 */
package resto.back.store;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
public class VerificationActAccountsFilter {

    private boolean useAllLiabilitiesAccounts;

    @DefaultNull
    @Nullable
    private List<Account> accountList;

    public boolean isUseAllLiabilitiesAccounts() {
        return useAllLiabilitiesAccounts;
    }

    public void setUseAllLiabilitiesAccounts(boolean useAllLiabilitiesAccounts) {
        this.useAllLiabilitiesAccounts = useAllLiabilitiesAccounts;
    }

    @Nullable
    public List<Account> getAccountList() {
        return accountList;
    }

    public void setAccountList(@Nullable List<Account> accountList) {
        this.accountList = accountList;
    }
}
