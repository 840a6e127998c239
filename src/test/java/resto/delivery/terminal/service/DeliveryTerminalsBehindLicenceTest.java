/*
 * Delivery terminals from just behind the module checks (the server has no licence): the work that
 * DeliveryTerminalService (behind its CALL_CENTER or DELIVERY check) and the delivery plugin's registration and
 * exchange in DeliveryOrdersFrontService (behind the same check) hand to methods of their own, called as they
 * call them: DeliveryTerminalDao stores the terminal (registered, changed by the client's copy, deleted), finds
 * it by its front terminal, lists the active ones the single-terminal rule counts, and keeps the exchange state
 * the plugin's exchange reads and lists from a revision; TimeZoneUtils checks the time zone the plugin reports.
 * The terminals are read back through the unlicensed RPC operation deliveryTerminal.getAllDeliveryTerminals.
 */
package resto.delivery.terminal.service;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.delivery.terminal.DeliveryTerminalTimeZoneCheckInfo;
import resto.delivery.terminal.DeliveryTerminalTimeZoneInfo;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.devices.Terminal;
import resto.loadTest.DeliveryTestUtil;
import resto.replication.ServerInstance;
import resto.utils.timezone.TimeZoneUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;

class DeliveryTerminalsBehindLicenceTest {

    private static DeliveryTerminalDao dao() {
        return RestoServiceLocator.get(DeliveryTerminalDao.class);
    }

    /** The terminal as the unlicensed getAllDeliveryTerminals hands it to the client. */
    private static DeliveryTerminal listed(Guid id) {
        final Collection<DeliveryTerminal> all = call(new TypeToken<Collection<DeliveryTerminal>>() {}.getType(),
                "deliveryTerminal", "getAllDeliveryTerminals", "<revision>0</revision>");
        return all.stream().filter(terminal -> terminal.getId().equals(id)).findFirst().orElseThrow();
    }

    private static Set<Guid> activeIds() {
        return readDb(() -> dao().getActiveDeliveryTerminals().stream().map(Entity::getId).collect(Collectors.toSet()));
    }

    /** A delivery terminal of the front terminal, stored as registerDeliveryTerminalWithTimeZoneCheck stores a new one. */
    private static DeliveryTerminal store(Terminal front, boolean registered) {
        final Guid department = read(() -> ServerInstance.getCurrent().getRmsDepartment().getId());
        return HibernateSession.execAndUpdateRevision(() -> {
            final DeliveryTerminal terminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(front, department,
                    registered, false, "Delivery " + UUID.randomUUID(), "", null, "1.0", null, null);
            dao().saveOrUpdate(terminal);
            return terminal;
        });
    }

    private static void change(Guid id, java.util.function.Consumer<DeliveryTerminal> change) {
        HibernateSession.execAndUpdateRevision(() -> {
            final DeliveryTerminal terminal = dao().getDeliveryTerminalById(id);
            change.accept(terminal);
            dao().saveOrUpdate(terminal);
        });
    }

    @Test
    void terminalIsRegisteredFoundChangedAndDeleted() {
        server();
        final Terminal front = DeliveryTestUtil.createTerminal(RestoServiceLocator.get(EntityManager.class));
        // registerDeliveryTerminalWithTimeZoneCheck: the calling front terminal has none yet, so a new one is stored unregistered
        assertNull(readDb(() -> dao().getUnique(DeliveryTerminal.TERMINAL.isEqualTo(front))));
        final DeliveryTerminal stored = store(front, false);
        // allowExchange: found by the front terminal, it may not exchange before it is registered
        assertFalse(readDb(() -> dao().tryGetByTerminal(front)).allowExchange());
        assertFalse(activeIds().contains(stored.getId()));

        // setDeliveryTerminalRegistered: now one of the active terminals the single-terminal rule counts
        change(stored.getId(), terminal -> terminal.setRegistered(true));
        assertTrue(activeIds().contains(stored.getId()));
        final Guid department = stored.getDepartmentEntityId();
        assertTrue(readDb(() -> dao().getActiveDeliveryTerminals(department)).stream().anyMatch(t -> t.getId().equals(stored.getId())));
        assertTrue(readDb(() -> dao().tryGetByTerminal(front)).allowExchange());

        // saveDeliveryTerminal: the client's copy is merged
        final DeliveryTerminal copy = readDb(() -> dao().getDeliveryTerminalById(stored.getId()));
        copy.setCustomName("Kitchen door");
        HibernateSession.execAndUpdateRevision(() -> dao().merge(copy));
        assertEquals("Kitchen door", listed(stored.getId()).getCustomName());

        // setDeliveryTerminalDeleted: deleted and unregistered, it leaves the active ones
        change(stored.getId(), terminal -> {
            terminal.setDeleted(true);
            terminal.setRegistered(false);
        });
        assertTrue(listed(stored.getId()).isDeleted());
        assertFalse(activeIds().contains(stored.getId()));
    }

