/*
 * EGAIS exchange format: the excise marks of a waybill line, by box.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Groups excise marks by box: each boxpos element is one BoxamcType, written in the order of the
 * list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkInfoTypeBC", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"boxpos"})
public class MarkInfoTypeBC {

    @XmlElement(name = "boxpos", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected List<BoxamcType> boxpos;

    // Lazily creates the list so callers never see null. The returned list is the stored one, and
    // with no setter, adding to it is the only way boxes get attached.
    public List<BoxamcType> getBoxpos() {
        if (boxpos == null) {
            boxpos = new ArrayList<>();
        }
        return boxpos;
    }
}
