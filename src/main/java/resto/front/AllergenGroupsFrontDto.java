/*
 * Carries a map from each product id to the set of ids of that product's allergen groups.
 */
package resto.front;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * DTO, хранящий соответствия между продуктами и аллергенами
 */
@DataClass
public class AllergenGroupsFrontDto
{
    @NotNull
    public Map<Guid, Set<Guid>> getProductIdToAllergenGroupIds() {
        return productIdToAllergenGroupIds;
    }

    /**
     * Карта, ключ которой — идентификатор блюда, значение — идентификаторы аллергенных групп
     */
    @NotNull
    private Map<Guid, Set<Guid>> productIdToAllergenGroupIds = new HashMap<>();

    /**
     * Keeps the empty HashMap from the field initializer, so the getter never starts out null.
     */
    protected AllergenGroupsFrontDto() {
    }

    /**
     * Stores the given map reference as is, so later changes the caller makes to that map show
     * through the getter.
     */
    public AllergenGroupsFrontDto(Map<Guid, Set<Guid>> productIdToAllergenGroupIds) {
        this.productIdToAllergenGroupIds = productIdToAllergenGroupIds;
    }
}
