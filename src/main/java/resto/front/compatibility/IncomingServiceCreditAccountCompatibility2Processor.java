/*
 * On chain import, moves the revenue credit account of automatic incoming-service documents from
 * the cafe's revenues-without-discounts account to its revenue-incoming account. Both accounts are
 * taken from the cafe chart of accounts. Manual documents, documents with any other account, and
 * exports are left alone, and every document is replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.store.services.IncomingService;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор, преобразующий значение счета кредита автоматических документов при загрузке по цепочке
 */
public class IncomingServiceCreditAccountCompatibility2Processor extends AbstractDataProcessor<IncomingService> {

    protected IncomingServiceCreditAccountCompatibility2Processor() {
        super(IncomingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingService incomingService, ReplicationContext cxt) {
        if (isImportingOnChain(cxt)) {
            // Both accounts are looked up again on every import call, for each entity.
            ChartOfAccounts chartOfAccounts = CafeSetup.getCafe().getChartOfAccounts();
            Account revenuesWithoutDiscountsAccount = chartOfAccounts.getRevenuesWithoutDiscountsAccount();
            Account revenueIncomingAccount = chartOfAccounts.getRevenueIncoming();

            // Because isAutomatic is checked first, the account comparison runs only for automatic
            // documents.
            if (incomingService.isAutomatic() && incomingService.getRevenueCreditAccount().equals(revenuesWithoutDiscountsAccount)) {
                incomingService.setRevenueCreditAccount(revenueIncomingAccount);
            }
        }
        // Every path returns REPLICATE, so this processor never withholds a document.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingServiceCreditAccountProcessor";
    }
}
