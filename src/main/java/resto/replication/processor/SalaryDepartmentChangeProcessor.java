/*
 * The two halves run at different stages. The export check lives in processReplicatable and only
 * flags the context. The move on the chain happens in afterEntitySavedOrUpdated, once the
 * transaction has been saved. Both look up the salary department the same way, from the payment
 * table held since construction, and every path of processReplicatable returns REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingHelper;
import resto.back.accounting.AccountingTransaction;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * Если при экспорте с РМС зарплатный отдел транзакции отличается от отдела РМС,
 * запрашивается повторная репликация.
 * <p/>
 * При импорте транзакции на чейн она переносится в зарплатный отдел
 */
public class SalaryDepartmentChangeProcessor extends AbstractDataProcessor<AccountingTransaction> {
    private final EntityManager em;

    private final PaymentTable paymentTable;

    public SalaryDepartmentChangeProcessor(@NotNull EntityManager entityManager, @NotNull PaymentTable paymentTable) {
        super(AccountingTransaction.class);
        em = entityManager;
        this.paymentTable = paymentTable;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AccountingTransaction transaction,
            ReplicationContext replicationContext) {
        if (isExportingOnRms(replicationContext)) {
            DepartmentEntity salaryDepartment = EmployeeHelper.findSalaryDepartmentForTransaction(paymentTable,
                    transaction);

            // The comparison calls equals on the source's RMS department, so a salary department
            // that is not found (null) also counts as different and triggers the repeat.
            if (!replicationContext.getSourceTargetPair().getSource().getRmsDepartment().equals(salaryDepartment)) {
                replicationContext.setRepeatReplication(true);
            }

            return EntityReplicationAction.REPLICATE;
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void afterEntitySavedOrUpdated(@NotNull AccountingTransaction transaction,
            ReplicationContext replicationContext) {
        // After a save in any other direction nothing happens, so the transaction keeps the
        // department it arrived with.
        if (isImportingOnChain(replicationContext)) {
            DepartmentEntity salaryDepartment = EmployeeHelper.findSalaryDepartmentForTransaction(paymentTable,
                    transaction);
            AccountingHelper.moveTransactionToDepartment(transaction, salaryDepartment, true);
        }
    }
}
