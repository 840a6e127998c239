/*
 * Recomputes the costs of the store transactions of one store and product from a date on, by one
 * accounting method (sliding average or FIFO).
 */
package resto.back.store.recompute.service;

import java.util.Date;

import resto.back.reports.StoreProductPair;

public interface AccountingMethodProcessor {

    void recompute(Date dateFrom, StoreProductPair storeProductPair);

    /** Whether an income may arrive while the balance is negative. */
    boolean isAllowIncomeOnNegative();

    void setAllowIncomeOnNegative(boolean allowIncomeOnNegative);
}
