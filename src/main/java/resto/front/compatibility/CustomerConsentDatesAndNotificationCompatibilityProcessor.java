/*
 * Reconciles customer consent dates and notification flags as customers replicate across a chain.
 * On import, the stored customer is read by id and merged into the incoming one. On export, only
 * the promotional flag is rewritten. Any other context leaves the customer as is. Preloading is
 * requested, and every customer replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * При импорте нового клиента ReceivesOrderStatusNotifications и ReceivesLoyaltySystemNotifications
 * устанавливаются по ReceivesPromotionalNotifications. Для уже существующего клиента сохраняются даты согласия
 * и обработки, а флаги уведомлений либо выравниваются по ReceivesPromotionalNotifications (если у сохранённого
 * клиента они все одинаковы), либо берутся из сохранённого клиента.
 * При экспорте ReceivesPromotionalNotifications устанавливается по ReceivesAnyNotifications.
 */
public class CustomerConsentDatesAndNotificationCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerConsentDatesAndNotificationCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incoming, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // A null result means the customer is new on this side.
            final Customer existing = em.get(Customer.class, incoming.getId());
            if (existing == null) {
                // Boolean.FALSE.equals treats a missing promotional flag as true: both null and
                // TRUE give true, and only FALSE gives false.
                boolean value = !Boolean.FALSE.equals(incoming.isReceivesPromotionalNotifications());
                incoming.setReceivesOrderStatusNotifications(value);
                incoming.setReceivesLoyaltySystemNotifications(value);
            } else {
                // Consent and processing dates always come from the stored customer, so any dates
                // carried by the incoming copy are overwritten.
                incoming.setConsentDateFrom(DateUtils.copyDate(existing.getConsentDateFrom()));
                incoming.setConsentDateTo(DateUtils.copyDate(existing.getConsentDateTo()));
                incoming.setProcessingDateFrom(DateUtils.copyDate(existing.getProcessingDateFrom()));
                incoming.setProcessingDateTo(DateUtils.copyDate(existing.getProcessingDateTo()));

                // Example: stored flags all true and incoming promotional false make all three
                // flags false.
                if (existing.isReceivesNotificationsAllSame()) {
                    boolean value = incoming.isReceivesPromotionalNotifications();
                    incoming.setReceivesOrderStatusNotifications(value);
                    incoming.setReceivesLoyaltySystemNotifications(value);
                } else {
                    // When the stored flags differ, all three revert to stored values, promotional
                    // included, so incoming flags are ignored entirely.
                    incoming.setReceivesOrderStatusNotifications(existing.isReceivesOrderStatusNotifications());
                    incoming.setReceivesLoyaltySystemNotifications(existing.isReceivesLoyaltySystemNotifications());
                    incoming.setReceivesPromotionalNotifications(existing.isReceivesPromotionalNotifications());
                }
            }
        } else if (isExportingOnChain(replicationContext)) {
            // Only the promotional flag is rewritten on export; order-status and loyalty flags go
            // out unchanged.
            incoming.setReceivesPromotionalNotifications(incoming.isReceivesAnyNotifications());
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerConsentDatesAndNotificationCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }
}
