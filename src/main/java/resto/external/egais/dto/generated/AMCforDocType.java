/*
 * EGAIS exchange format: a list of excise mark codes in a document.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the two fields directly, so the accessors play no part in reading or writing XML, and
 * propOrder writes every amc element before any amccat element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AMCforDocType", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"amc", "amccat"})
public class AMCforDocType {

    // Each repeated amc element becomes one string in this list, in the order it appears in the
    // XML.
    @XmlElement(name = "amc", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected List<String> amc;
    @XmlElement(name = "amccat", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected List<Amccat> amccat;

    // Returns the live list, creating it empty on the first call; there is no setter, so callers
    // add mark codes to the returned list.
    public List<String> getAmc() {
        if (amc == null) {
            amc = new ArrayList<>();
        }
        return amc;
    }

    // Works like getAmc: the list is created lazily and filled in place.
    public List<Amccat> getAmccat() {
        if (amccat == null) {
            amccat = new ArrayList<>();
        }
        return amccat;
    }
}
