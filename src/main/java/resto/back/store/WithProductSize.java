/*
 * Anything that refers to a product in one of its sizes; a null size is the product without a
 * size.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

public interface WithProductSize extends WithProduct {

    @Nullable
    ProductSize getProductSize();
}
