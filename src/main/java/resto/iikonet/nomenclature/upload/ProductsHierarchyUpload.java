/*
 * Collects the changes to one products hierarchy of a given type for upload. These are hierarchy
 * levels and product bindings to send, plus ids of levels and products to delete. All four lists
 * start empty and only grow, through paired varargs and collection add methods that append in call
 * order and keep duplicates.
 */
package resto.iikonet.nomenclature.upload;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.iikonet.nomenclature.ProductsHierarchyType;

public class ProductsHierarchyUpload {
    @NotNull
    private final ProductsHierarchyType type;
    @NotNull
    private final List<HierarchyLevelUpload> levels = new LinkedList<>();
    @NotNull
    private final List<ProductHierarchyBindingUpload> products = new LinkedList<>();
    /**
     * Filled by addDeletedLevels and holds plain ids rather than level objects.
     */
    @NotNull
    private final List<UUID> deletedLevels = new LinkedList<>();
    @NotNull
    private final List<UUID> deletedProducts = new LinkedList<>();

    /**
     * The type is fixed for the object's lifetime; all lists start empty.
     */
    public ProductsHierarchyUpload(@NotNull ProductsHierarchyType type) {
        this.type = type;
    }

    @NotNull
    public ProductsHierarchyType getType() {
        return type;
    }

    public void addProducts(ProductHierarchyBindingUpload... idsToAdd) {
        Collections.addAll(products, idsToAdd);
    }

    public void addProducts(@NotNull Collection<ProductHierarchyBindingUpload> idsToAdd) {
        products.addAll(idsToAdd);
    }

    public void addLevels(@NotNull Collection<HierarchyLevelUpload> levelsToAdd) {
        levels.addAll(levelsToAdd);
    }

    public void addLevels(@NotNull HierarchyLevelUpload... levelsToAdd) {
        Collections.addAll(levels, levelsToAdd);
    }

    public void addDeletedLevels(@NotNull Collection<UUID> levelsToAdd) {
        deletedLevels.addAll(levelsToAdd);
    }

    public void addDeletedLevels(@NotNull UUID... levelsToAdd) {
        Collections.addAll(deletedLevels, levelsToAdd);
    }

    public void addDeletedProducts(@NotNull Collection<UUID> productsToAdd) {
        deletedProducts.addAll(productsToAdd);
    }

    public void addDeletedProducts(@NotNull UUID... productsToAdd) {
        Collections.addAll(deletedProducts, productsToAdd);
    }

    /**
     * Returns the live internal list, not a copy, so changes made by the caller alter what this
     * object holds.
     */
    @NotNull
    public List<HierarchyLevelUpload> getLevels() {
        return levels;
    }

    /**
     * Same as getLevels: the caller receives the internal list itself.
     */
    @NotNull
    public List<ProductHierarchyBindingUpload> getProducts() {
        return products;
    }

}
