/*
 * Kind of product uploaded to the cloud service: a dish, a good or a modifier.
 */
package resto.iikonet.nomenclature;

import org.jetbrains.annotations.NotNull;

public enum ProductType {
    DISH("dish"),
    GOOD("good"),
    MODIFIER("modifier");

    @NotNull
    private final String name;

    ProductType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
