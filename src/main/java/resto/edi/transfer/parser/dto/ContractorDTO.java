/*
 * Kontur EDI message format: a party of an EDI document (seller, buyer, payer), by GLN and
 * organization details.
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds through the fields (XmlAccessType.FIELD), so the getters and setters play no part in
 * the XML mapping; propOrder writes gln before organization.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContractorDTO", propOrder = {"gln", "organization"})
public class ContractorDTO {

    // GLN of the party as a plain string; no format or length check is made here.
    @XmlElement(name = "gln")
    protected String gln;
    // Optional nested element; it is null when the message carries only a GLN.
    @XmlElement(name = "organization")
    protected ContractorDTO.Organization organization;

    public String getGln() {
        return gln;
    }

    public void setGln(String value) {
        this.gln = value;
    }

    public ContractorDTO.Organization getOrganization() {
        return organization;
    }

    public void setOrganization(ContractorDTO.Organization value) {
        this.organization = value;
    }

    // The empty type name makes this an anonymous XML type, usable only inside ContractorDTO; its
    // children are written in the order name, inn, kpp.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"name", "inn", "kpp"})
    public static class Organization {

        @XmlElement(name = "name")
        protected String name;
        @XmlElement(name = "inn")
        protected String inn;
        @XmlElement(name = "kpp")
        protected String kpp;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getInn() {
            return inn;
        }

        public void setInn(String value) {
            this.inn = value;
        }

        public String getKpp() {
            return kpp;
        }

        public void setKpp(String value) {
            this.kpp = value;
        }
    }
}
