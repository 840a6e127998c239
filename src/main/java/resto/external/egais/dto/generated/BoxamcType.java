/*
 * EGAIS exchange format: the excise marks of one box.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Groups a box number with the marks packed in that box for XML binding; fields are read directly,
 * box number first, and a null field is omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxamcType", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"boxnumber", "amclist"})
public class BoxamcType {

    @XmlElement(name = "boxnumber", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected String boxnumber;
    // A single AMCforDocType holds the box's marks. The setter keeps the given object, so one
    // instance shared between two boxes also shares its contents.
    @XmlElement(name = "amclist", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected AMCforDocType amclist;

    public String getBoxnumber() {
        return boxnumber;
    }

    public void setBoxnumber(String value) {
        this.boxnumber = value;
    }

    public AMCforDocType getAmclist() {
        return amclist;
    }

    public void setAmclist(AMCforDocType value) {
        this.amclist = value;
    }
}
