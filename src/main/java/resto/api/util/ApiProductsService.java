/*
 * Marks products and product groups deleted or restored for the REST API, through ProductsService
 * so that the same events and modifier bindings follow as in the back office: a deleted group takes
 * its whole subtree with it, and a restored group brings its subtree back.
 */
package resto.api.util;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductsService;

public final class ApiProductsService {

    private ApiProductsService() {
    }

    public static void setProductsDeletedStatus(@NotNull List<Product> products, boolean deleted) {
        if (deleted) {
            ProductsService.deleteProductsAndGroups(products, Collections.emptyList());
        } else {
            ProductsService.undeleteProductsAndGroups(products, Collections.emptyList(), false);
        }
    }

    public static void setProductGroupsDeletedStatus(@NotNull List<ProductGroup> productGroups, boolean deleted) {
        if (deleted) {
            ProductsService.deleteProductsAndGroups(Collections.emptyList(), productGroups);
        } else {
            ProductsService.undeleteProductsAndGroups(Collections.emptyList(), productGroups, true);
        }
    }
}