    @Test
    void exchangeStateIsKeptPerTerminalAndListedFromItsRevision() {
        server();
        final DeliveryTerminal terminal = store(DeliveryTestUtil.createTerminal(RestoServiceLocator.get(EntityManager.class)), true);
        // the last step of the plugin's exchange (loadDeliveryOrders) stores the revision the plugin knows
        HibernateSession.execAndUpdateRevision(() -> {
            final DeliveryTerminalExchangeState state = new DeliveryTerminalExchangeState(dao().getDeliveryTerminalById(terminal.getId()));
            state.setKnownRevision(57);
            state.setLastExchangeDate(new Date());
            dao().saveDeliveryTerminalExchangeState(state);
        });
        // the next exchange reads it to decide on the emergency cancel
        final DeliveryTerminalExchangeState stored = readDb(() -> dao().getDeliveryTerminalExchangeState(terminal));
        assertEquals(57, stored.getKnownRevision());
        // getDeliveryTerminalExchangeStates hands on the states changed after the caller's revision
        assertTrue(readDb(() -> dao().getDeliveryTerminalExchangeStates(stored.getRevision() - 1)).stream()
                .anyMatch(state -> state.getId().equals(stored.getId())));
        assertTrue(readDb(() -> dao().getDeliveryTerminalExchangeStates(stored.getRevision())).stream()
                .noneMatch(state -> state.getId().equals(stored.getId())));
    }

    @Test
    void registrationChecksTheTimeZoneThePluginReports() {
        server();
        final DeliveryTerminal terminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(
                DeliveryTestUtil.createTerminal(RestoServiceLocator.get(EntityManager.class)), Guid.next(), true, false,
                "Delivery", "", null, "1.0", null, null);
        assertNull(TimeZoneUtils.checkDeliveryTerminalTimeZoneMatchesJava(terminal), "no time zone reported, nothing to check");
        // 2021-01-15 12:00 and 2021-07-15 12:00 UTC are 15:00 in Moscow
        terminal.setTimeZoneInfo(new DeliveryTerminalTimeZoneInfo("Europe/Moscow", "Russian Standard Time",
                new DeliveryTerminalTimeZoneCheckInfo(1_610_712_000L, "2021-01-15T15:00:00"),
                new DeliveryTerminalTimeZoneCheckInfo(1_626_350_400L, "2021-07-15T15:00:00")));
        assertNull(TimeZoneUtils.checkDeliveryTerminalTimeZoneMatchesJava(terminal), "the server's rules give the plugin's local times");
        terminal.setTimeZoneInfo(new DeliveryTerminalTimeZoneInfo("Europe/Moscow", "Russian Standard Time",
                new DeliveryTerminalTimeZoneCheckInfo(1_610_712_000L, "2021-01-15T15:00:00"),
                new DeliveryTerminalTimeZoneCheckInfo(1_626_350_400L, "2021-07-15T16:00:00")));
        assertNotNull(TimeZoneUtils.checkDeliveryTerminalTimeZoneMatchesJava(terminal), "a summer time the server does not know");
    }
}
