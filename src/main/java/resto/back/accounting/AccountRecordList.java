/*
 * Bundles the register records selected for one account with the balance before them, their summed
 * total and whether the account accepts hand-entered transactions. Every derived value is fixed in
 * the constructor and only read back through getters.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Результат возвращаемый при селектинге по таблице AccountRegisterRecord
 */
@DataClass
public class AccountRecordList {
    private Account account;
    @NotNull @org.jetbrains.annotations.NotNull private List<AccountRegisterRecord> records;
    private BigDecimal startBalance;
    private BigDecimal sumTotal;
    private boolean editable;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AccountRecordList() {}

    /**
     * The records are copied into a new list, so later changes to the caller's collection do not
     * reach this object. sumTotal starts at zero and adds each record's sum, so records of 100 and
     * -30 give 70, and an empty collection gives 0. A null account gives a read-only list instead
     * of failing.
     */
    public AccountRecordList(Account account, @org.jetbrains.annotations.NotNull Collection<AccountRegisterRecord> records, BigDecimal startBalance){
        this.account = account;
        this.records = new ArrayList<AccountRegisterRecord>(records);
        this.startBalance = startBalance;
        this.editable = account != null && account.isCustomTransactionsAllowed();
        this.sumTotal = BigDecimal.ZERO;
        for (AccountRegisterRecord record : records) {
            this.sumTotal = this.sumTotal.add(record.getSum());
        }
    }

    public @org.jetbrains.annotations.NotNull List<AccountRegisterRecord> getRecords() {
        return records;
    }

    public Account getAccount() {
        return account;
    }

    public BigDecimal getStartBalance() {
        return startBalance;
    }

    public BigDecimal getSumTotal() {
        return sumTotal;
    }

    public boolean isEditable() {
        return editable;
    }
}
