/*
 * EGAIS exchange format, version 2: the form 2 reference of a waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The version 2 wrapper holding one InformF2Item under TTNSingle_v2. It is a single field, not a
 * list, so it carries at most one item. The item type is the same InformF2TypeItem that both
 * write-off wrappers hold.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2Type", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2", propOrder = {"informF2Item"})
public class InformF2Type {

    @XmlElement(name = "InformF2Item", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected InformF2TypeItem informF2Item;

    // Returns the stored object itself, not a copy, so changes made through it show up in this
    // wrapper too.
    public InformF2TypeItem getInformF2Item() {
        return informF2Item;
    }

    public void setInformF2Item(InformF2TypeItem value) {
        this.informF2Item = value;
    }
}
