/*
 * EGAIS exchange format, version 1: the form B reference of a waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single field, not a list, so this wrapper carries at most one InformBItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"informBItem"})
public class InformBType {

    // Adds one more level: the BRegId string sits inside InformBTypeItem, so reading it takes
    // getInformBItem().getBRegId() with a null check between the two calls.
    @XmlElement(name = "InformBItem", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected InformBTypeItem informBItem;

    public InformBTypeItem getInformBItem() {
        return informBItem;
    }

    public void setInformBItem(InformBTypeItem value) {
        this.informBItem = value;
    }
}
