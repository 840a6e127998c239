/*
 * On import on the chain, this reassigns each accounting transaction to the salary department
 * found for it in the payment table, using setDepartmentWithBackup. Other directions leave it
 * untouched, and the transaction is always replicated. The department changes here before the
 * save, not in an after-save hook.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.replication.ReplicationContext;

public class SalaryDepartmentCompatibilityProcessor extends AbstractDataProcessor<AccountingTransaction> {
    /**
     * Returned by getChangeId as this processor's fixed change identifier.
     */
    public static final String CHANGE_ID = "AccountingTransactionSalaryDepartmentCompatibilityProcessor";

    private final PaymentTable paymentTable;

    public SalaryDepartmentCompatibilityProcessor(@NotNull PaymentTable paymentTable) {
        super(AccountingTransaction.class);
        this.paymentTable = paymentTable;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction transaction,
                                                          ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            DepartmentEntity department = EmployeeHelper.findSalaryDepartmentForTransaction(paymentTable, transaction);
            transaction.setDepartmentWithBackup(department);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
