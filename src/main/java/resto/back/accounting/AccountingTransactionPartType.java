/*
 * What one side of a transaction type posts to: a plain account, a plain account with a
 * counteragent, a store whose stock leaves at its current cost (STORE), a store whose stock comes
 * in at a cost the transaction sets (STORE_COST_AFFECTED), or anything at all (ANY, for manual
 * transactions).
 */
package resto.back.accounting;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum AccountingTransactionPartType {
    ACCOUNT(false, false),
    COUNTERAGENT(false, false),
    STORE(true, false),
    STORE_COST_AFFECTED(true, true),
    ANY(false, false);

    private final boolean storeTransaction;
    private final boolean storeIncome;

    AccountingTransactionPartType(boolean storeTransaction, boolean storeIncome) {
        this.storeTransaction = storeTransaction;
        this.storeIncome = storeIncome;
    }

    /**
     * The side must post to a store.
     */
    public boolean isStoreTransaction() {
        return storeTransaction;
    }

    /**
     * Stock comes into the store at the cost the transaction sets.
     */
    public boolean isStoreIncome() {
        return storeIncome;
    }

    /**
     * Stock leaves the store at its current cost.
     */
    public boolean isStoreWriteoff() {
        return storeTransaction && !storeIncome;
    }
}
