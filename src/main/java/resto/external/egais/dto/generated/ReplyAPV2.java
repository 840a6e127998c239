/*
 * EGAIS exchange format, version 2: the reply to a product directory query.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same shape as ReplyAP, but in the ReplyAP_v2 namespace and holding ProductInfoReplyV2 items. A
 * version 1 document does not map onto this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyAPV2", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2", propOrder = {"products"})
public class ReplyAPV2 {

    // Null when the Products element is absent, so check it before calling getProduct().
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2")
    protected ReplyAPV2.Products products;

    public ReplyAPV2.Products getProducts() {
        return products;
    }

    public void setProducts(ReplyAPV2.Products value) {
        this.products = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2", propOrder = {"product"})
    public static class Products {

        // Each Product element in the ReplyAP_v2 namespace becomes one ProductInfoReplyV2 entry,
        // kept in document order.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyAP_v2")
        protected List<ProductInfoReplyV2> product;

        // Lazily creates and returns the live list; callers add to it directly, since there is no
        // setter.
        public List<ProductInfoReplyV2> getProduct() {
            if (product == null) {
                product = new ArrayList<>();
            }
            return product;
        }
    }
}
