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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.kilogram;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.uniqueName;

class ProductsServiceTest {

    private static Product stored(Product product) {
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(Product.class, product.getId()));
    }

    @Test
    void groupDeletionAndRecursiveRestoreReachTheProduct() {
        final ProductGroup group = new ProductGroup(Guid.next(), uniqueName("group"), null);
        op(ProductsService.class, "createProductGroup", "productGroup", new ByValue<>(group));
        final Product product = new Product(Guid.next(), ProductType.GOODS, uniqueName("grouped"), kilogram(), uniqueName("N"));
        product.setParent(group);
        op(ProductsService.class, "createProduct",
                "product", new ByValue<>(product), "overrideFastCode", true, "overrideCode", true);
        assertEquals(group.getId(), stored(product).getParent().getId());

        op(ProductsService.class, "deleteProductsAndGroups", "products", List.of(), "groups", List.of(group));
        assertTrue(stored(product).isDeleted());

        op(ProductsService.class, "undeleteProductsAndGroups", "products", List.of(), "groups", List.of(group),
                "recursively", true);
        assertFalse(stored(product).isDeleted());
    }
}
