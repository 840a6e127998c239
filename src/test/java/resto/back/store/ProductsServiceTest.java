/*
 * The product catalogue: a new group and a goods product in it are created through products; deleting the
 * group deletes the product inside it, and restoring the group recursively restores the product too (read
 * from the server's entities).
 */
package resto.back.store;

import java.util.List;

import org.junit.jupiter.api.Test;

import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.ChoiceBinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.kilogram;
import static resto.back.store.StoreRpc.newProduct;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.uniqueName;

class ProductsServiceTest {

    /**
     * Reads the product as the server holds it, by id in a read-only transaction, so its parent
     * and deleted flag show server state and not the objects the test built.
     */
    private static Product stored(Product product) {
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(Product.class, product.getId()));
    }

    @Test
    void groupDeletionAndRecursiveRestoreReachTheProduct() {
        final ProductGroup group = new ProductGroup(Guid.next(), uniqueName("group"), null);
        op(ProductsService.class, "createProductGroup", "productGroup", new ByValue<>(group));
        // The product is built here and not through newProduct, so that its parent can be set to
        // the group before it is created.
        final Product product = new Product(Guid.next(), ProductType.GOODS, uniqueName("grouped"), kilogram(), uniqueName("N"));
        product.setParent(group);
        op(ProductsService.class, "createProduct",
                "product", new ByValue<>(product), "overrideFastCode", true, "overrideCode", true);
        // Checks that the parent was saved on the server by comparing its id with the group's id.
        assertEquals(group.getId(), stored(product).getParent().getId());

        // Only the group is listed and the product list is empty, so if the product comes back
        // deleted, the deletion went down into the group.
        op(ProductsService.class, "deleteProductsAndGroups", "products", List.of(), "groups", List.of(group));
        assertTrue(stored(product).isDeleted());

        // With recursively set to true, the restore is expected to reach the product inside the
        // group; the next line checks that it did.
        op(ProductsService.class, "undeleteProductsAndGroups", "products", List.of(), "groups", List.of(group),
                "recursively", true);
        assertFalse(stored(product).isDeleted());
    }

    @Test
    void batchUpdateKeepsModifierBindings() {
        final ProductGroup group = new ProductGroup(Guid.next(), uniqueName("modifiers"), null);
        op(ProductsService.class, "createProductGroup", "productGroup", new ByValue<>(group));
        final Product modifier = newProduct(ProductType.MODIFIER, "modifier");
        final Product dish = new Product(Guid.next(), ProductType.DISH, uniqueName("dish"), kilogram(), uniqueName("N"));
        // Two bindings in a fixed order, the group first and then the modifier product, both with
        // the same false flag.
        dish.addModifiers(List.of(new ChoiceBinding(group, false), new ChoiceBinding(modifier, false)));
        // The dish is saved through the batch updateProductsAndGroups instead of createProduct, as
        // the only entry of its list.
        op(ProductsService.class, "updateProductsAndGroups", "productsToCreateOrUpdate", List.of(new ByValue<>(dish)));

        final List<ChoiceBinding> bindings = stored(dish).getAllModifiers();
        assertEquals(2, bindings.size(), bindings.toString());
        // The checks by index require the server to keep the bindings in the order they were
        // added, with the group and the product each still bound as the modifier.
        assertEquals(group.getId(), bindings.get(0).getModifier().getId());
        assertEquals(modifier.getId(), bindings.get(1).getModifier().getId());
    }
}
