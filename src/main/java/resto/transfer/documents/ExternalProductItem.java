/*
 * A reference to a product in exported documents (the dish an ingredient was written off for, the
 * dish a modifier was sold with, the target of a production): the product's code, local id and
 * name, as document lines give them.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClass;

@DataClass
public class ExternalProductItem {

    private String productCode;

    private String productId;

    private String productName;

    public ExternalProductItem() {
    }

    /**
     * @return ссылка на продукт или null, если продукта нет
     */
    @Nullable
    public static ExternalProductItem toExternal(@Nullable Product product) {
        if (product == null) {
            return null;
        }
        ExternalProductItem item = new ExternalProductItem();
        item.productCode = product.getNum();
        item.productId = String.valueOf(product.getLocalId());
        item.productName = product.getName();
        return item;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }
}
