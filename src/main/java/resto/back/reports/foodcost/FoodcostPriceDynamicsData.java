/*
 * Pairs a list of per-product FoodcostPriceDynamicsRecord rows with a collection of
 * FoodcostMinPriceInfo price observations, holding both as given.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class FoodcostPriceDynamicsData {

    @NotNull
    private final List<FoodcostPriceDynamicsRecord> records;

    @NotNull
    private final Collection<FoodcostMinPriceInfo> minPrices;

    @ConstructorWithoutArgs
    protected FoodcostPriceDynamicsData() {
        records = null;
        minPrices = null;
    }

    /**
     * Stores both references as passed, so later changes the caller makes to them show through the
     * getters.
     */
    public FoodcostPriceDynamicsData(@NotNull List<FoodcostPriceDynamicsRecord> records,
                                     @NotNull Collection<FoodcostMinPriceInfo> minPrices) {
        this.minPrices = minPrices;
        this.records = records;
    }

    @NotNull
    public List<FoodcostPriceDynamicsRecord> getRecords() {
        return records;
    }

    @NotNull
    public Collection<FoodcostMinPriceInfo> getMinPrices() {
        return minPrices;
    }
}
