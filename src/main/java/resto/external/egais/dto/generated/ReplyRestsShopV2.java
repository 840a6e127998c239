/*
 * EGAIS exchange format: the shop-floor (register 2) balance.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The balance timestamp is written first, then the Products wrapper holding the positions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRestsShopV2", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", propOrder = {"restsDate", "products"})
public class ReplyRestsShopV2 {

    // An xsd dateTime converted by XsdDateTimeAdapter; the getter returns the same mutable Date
    // instance, not a copy.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date restsDate;
    // Null when the reply has no Products element, so callers check it before calling
    // getShopPosition().
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
    protected ReplyRestsShopV2.Products products;

    public Date getRestsDate() {
        return restsDate;
    }

    public void setRestsDate(Date value) {
        this.restsDate = value;
    }

    public ReplyRestsShopV2.Products getProducts() {
        return products;
    }

    // A wrapper set here is filled through its getShopPosition() list, because it has no list
    // setter.
    public void setProducts(ReplyRestsShopV2.Products value) {
        this.products = value;
    }

    // An anonymous type, usable only as the Products element of this reply.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2", propOrder = {"shopPosition"})
    public static class Products {

        // Each ShopPosition element becomes one ShopPositionTypeV2 entry, in document order.
        @XmlElement(name = "ShopPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRestsShop_v2")
        protected List<ShopPositionTypeV2> shopPosition;

        // Creates the list on first call and returns the live list; an empty Products element
        // gives an empty list, not null.
        public List<ShopPositionTypeV2> getShopPosition() {
            if (shopPosition == null) {
                shopPosition = new ArrayList<>();
            }
            return shopPosition;
        }
    }
}
