/*
 * EGAIS exchange format, version 3: the store (register 1) balance.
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
 * The version 3 balance keeps the ReplyRestsV2 layout, but its positions use StockPositionType2
 * rather than StockPositionTypeV2. Code handling both versions cannot share one position type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyRestsV3", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v3", propOrder = {"restsDate", "products"})
public class ReplyRestsV3 {

    // An xsd dateTime converted by XsdDateTimeAdapter; the getter hands out the stored instance
    // itself.
    @XmlElement(name = "RestsDate", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v3")
    @XmlJavaTypeAdapter(XsdDateTimeAdapter.class)
    @XmlSchemaType(name = "dateTime")
    protected Date restsDate;
    // Null when the reply has no Products element, so check it before calling getStockPosition().
    @XmlElement(name = "Products", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v3")
    protected ReplyRestsV3.Products products;

    public Date getRestsDate() {
        return restsDate;
    }

    public void setRestsDate(Date value) {
        this.restsDate = value;
    }

    public ReplyRestsV3.Products getProducts() {
        return products;
    }

    // Setting null drops the Products element from the output entirely.
    public void setProducts(ReplyRestsV3.Products value) {
        this.products = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v3", propOrder = {"stockPosition"})
    public static class Products {

        // Each StockPosition element in the ReplyRests_v3 namespace becomes one StockPositionType2
        // entry, in document order.
        @XmlElement(name = "StockPosition", namespace = "http://fsrar.ru/WEGAIS/ReplyRests_v3")
        protected List<StockPositionType2> stockPosition;

        // Creates the list on first call and returns it live; it is empty, not null, when no
        // positions arrived.
        public List<StockPositionType2> getStockPosition() {
            if (stockPosition == null) {
                stockPosition = new ArrayList<>();
            }
            return stockPosition;
        }
    }
}
