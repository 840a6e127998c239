/*
 * Workload of one kitchen (cooking place type) of a delivery terminal, as its plugin reports it:
 * the cooking place type (as a DTO for plugins that exchange DTOs, as the entity for older ones),
 * the number of cooks and the queued work in minutes.
 */
package resto.frontDelivery.dto.terminalWorkload;

import org.jetbrains.annotations.Nullable;

import resto.config.CookingPlaceType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class KitchenWorkloadDto {

    @Nullable
    private CookingPlaceTypeDto cookingPlaceTypeDto;
    @Nullable
    private CookingPlaceType cookingPlaceType;
    private int cookCount;
    private int kitchenWorkloadInMinutes;

    @ConstructorWithoutArgs(publicInSharp = true)
    public KitchenWorkloadDto() {
    }

    @Nullable
    public CookingPlaceTypeDto getCookingPlaceTypeDto() {
        return cookingPlaceTypeDto;
    }

    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public int getCookCount() {
        return cookCount;
    }

    public int getKitchenWorkloadInMinutes() {
        return kitchenWorkloadInMinutes;
    }
}
