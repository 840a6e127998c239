/*
 * Supplier price lists: a list saved through supplierPriceLists is found by its supplier and by the
 * supplier and a date inside it, and no longer once deleted.
 */
package resto.back.store.pricelist;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.db.Guid;
import resto.front.User;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.fresh;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newSupplier;
import static resto.back.store.StoreRpc.op;

/**
 * Public so other tests can reuse saveList to give a supplier a valid price list.
 */
public class SupplierPriceListServiceTest {

    /** A price list of the supplier from yesterday for ten days: the product at the price, 10 % deviation. */
    public static SupplierPriceList saveList(User supplier, Product product, String price) {
        // The list runs from yesterday to ten days ahead, so now lies inside it and five days ago
        // lies before its start.
        final SupplierPriceList list = new SupplierPriceList(supplier, daysAgo(1), daysAgo(-10));
        // The fourth argument is the cost price, read back later through getCostPrice; the last
        // one is the 10 % deviation.
        list.setItems(List.of(new SupplierPriceListItem(product, product, Guid.EMPTY, dec(price), dec("10"))));
        final PriceListSaveResult result = op(SupplierPriceListService.class, "updatePriceLists",
                "priceLists", fresh(List.of(list)), "deleteWithSameDate", true, "saveWithErrors", false);
        // Any message at all, warning or error, fails the helper, so callers get back a list saved
        // without complaint.
        assertTrue(result.getMessages().isEmpty(), result.getMessages().toString());
        return list;
    }

    @Test
    void savesFindsAndDeletesPriceList() {
        final User supplier = newSupplier();
        final Product product = newGoods("priced-goods");
        final SupplierPriceList list = saveList(supplier, product, "12");

        final Collection<SupplierPriceList> lists = op(SupplierPriceListService.class, "getSupplierPriceLists",
                "supplierId", supplier.getId());
        // The supplier is new, so the list just saved must be the only one.
        assertEquals(1, lists.size(), lists.toString());
        final SupplierPriceList found = lists.iterator().next();
        // Ids are compared because the service returns its own instance of the list.
        assertEquals(list.getId(), found.getId());
        assertEquals(0, dec("12").compareTo(found.getItems().iterator().next().getCostPrice()));

        final Collection<SupplierPriceList> byDate = op(SupplierPriceListService.class, "getBySuppliersAndDate",
                "supplierIds", List.of(supplier.getId()), "date", new Date());
        assertEquals(1, byDate.size());
        // Five days ago falls before yesterday's start, so no list is valid on that date.
        assertTrue(((Collection<?>) op(SupplierPriceListService.class, "getBySuppliersAndDate",
                "supplierIds", List.of(supplier.getId()), "date", daysAgo(5))).isEmpty());

        op(SupplierPriceListService.class, "deletePriceList", "priceListId", list.getId());
        // After deletion the supplier is left with no lists at all.
        assertTrue(((Collection<?>) op(SupplierPriceListService.class, "getSupplierPriceLists",
                "supplierId", supplier.getId())).isEmpty());
    }

    @Test
    void reportsEveryUnknownContainer() {
        final Product first = newGoods("priced-first");
        final Product second = newGoods("priced-second");
        final User supplier = newSupplier();
        // Two random container ids, neither of them known to the server, one for each item.
        final Guid firstContainer = Guid.next();
        final Guid secondContainer = Guid.next();
        final SupplierPriceList list = new SupplierPriceList(supplier, daysAgo(1), daysAgo(-10));
        list.setItems(List.of(new SupplierPriceListItem(first, first, firstContainer, dec("12"), dec("10")),
                new SupplierPriceListItem(second, second, secondContainer, dec("14"), dec("10"))));
        // callOp returns the ServiceResult instead of failing the test, so the failed save and its
        // error text can be checked.
        final ServiceResult result = callOp(SupplierPriceListService.class, "updatePriceLists",
                "priceLists", fresh(List.of(list)), "deleteWithSameDate", true, "saveWithErrors", false);

        assertFalse(result.isSuccess());
        // Both ids must appear in the error text, showing that every unknown container is
        // reported, not just the first one met.
        assertTrue(result.getErrorString().contains(firstContainer.toString()), result.getErrorString());
        assertTrue(result.getErrorString().contains(secondContainer.toString()), result.getErrorString());
    }
}
