/*
 * A map or index key that includes a product.
 */
package resto.back.store;

public interface ProductAwareKey extends WithProduct {
}
