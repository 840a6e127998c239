/*
 * Rewrites the paymentType property of ScheduledPaymentRequest and ScheduledPayment replicas
 * between two names for the outgoing payment type. upgrade writes SCHEDULED_OUTGOING_PAYMENT, and
 * downgrade writes SCHEDULED_OUTCOME_PAYMENT. The same two classes are listed for both directions.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ScheduledPaymentDocumentAdapter implements ModelChangeAdapter{
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // A new mutable set is built on every call.
        return Sets.newHashSet("ScheduledPaymentRequest", "ScheduledPayment");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("ScheduledPaymentRequest", "ScheduledPayment");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // платежи переводим в исходящие
        entity.tryCreateProperty("paymentType")
                .setStringValue("SCHEDULED_OUTGOING_PAYMENT");
        // The old value is never read and true is always returned, so every replica of these
        // classes counts as changed.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // исходящие платежи в прежнем формате типа
        entity.tryCreateProperty("paymentType")
                .setStringValue("SCHEDULED_OUTCOME_PAYMENT");
        // As in upgrade, any existing type is replaced, and the result is always true.
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ScheduledPaymentDocumentAdapter";
    }
}
