/*
 * EGAIS exchange format: a transfer of goods from the store (register 1) to the shop floor
 * (register 2).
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
 * Identity, Header and Content are written in that order. Header and content start null, so a
 * transfer built in code needs both set before marshalling for those elements to appear.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferToShopType", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", propOrder = {"identity", "header", "content"})
public class TransferToShopType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
    protected String identity;
    // The header is stored and returned as the same object.
    @XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
    protected TransferToShopType.Header header;
    // A null content drops the Content element entirely. To send no lines but keep the element,
    // set an empty Content instead.
    @XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
    protected TransferToShopType.Content content;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public TransferToShopType.Header getHeader() {
        return header;
    }

    public void setHeader(TransferToShopType.Header value) {
        this.header = value;
    }

    public TransferToShopType.Content getContent() {
        return content;
    }

    public void setContent(TransferToShopType.Content value) {
        this.content = value;
    }

    // An anonymous nested type used only for this transfer's Header element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", propOrder = {"transferNumber", "transferDate", "note"})
    public static class Header {

        @XmlElement(name = "TransferNumber", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
        protected String transferNumber;
        // A date-only XML value handled by XsdDateAdapter, not by the dateTime adapter, so any
        // time part in the Date is left to that adapter.
        @XmlElement(name = "TransferDate", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
        @XmlJavaTypeAdapter(XsdDateAdapter.class)
        @XmlSchemaType(name = "date")
        protected Date transferDate;
        // Optional note. A null value omits it.
        @XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
        protected String note;

        public String getTransferNumber() {
            return transferNumber;
        }

        public void setTransferNumber(String value) {
            this.transferNumber = value;
        }

        public Date getTransferDate() {
            return transferDate;
        }

        public void setTransferDate(Date value) {
            this.transferDate = value;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String value) {
            this.note = value;
        }
    }

    // An anonymous nested type holding the list of transfer lines.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", propOrder = {"position"})
    public static class Content {

        // The list is filled directly by JAXB when reading. Code fills it through getPosition,
        // since there is no setter.
        @XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
        protected List<TransferToShopPositionType> position;

        // The list is created empty on first use and reused afterwards. It never returns null, and
        // changes to the returned list are the content itself.
        public List<TransferToShopPositionType> getPosition() {
            if (position == null) {
                position = new ArrayList<>();
            }
            return position;
        }
    }
}
