/*
 * On chain import, corrects automatic incoming-service documents that have no supplier. Each
 * rounding-down product item with a zero VAT percent whose sum without VAT differs from its sum
 * has its sum without VAT set to its sum after discount. If any item was corrected, the document's
 * change-last-modify-node flag is cleared, and every document is replicated either way.
 */
package resto.front.compatibility;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор, исправляющий сумму без НДС позиций округления в автоматических документах без поставщика
 * при загрузке по цепочке; исправленный документ помечается для отправки обратно
 */
public class IncomingServiceSumWithoutNdsProcessor extends AbstractDataProcessor<IncomingService> {

    protected IncomingServiceSumWithoutNdsProcessor() {
        super(IncomingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncomingService entity, ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            boolean needSendBack = false;

            // Manual documents and documents with a supplier are skipped entirely, so needSendBack
            // stays false and the flag is not touched.
            if (entity.isAutomatic() && entity.getSupplier() == null) {
                for(IncomingServiceItem item : entity.getItems()) {
                    if (item.getProduct().getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())) {
                        // compareTo ignores scale, unlike equals, so 0.00 VAT counts as zero and a
                        // sum of 10.0 against 10.00 is not treated as a difference.
                        if ((item.getNdsPercent().compareTo(BigDecimal.ZERO) == 0) && (item.getSumWithoutNds().compareTo(item.getSum()) != 0)) {
                            item.setSumWithoutNds(item.getSumAfterDiscount());
                            needSendBack = true;
                        }
                    }
                }
            }

            if (needSendBack) {
                // The flag is cleared once after the loop, however many items changed, and only
                // when at least one did.
                entity.setChangeLastModifyNode(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingServiceSumWithoutNdsProcessor";
    }
}
