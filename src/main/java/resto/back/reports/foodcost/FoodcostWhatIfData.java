/*
 * Bundles two lists, one of FoodcostWhatIfRecord and one of FoodcostWhatIfDishRecord, into one
 * holder whose references are fixed at construction.
 */
package resto.back.reports.foodcost;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class FoodcostWhatIfData {

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final List<FoodcostWhatIfRecord> records;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final List<FoodcostWhatIfDishRecord> dishRecords;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected FoodcostWhatIfData() {
        records = null;
        dishRecords = null;
    }

    /**
     * Keeps the list references it is given, so later changes to those lists are visible through
     * the getters.
     */
    public FoodcostWhatIfData(@NotNull List<FoodcostWhatIfRecord> records,
                              @NotNull List<FoodcostWhatIfDishRecord> dishRecords) {
        this.records = records;
        this.dishRecords = dishRecords;
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    public List<FoodcostWhatIfRecord> getRecords() {
        return records;
    }

    @NotNull
    @SuppressWarnings("ConstantConditions")
    public List<FoodcostWhatIfDishRecord> getDishRecords() {
        return dishRecords;
    }

}
