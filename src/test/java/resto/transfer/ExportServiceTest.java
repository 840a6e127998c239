/*
 * The `export` RPC service: the sales (cash session) export by revision answers a missing start with the
 * current global revision and a start past every session with no sessions and the start revision.
 */
package resto.transfer;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.front.payment.CashPaymentType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ExportServiceTest {

    @Test
    void exportsSessionsByRevision() {
        final Method sessions = op(ExportService.class, "exportSessionsByRevision");
        final SessionsWithRevision current = ConfigRpc.call(sessions, arg(sessions, "revisionFrom", -1),
                arg(sessions, "onlyClosed", true), arg(sessions, "clientInfo", ClientInfo.createCoffeHouseClient()),
                arg(sessions, "lastExportNumber", null));
        assertNull(current.getSessions());
        assertTrue(current.getRevision() > 0);
        final int beyond = current.getRevision() + 1_000_000;
        final SessionsWithRevision none = ConfigRpc.call(sessions, arg(sessions, "revisionFrom", beyond),
                arg(sessions, "onlyClosed", false), arg(sessions, "clientInfo", ClientInfo.createCoffeHouseClient()),
                arg(sessions, "lastExportNumber", null));
        assertNull(none.getSessions());
        assertEquals(beyond, none.getRevision());
    }

    @Test
    void namesRKeeperTableOfPaymentTypeSubclass() {
        assertEquals(MappingConst.R_KEEPER_PAYMENT_TYPE.getName(), MappingConst.getRKeeperTableName(CashPaymentType.class, false));
    }
}
