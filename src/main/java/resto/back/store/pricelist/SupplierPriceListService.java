/*
 * Exposes supplier price list operations as a remote service: saving a batch of lists, deleting
 * one list, listing every list of a supplier, and finding the list in effect at a date for several
 * suppliers. Each operation fetches SupplierPriceListTable from RestoServiceLocator on every call
 * and hands the work to it, first resolving supplier ids to User entities through
 * EntityManager.getStrict.
 */
package resto.back.store.pricelist;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.rpc.RemoteService;

@RemoteService(name = "supplierPriceLists")
public class SupplierPriceListService {

    @Op
    public static PriceListSaveResult updatePriceLists(@Arg("priceLists") Collection<SupplierPriceList> priceLists,
                                                       @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
                                                       @Arg("saveWithErrors") boolean saveWithErrors) {
        // Saving is done entirely by IncomingPriceListServiceHelper against this table; both flags
        // are passed through unchanged.
        return IncomingPriceListServiceHelper.updatePriceLists(RestoServiceLocator.get(SupplierPriceListTable.class), priceLists, deleteItemWithSameDate, saveWithErrors);
    }

    @Op
    public static void deletePriceList(@Arg("priceListId") Guid priceListId) {
        final SupplierPriceListTable table = RestoServiceLocator.get(SupplierPriceListTable.class);
        table.deleteItem(priceListId, false);
    }

    @Op
    public static Collection<SupplierPriceList> getSupplierPriceLists(@Arg("supplierId") Guid supplierId) {
        final User supplier = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, supplierId);
        final SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        return priceListTable.getAll(supplier);
    }

    @Nullable
    private static SupplierPriceList getBySuppliersAndDate(Guid supplierId, Date date, SupplierPriceListTable priceListTable) {
        User supplier = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, supplierId);
        return priceListTable.getByDate(supplier, date);
    }

    @Op
    @NotNull
    public static Collection<SupplierPriceList> getBySuppliersAndDate(@Arg("supplierIds") Collection<Guid> supplierIds,
                                                                      @Arg("date") Date date) {
        // Results go into an unordered set, so the output keeps no link to the order of the input
        // ids.
        Collection<SupplierPriceList> priceLists = new HashSet<>();
        // The table is fetched once and reused for every supplier in the loop.
        SupplierPriceListTable table = RestoServiceLocator.get(SupplierPriceListTable.class);
        for (Guid supplierId : supplierIds) {
            // addIgnoreNull drops suppliers with no list at the date, so the result may be smaller
            // than the input and is empty for an empty id collection.
            CollectionUtils.addIgnoreNull(priceLists, getBySuppliersAndDate(supplierId, date, table));
        }
        return priceLists;
    }
}
