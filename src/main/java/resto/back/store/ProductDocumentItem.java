/*
 * A document row that holds an amount of one product.
 */
package resto.back.store;

import java.math.BigDecimal;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;

/**
 * A document row tied to one product with a required, settable amount; it narrows WithProduct's
 * getProduct so that it never returns null.
 */
public interface ProductDocumentItem extends DocumentItem, WithProduct {

    /**
     * A Guava function that maps a row to its product, so row collections can be turned into
     * product collections.
     */
    Function<ProductDocumentItem, Product> FUNCTION_PRODUCT = ProductDocumentItem::getProduct;

    @NotNull
    @Override
    Product getProduct();

    @NotNull
    BigDecimal getAmount();

    void setAmount(@NotNull BigDecimal amount);
}
