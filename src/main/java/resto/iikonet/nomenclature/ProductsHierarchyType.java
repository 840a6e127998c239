/*
 * Kind of product hierarchy uploaded to the cloud service: the default one built from product
 * groups, or the one shown to web clients.
 */
package resto.iikonet.nomenclature;

import org.jetbrains.annotations.NotNull;

public enum ProductsHierarchyType {
    DEFAULT("default"),
    WEB_CLIENT("webClient");

    @NotNull
    private final String name;

    ProductsHierarchyType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
