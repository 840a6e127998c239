/*
 * Front document processing as the front data import runs it: a front terminal posts its data to the
 * REST API v3 (FrontUpdateService.importFrontDataV3, signed as a front client by a registered terminal), a new
 * write-off document made on the front goes through its DocumentProcessor and is stored processed, and
 * the import's result is recorded in the terminal's live exchange state (TerminalStateManager).
 */
package resto.front.processing;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.api.FrontTerminal;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Registers a front terminal and finds the Terminal entity the server keeps for it. It then builds
 * a new write-off document locally and posts it by value in the import body. Afterwards the stored
 * document is read by id and the terminal's exchange state is inspected. This ties the document's
 * status and the import's outcome to the same request.
 */
class FrontDocumentProcessingTest {

    @Test
    void importsFrontDocumentAsProcessed() {
        final ServerFixture fixture = server();
        final FrontTerminal front = FrontTerminal.register(fixture);
        // Signing adds the terminal id as a header, so it is read off a signed throwaway request.
        // That id is the launcher id the server uses to look the terminal up.
        final String terminalId = front.sign(HttpRequest.newBuilder(fixture.uri("/"))).build().headers()
                .firstValue(RPCHeaders.TERMINAL_ID.getName()).orElseThrow();
        // The terminal must already exist after registration, before any import.
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable(terminalId));
        assertNotNull(terminal);

        // Any non-deleted store will do. get(0) fails if the database has none.
        final Store store = read(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class).get(0));
        // nanoTime modulo 100000000 gives at most eight digits, making a clash with earlier
        // document numbers unlikely. The document is built inside a read transaction because it
        // reads the cafe's chart of accounts.
        final WriteoffDocument document = read(() -> new WriteoffDocument("F-" + System.nanoTime() % 100000000,
                new Date(), store, CafeSetup.getCafe().getChartOfAccounts().getOtherExpense()));
        // The document starts as NEW, so a PROCESSED status later can only come from the import.
        assertEquals(DocumentStatus.NEW, document.getStatus());
        // The document is serialized by value as the single entity of the update.
        final String item = arg("i", new TypeToken<ByValue<CachedEntity>>() {}.getType(), ByValue.wrap(document));

        final HttpResponse<String> response = fixture.send(front.sign(
                HttpRequest.newBuilder(fixture.uri("/api/v3/FrontUpdateService.importFrontDataV3")))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<args><update><entities>" + item + "</entities></update></args>",
                        StandardCharsets.UTF_8)).build());
        // If the import is rejected, the body carries the server's error text.
        assertEquals(200, response.statusCode(), response.body());
        final AbstractDocument<?> stored = read(() -> RestoServiceLocator.get(EntityManager.class).get(WriteoffDocument.class, document.getId()));
        assertNotNull(stored);
        assertEquals(DocumentStatus.PROCESSED, stored.getStatus());

        // The live copy reflects the import just made: a success date should be set and no error
        // message recorded.
        final TerminalExchangeState state = RestoServiceLocator.get(TerminalStateManager.class).getTerminalExchangeStateLiveCopy(terminal);
        assertNotNull(state.getQueueImportSuccessDate());
        assertNull(state.getQueueImportErrorMessage());
    }
}
