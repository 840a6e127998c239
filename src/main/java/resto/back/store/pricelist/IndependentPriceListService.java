/*
 * Operations on price lists that are independent of suppliers: saving a batch of lists into
 * IndependentPriceListTable, the same way the supplier price lists are saved.
 */
package resto.back.store.pricelist;

import java.util.Collection;

import resto.core.RestoServiceLocator;

public class IndependentPriceListService {

    private IndependentPriceListService() {
    }

    public static PriceListSaveResult updatePriceLists(Collection<IndependentPriceList> priceLists,
                                                       boolean deleteItemWithSameDate,
                                                       boolean saveWithErrors) {
        return IncomingPriceListServiceHelper.updatePriceLists(RestoServiceLocator.get(IndependentPriceListTable.class),
                priceLists, deleteItemWithSameDate, saveWithErrors);
    }
}
