/*
 * EGAIS exchange format: the excise mark codes of a write-off line.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a repeated MarkCode element as a flat list of strings, kept in document order with
 * duplicates preserved.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkCodeInfoType", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"markCode"})
public class MarkCodeInfoType {

    @XmlElement(name = "MarkCode", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected List<String> markCode;

    // Creates the list on the first call and returns the stored list. There is no setter, so
    // callers add codes through it, and an empty or never-created list writes no MarkCode
    // elements.
    public List<String> getMarkCode() {
        if (markCode == null) {
            markCode = new ArrayList<>();
        }
        return markCode;
    }
}
