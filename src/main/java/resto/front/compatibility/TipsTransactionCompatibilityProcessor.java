/*
 * On import from chain, reverses tip transactions whose source account is the cafe's
 * revenue-incoming account. The former destination becomes the source and revenue-incoming becomes
 * the destination. The destination counteragent moves to the source side, and the destination
 * counteragent is cleared. Other transactions and other contexts are left alone, and every
 * transaction replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class TipsTransactionCompatibilityProcessor extends AbstractDataProcessor<OrderPaymentTransaction> {

    protected TipsTransactionCompatibilityProcessor() {
        super(OrderPaymentTransaction.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OrderPaymentTransaction tip, ReplicationContext ctx) {
        if(isImportingOnChain(ctx)) {
            if(tip.getType() == TransactionType.TIPS) {
                Account revenueIncoming = CafeSetup.getCafe().getAccounts().getRevenueIncoming();
                // Accounts are compared by id, so another instance with the same id still matches.
                if(tip.getAccountFrom().getId().equals(revenueIncoming.getId())) {
                    // Order matters: accountTo and counteragentTo are read before the next lines
                    // overwrite them with revenueIncoming and null.
                    tip.setAccountFrom(tip.getAccountTo());
                    tip.setAccountTo(revenueIncoming);
                    tip.setCounteragentFrom(tip.getCounteragentTo());
                    tip.setCounteragentTo(null);
                    tip.setChangeLastModifyNode(false);
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "TipsTransactionCompatibilityProcessor";
    }


}
