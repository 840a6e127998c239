/*
 * The delivery stop list ("deliveryStopList" has no remote operation of its own; the delivery clients read
 * it through deliveryOrdersLoading.getAllDeliveryOrdersBrdData by revision): a product saved with a balance
 * for a delivery terminal is sent to the clients, taking it off the list flags the same row as deleted,
 * and saving it again brings that row back with the new balance.
 */
package resto.delivery.stopList.service;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingRequest;
import resto.delivery.services.data.DeliveryOrdersBrdDataLoadingResponse;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.devices.Terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

class DeliveryStopListServiceTest {

    @Test
    void stopListReachesDeliveryClients() {
        server();
        call("licensing", "getLicensingState");
        // The front terminal found by the local launcher address; the delivery terminal made below
        // belongs to it.
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable("127.0.0.1"));
        // Takes whichever department the entity manager lists first; with no department at all,
        // next() throws NoSuchElementException and the test stops here.
        final Guid departmentId = read(() -> RestoServiceLocator.get(EntityManager.class).getAll(Department.class)
                .iterator().next().getId());
        // Only built in memory here; it is stored by the writing call further down, before any
        // stop-list row refers to it.
        final DeliveryTerminal deliveryTerminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(terminal,
                departmentId, true, false, "Stop list terminal", "Stop list terminal", null, "1.0", null, null);
        final Guid productId = StoreRpc.newGoods("stop-list").getId();
        // Pushes the pending entity writes to the database, so the product made just above can be
        // read back on the next line.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        final Product product = read(() -> RestoServiceLocator.get(EntityManager.class).getStrict(Product.class, productId));
        inWritingCall(() -> RestoServiceLocator.get(DeliveryTerminalDao.class).saveOrUpdate(deliveryTerminal));
        // Five units are put on the list; each save runs in its own writing call so the row gets a
        // new revision that the loading call can pick up.
        inWritingCall(() -> DeliveryStopListService.saveStopListItem(deliveryTerminal, product, new BigDecimal("5")));
        final DeliveryStopListItem saved = loaded(product);
        // compareTo, not equals: BigDecimal.equals also compares scale, so 5 and 5.00 would count
        // as different.
        assertEquals(0, new BigDecimal("5").compareTo(saved.getBalance()));
        assertFalse(saved.isDeleted());

        inWritingCall(() -> DeliveryStopListService.setStopListItemsDeleted(deliveryTerminal, Set.of(product)));
        final DeliveryStopListItem removed = loaded(product);
        // The same id shows that the deletion flags the existing row instead of removing it or
        // adding another.
        assertEquals(saved.getId(), removed.getId());
        assertTrue(removed.isDeleted());

        inWritingCall(() -> DeliveryStopListService.saveStopListItem(deliveryTerminal, product, new BigDecimal("3")));
        final DeliveryStopListItem again = loaded(product);
        // Saving after the deletion reuses that row: same id, flag cleared, balance now 3.
        assertEquals(saved.getId(), again.getId());
        assertFalse(again.isDeleted());
        assertEquals(0, new BigDecimal("3").compareTo(again.getBalance()));
    }

    /** Runs the work in a database transaction that gives the saved rows a new revision, as the writing calls do. */
    private static void inWritingCall(Runnable work) {
        HibernateSession.execAndUpdateRevision(() -> {
            work.run();
            // execAndUpdateRevision takes a callback with a result, so the Runnable is wrapped and
            // null handed back.
            return null;
        });
    }

    private static DeliveryStopListItem loaded(Product product) {
        // Revision 0 asks for the rows changed after revision 0, so the product's row comes back
        // whether it is deleted or not, which the deleted check relies on.
        final DeliveryOrdersBrdDataLoadingRequest request =
                withField(new DeliveryOrdersBrdDataLoadingRequest(), "deliveryStopListItemsRevision", 0);
        final DeliveryOrdersBrdDataLoadingResponse response = call(DeliveryOrdersBrdDataLoadingResponse.class,
                "deliveryOrdersLoading", "getAllDeliveryOrdersBrdData",
                arg("request", DeliveryOrdersBrdDataLoadingRequest.class, request));
        // Exactly one row per product is expected: reduce only calls its function on a second
        // match, which then fails, and an empty stream fails in orElseThrow.
        return response.getDeliveryStopListItems().stream()
                .filter(item -> item.getProduct().getId().equals(product.getId()))
                .reduce((a, b) -> { throw new AssertionError("two stop list rows for " + product); })
                .orElseThrow(() -> new AssertionError("no stop list row for " + product));
    }
}
