/*
 * Holds the kitchen load for one cooking place type as a time figure in minutes and a cook count,
 * both plain ints. DeliveryTerminalWorkload keeps a list of these alongside its courier data.
 */
package resto.front.delivery.terminalWorkload;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.db.DataClass;

/**
 * Загрузка кухни по типу кухонного места.
 */
@DataClass
public class KitchenWorkload {

    /** Тип кухонного места. */
    @NotNull
    private CookingPlaceType cookingPlaceType;
    /**
     * Workload in minutes for this cooking place type, stored as given with no range check.
     */
    private int kitchenWorkloadInMinutes;
    /**
     * Number of cooks for this cooking place type, set only through the constructor or
     * setCookCount.
     */
    private int cookCount;

    public KitchenWorkload(//NOPMD
            final @NotNull CookingPlaceType cookingPlaceType,
            final int kitchenWorkloadInMinutes,
            final int cookCount
    ) {

        this.cookingPlaceType = cookingPlaceType;
        this.kitchenWorkloadInMinutes = kitchenWorkloadInMinutes;
        this.cookCount = cookCount;
    }

    /**
     * Leaves the type null and both numbers zero until the setters are called.
     */
    public KitchenWorkload() {//NOPMD
    }

    /** Тип кухонного места. */
    @NotNull
    public CookingPlaceType getCookingPlaceType() {

        return cookingPlaceType;
    }

    /** Тип кухонного места. */
    public void setCookingPlaceType(
            final @NotNull CookingPlaceType cookingPlaceType) {

        this.cookingPlaceType = cookingPlaceType;
    }

    public int getKitchenWorkloadInMinutes() {

        return kitchenWorkloadInMinutes;
    }

    public void setKitchenWorkloadInMinutes(
            final int kitchenWorkloadInMinutes) {

        this.kitchenWorkloadInMinutes = kitchenWorkloadInMinutes;
    }

    public int getCookCount() {

        return cookCount;
    }

    public void setCookCount(
            final int cookCount) {

        this.cookCount = cookCount;
    }
}
