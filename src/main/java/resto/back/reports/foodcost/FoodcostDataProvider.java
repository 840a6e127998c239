/*
 * Source of the raw data of the food-cost analysis: ingredient and dish write-off records of a
 * period from the chosen documents, and the sold items of given sessions.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSize;
import resto.db.Guid;

public interface FoodcostDataProvider {

    /**
     * Fills the ingredient and dish records of the period's write-offs, and the sizes of the dishes
     * by record id.
     */
    void getTransactionRecords(@NotNull Date dateFrom, @NotNull Date dateTo,
                               @NotNull List<FoodcostIngredientTransactionRecord> ingredientRecords,
                               @NotNull List<FoodcostDishTransactionRecord> dishRecords,
                               @NotNull Map<Guid, ProductSize> dishSizes,
                               @NotNull Collection<FoodcostTransactionSource> sources);

    @NotNull
    List<FoodcostIseRecord> getIseRecords(@NotNull Set<Guid> sessions);
}
