/*
 * Access to the product tree: the groups and the products directly inside a group.
 */
package resto.back.store.dao;

import java.util.Collection;

import resto.back.store.Product;
import resto.back.store.ProductGroup;

public interface ProductsDao {

    Collection<ProductGroup> getChildGroups(ProductGroup group);

    Collection<Product> getChildProducts(ProductGroup group);
}
