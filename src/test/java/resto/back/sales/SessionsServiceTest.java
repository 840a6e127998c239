/*
 * The "sessions" RPC service: a closed cash session (its close event saved as the front saves it) can be
 * accepted and is listed by its operational day, an open one cannot and keeps the day open; the closed-session
 * document is made, saved with processing (accepting the session) and without (undoing it), and a second
 * document of the same session is refused.
 */
package resto.back.sales;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSessionInfo;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionsServiceTest {

    private static final long HOUR = 3_600_000L;

    @Test
    void acceptsClosedSessionsOnly() {
        BackRpc.fixture();
        final long now = System.currentTimeMillis();
        final CloseSessionEvent closed = saveEvent(new Date(now - 2 * HOUR), new Date(now - HOUR));
        final CloseSessionEvent open = saveEvent(new Date(now - HOUR), null);
        // the client that saved them passes its revision, and the call waits for their flush
        BackRpc.awaitFlush();

        assertTrue((Boolean) BackRpc.call(SessionsService.class, "isClosedEvent", closed.getSessionId()));
        assertTrue((Boolean) BackRpc.call(SessionsService.class, "canAcceptSession", closed.getSessionId()));
        assertFalse((Boolean) BackRpc.call(SessionsService.class, "isClosedEvent", open.getSessionId()));
        assertFalse((Boolean) BackRpc.call(SessionsService.class, "canAcceptSession", open.getSessionId()));
        assertTrue((Boolean) BackRpc.call(SessionsService.class, "isSessionOpen", new Date(now)));

        // the closed session opened two hours ago, so its oper day is yesterday in the first hours of a day
        final List<CafeSessionInfo> sessions = BackRpc.call(SessionsService.class, "getSessionsByOperDay",
                LocalDate.now().minusDays(1), LocalDate.now());
        assertTrue(sessions.stream().anyMatch(info -> info.getSessionId().equals(closed.getSessionId())), sessions.toString());
        final Collection<ClosedSessionTransactionInfo> transactions = BackRpc.call(SessionsService.class,
                "getSessionTransactions", closed.getSessionId());
        assertTrue(transactions.isEmpty());
    }

    @Test
    void savesOneClosedSessionDocumentPerSession() {
        BackRpc.fixture();
        final long now = System.currentTimeMillis();
        final CloseSessionEvent closed = saveEvent(new Date(now - 2 * HOUR), new Date(now - HOUR));

        final ClosedSessionDocument made = BackRpc.call(SessionsService.class, "getClosedSessionDocument",
                closed.getSession());
        assertEquals(CafeSetup.getCafe().getAccounts().getOtherExpense(), made.getAccountShortage());
        assertEquals(CafeSetup.getCafe().getAccounts().getOtherIncome(), made.getAccountSurplus());
        assertEquals(ClosedSessionStatus.ACCEPTED, BackRpc.call(SessionsService.class, "saveClosedSessionDocument",
                made, true));
        assertEquals(ClosedSessionStatus.UNACCEPTED, BackRpc.call(SessionsService.class, "saveClosedSessionDocument",
                made, false));
        final ClosedSessionDocument saved = BackRpc.call(SessionsService.class, "getClosedSessionDocument",
                closed.getSession());
        assertEquals(made.getId(), saved.getId());

        final ClosedSessionDocument second = new ClosedSessionDocument(closed.getSession(),
                made.getAccountShortage(), null, made.getAccountSurplus(), null, null);
        assertThrows(DisplayableException.class,
                () -> BackRpc.call(SessionsService.class, "saveClosedSessionDocument", second, false));
    }

    /**
     * A close event of a new session as the front sends it: opened, and closed when closeDate is given.
     */
    private static CloseSessionEvent saveEvent(Date openDate, Date closeDate) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.callTransacted(() -> {
            final CloseSessionEvent event = new CloseSessionEvent(openDate, null, null,
                    new CafeSessionProperties(null, Guid.next(), (int) (System.nanoTime() % 100_000)));
            event.setOpenDate(openDate);
            event.setCloseDate(closeDate);
            event.save();
            return event;
        });
    }
}
