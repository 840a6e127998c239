/*
 * Overwrites dateSecondary on every incoming AccountingTransaction before replication saves or
 * updates it. It looks the transaction up by id through the EntityManager to choose where the
 * value comes from.
 */
package resto.back.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Не принимает от клиента поле dateSecondary у AccountingTransaction: для уже сохранённой
 * транзакции оставляется прежнее значение, для новой берётся дата создания.
 */
public class AccountingTransactionPropsCompatibilityProcessor extends AbstractDataProcessor<AccountingTransaction> {

    /**
     * Used here only to read the stored copy of the transaction.
     */
    private final EntityManager entityManager;

    public AccountingTransactionPropsCompatibilityProcessor(EntityManager entityManager) {
        super(AccountingTransaction.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull AccountingTransaction incomingAccountingTransaction, ReplicationContext replicationContext) {
        // The parent hook runs first, so the dateSecondary chosen below is the value left on the
        // entity.
        super.beforeEntitySavingOrUpdating(incomingAccountingTransaction, replicationContext);
        AccountingTransaction originalAccountingTransaction = entityManager.get(AccountingTransaction.class, incomingAccountingTransaction.getId());
        // A null lookup means the id is not stored yet, so the creation date is used. Otherwise
        // the stored value is kept and whatever the client sent is discarded.
        if (originalAccountingTransaction == null) {
            incomingAccountingTransaction.setDateSecondary(incomingAccountingTransaction.getCreatedInfo().getDate());
        } else {
            incomingAccountingTransaction.setDateSecondary(originalAccountingTransaction.getDateSecondary());
        }
    }

    @Override
    public String getChangeId() {
        return "AccountingTransactionPropsCompatibilityProcessor";
    }

}
