/*
 * Access to the incomes of a store and product that still make up its balance (for FIFO), and the
 * check whether a department may change its accounting method.
 */
package resto.back.store.recompute.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.chain.corporation.DepartmentEntity;

public interface IncomesDao {

    /** The latest incomes before the date whose amounts together cover the given balance. */
    List<TransactionWrapper> getCurrentIncomes(@NotNull Date dateAt, @NotNull BigDecimal totalAmount,
                                               @NotNull StoreProductPair storeProductPair);

    boolean isAccountingMethodChangeable(@NotNull DepartmentEntity departmentEntity);
}
