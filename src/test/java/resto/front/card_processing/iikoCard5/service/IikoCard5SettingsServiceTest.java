/*
 * RPC service "iikoCard5Settings": the loyalty-card service settings of a payment type are saved; new
 * settings for a payment type that already has some update those instead of adding a second set. A changed
 * cash receipt account of such a payment type reaches the database.
 */
package resto.front.card_processing.iikoCard5.service;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.accounting.Account;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.card_processing.iikoCard5.IikoCard5Settings;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentMethod;
import resto.front.payment.PaymentSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

/**
 * Builds a fresh payment type for each test, then checks the settings service and the stored row
 * of that type.
 */
class IikoCard5SettingsServiceTest {

    /**
     * Generic type under which settings are passed as a ByValue-wrapped RPC argument.
     */
    private static final java.lang.reflect.Type BY_VALUE = new TypeToken<ByValue<IikoCard5Settings>>() {}.getType();

    /**
     * Reads all non-deleted settings and keeps those whose related type equals the given one;
     * since each test makes its own payment type, only that test's settings remain.
     */
    private static List<IikoCard5Settings> settingsOf(ExternalApiPaymentType type) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(IikoCard5Settings.class).stream()
                .filter(s -> s.getRelatedType().equals(type)).collect(Collectors.toList()));
    }

    /**
     * Starts the server and, inside one write, creates a payment system and a card-group payment
     * type on it, using the cafe's non-cash account and the first non-deleted payment method;
     * get(0) throws if there is none.
     */
    private static ExternalApiPaymentType newPaymentType() {
        server();
        return write(() -> {
            final PaymentSystem system = new PaymentSystem(Guid.next(), "System " + UUID.randomUUID(), "Loyalty", true);
            system.save();
            final ExternalApiPaymentType paymentType = new ExternalApiPaymentType(Guid.next(), "Card " + UUID.randomUUID(),
                    system, PaymentGroup.CARD, CafeSetup.getCafe().getChartOfAccounts().getNonCash(),
                    RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentMethod.class).get(0));
            return paymentType;
        });
    }

    @Test
    void savesChangedCashReceiptAccount() {
        final ExternalApiPaymentType type = newPaymentType();
        // awaitFlush is called after creating the type and again after changing it, so the SQL
        // count below only runs after both.
        BackRpc.awaitFlush();
        final Account account = write(() -> {
            type.setCashReceiptAccount(CafeSetup.getCafe().getChartOfAccounts().getCashInTheWay());
            return type.getCashReceiptAccount();
        });
        BackRpc.awaitFlush();
        // Counts entity rows with the payment type's id whose xml holds the new account id inside
        // cashReceiptAccount; exactly one means the change is stored. The Guid goes through its
        // string form to become a UUID query parameter.
        assertEquals(1L, BackRpc.rows("select count(*) from entity where id = ? and xml like ?",
                UUID.fromString(type.getId().toString()), "%<cashReceiptAccount>" + account.getId() + "<%").get(0)[0]);
    }

    @Test
    void keepsOneSettingsPerPaymentType() {
        final ExternalApiPaymentType type = newPaymentType();
        final IikoCard5Settings first = new IikoCard5Settings(Guid.next(), "http://127.0.0.1:1/first", type, type);
        call("iikoCard5Settings", "updateOrCreateIikoCard5Settings", arg("iikoCard5Settings", BY_VALUE, ByValue.wrap(first)));
        // After the first call the payment type has exactly this one settings record.
        assertEquals(List.of(first.getId()), settingsOf(type).stream().map(IikoCard5Settings::getId).collect(Collectors.toList()));

        final IikoCard5Settings second = new IikoCard5Settings(Guid.next(), "http://127.0.0.1:1/second", type, type);
        call("iikoCard5Settings", "updateOrCreateIikoCard5Settings", arg("iikoCard5Settings", BY_VALUE, ByValue.wrap(second)));
        final List<IikoCard5Settings> stored = settingsOf(type);
        assertEquals(1, stored.size());
        // The remaining record keeps the first id but carries the second one's server address, so
        // the second call updated it instead of adding another.
        assertEquals(first.getId(), stored.get(0).getId());
        assertEquals("http://127.0.0.1:1/second", stored.get(0).getMainServerAddress());
    }
}
