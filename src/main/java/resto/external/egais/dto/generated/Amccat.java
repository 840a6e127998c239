/*
 * EGAIS exchange format: an excise mark with the volume taken from it.
 */
package resto.external.egais.dto.generated;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs one mark string with an optional volume for XML binding. The volume is wrapped in a
 * JAXBElement, so a missing element, an element with a value and an explicitly nil element can be
 * told apart.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Amccat", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"amc", "amcvol"})
public class Amccat {

    @XmlElement(name = "amc", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected String amc;
    // A null field means no amcvol element is written. A non-null wrapper carries its own element
    // name along with the value, so it must be built for amcvol in this namespace to be written
    // under that name.
    @XmlElementRef(name = "amcvol", namespace = "http://fsrar.ru/WEGAIS/CommonV3", type = JAXBElement.class, required = false)
    protected JAXBElement<BigInteger> amcvol;

    public String getAmc() {
        return amc;
    }

    public void setAmc(String value) {
        this.amc = value;
    }

    public JAXBElement<BigInteger> getAmcvol() {
        return amcvol;
    }

    public void setAmcvol(JAXBElement<BigInteger> value) {
        this.amcvol = value;
    }
}
