/*
 * The loyalty card RPC service (IikoCardService): object events are stored as user events with their comment,
 * and the settings' applicable payment types are saved.
 */
package resto.back.iikoCard;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.payment.PaymentType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoyaltyCardServiceTest {

    /**
     * The two placeholders are bound in order, event type first and comment second. A row counts
     * per matching event joined to its comment attribute.
     */
    private static final String EVENT_COUNT = "SELECT COUNT(*) FROM UserEvent e JOIN UserEventAttribute a"
            + " ON a.event_id = e.id WHERE e.eventType = ? AND a.name = 'comment' AND a.valueString = ?";

    @Test
    @SuppressWarnings("unchecked")
    void storesEventsAndSettings() throws ReflectiveOperationException {
        BackRpc.fixture();
        // A fresh Guid in the comment makes the counts match only the events fired by this run.
        final String comment = "card " + Guid.next();
        BackRpc.call(IikoCardService.class, "fireIikoCardObjectCreated", comment);
        BackRpc.call(IikoCardService.class, "fireIikoCardObjectModified", comment);
        BackRpc.call(IikoCardService.class, "fireIikoCardObjectDeleted", comment);
        // Each count must be exactly 1, so every fire call stores one event of its own type.
        assertEquals(1, BackRpc.awaitCount(EVENT_COUNT, "cardObjectCreated", comment));
        assertEquals(1, BackRpc.awaitCount(EVENT_COUNT, "cardObjectModified", comment));
        assertEquals(1, BackRpc.awaitCount(EVENT_COUNT, "cardObjectDeleted", comment));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Guid.named gives the fixed id under which the settings are read both before and after
        // the update.
        final Guid settingsId = Guid.named("settings_iikoCardPaymentSystem");
        // The settings are read in a read-only transaction and wrapped in a ByValue for the RPC
        // call.
        final ByValue<IikoCardSettings> settings = em.callTransactedReadonly(
                () -> ByValue.deepCloneAndWrap(em.getStrict(IikoCardSettings.class, settingsId)));
        final PaymentType paymentType = em.callTransactedReadonly(() -> em.getAll(PaymentType.class).iterator().next());
        // The payment type set is reached through the declared field by reflection and changed in
        // place; the unchecked cast is why the method suppresses that warning.
        final Field types = IikoCardSettings.class.getDeclaredField("applicablePaymentTypes");
        types.setAccessible(true);
        ((Set<PaymentType>) types.get(settings.value())).add(paymentType);
        BackRpc.call(IikoCardService.class, "updateIikoCardSettings", settings);
        // The settings are read again by id, so the check sees what the update stored.
        assertTrue(em.callTransactedReadonly(() -> em.getStrict(IikoCardSettings.class, settingsId)
                .getApplicablePaymentTypes().contains(paymentType)));
    }
}
