/*
 * EGAIS exchange format, version 1: the reply to a product directory query.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The reply nests its items under a Products wrapper element in the ReplyAP namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyAP", namespace = "http://fsrar.ru/WEGAIS/ReplyAP", propOrder = {"products"})
public class ReplyAP {

    // Null when the reply has no Products element, so callers must check getProducts() before
    // reaching the product list.
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyAP")
    protected ReplyAP.Products products;

    public ReplyAP.Products getProducts() {
        return products;
    }

    // A wrapper set here still needs its list filled through getProduct(), because the wrapper has
    // no list setter.
    public void setProducts(ReplyAP.Products value) {
        this.products = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyAP", propOrder = {"product"})
    public static class Products {

        // Each Product element becomes one ProductInfo entry, in document order.
        @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyAP")
        protected List<ProductInfo> product;

        // Creates the list lazily and returns the live list, so changes to it show in later
        // marshalling. An empty Products element yields an empty list, not null.
        public List<ProductInfo> getProduct() {
            if (product == null) {
                product = new ArrayList<>();
            }
            return product;
        }
    }
}
