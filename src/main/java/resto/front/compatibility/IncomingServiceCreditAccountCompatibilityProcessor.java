/*
 * Controls incoming-service documents along the chain using the cafe's suppliers account. On
 * export, only documents whose revenue credit account is that account are replicated. On import, a
 * missing credit account is filled with it. Other replication directions fall back to the base
 * processor's handling.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.services.IncomingService;
import resto.front.CafeSetup;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор, преобразующий значение счета кредита при выгрузке и загрузке по цепочке
 */
public class IncomingServiceCreditAccountCompatibilityProcessor extends AbstractDataProcessor<IncomingService> {

    protected IncomingServiceCreditAccountCompatibilityProcessor() {
        super(IncomingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingService service, ReplicationContext context) {
        // This value is read before the direction check, so it is looked up on every call.
        Account supplierAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
        if (isExportingOnChain(context)) {
            // Any other credit account keeps the document from being exported.
            return service.getRevenueCreditAccount().equals(supplierAccount) ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
        } else
            if (isImportingOnChain(context)) {
                // The nullable getter detects a document that has no credit account yet; a
                // document that already has any account, supplier or not, is kept as it is.
                if (service.getRevenueCreditAccountNullable() == null) {
                    service.setRevenueCreditAccount(CafeSetup.getCafe().getAccounts().getSuppliersAccount());
                }
                return EntityReplicationAction.REPLICATE;
        }

        return  super.processReplicatable(service, context);
    }

    @Override
    public String getChangeId() {
        return "IncomingServiceCreditAccountFilter";
    }
}
