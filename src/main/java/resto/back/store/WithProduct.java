/*
 * Anything that refers to one product.
 */
package resto.back.store;

public interface WithProduct {

    Product getProduct();
}
