/*
 * EGAIS exchange format, version 2: an organization in a directory reply, with its state, waybill
 * version and other addresses.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike OrgInfoEx, which repeats the organization fields inline, this nests them in an OrgInfoV2
 * element, then adds State, VersionWB and Addresslist in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoExV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"orgInfoV2", "state", "versionWB", "addresslist"})
public class OrgInfoExV2 {

    // A null here omits the whole organization block; the nested fields are reached only through
    // this object.
    @XmlElement(name = "OrgInfoV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected OrgInfoReplyV2 orgInfoV2;
    // Bound to the version 2 namespace and built with ObjectFactory.createOrgInfoExV2State; the
    // version 1 State declaration is scoped to OrgInfoEx and does not apply here.
    @XmlElementRef(name = "State", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<String> state;
    // Nillable like State: a null field omits VersionWB, a nil wrapper writes it as nil, and a
    // value is read back as text through getValue().
    @XmlElementRef(name = "VersionWB", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<String> versionWB;
    // A null wrapper omits Addresslist, while one with an empty list writes an empty element.
    @XmlElement(name = "Addresslist", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected OrgInfoExV2.Addresslist addresslist;

    public OrgInfoReplyV2 getOrgInfoV2() {
        return orgInfoV2;
    }

    public void setOrgInfoV2(OrgInfoReplyV2 value) {
        this.orgInfoV2 = value;
    }

    public JAXBElement<String> getState() {
        return state;
    }

    public void setState(JAXBElement<String> value) {
        this.state = value;
    }

    public JAXBElement<String> getVersionWB() {
        return versionWB;
    }

    public void setVersionWB(JAXBElement<String> value) {
        this.versionWB = value;
    }

    public OrgInfoExV2.Addresslist getAddresslist() {
        return addresslist;
    }

    public void setAddresslist(OrgInfoExV2.Addresslist value) {
        this.addresslist = value;
    }

    // Local anonymous type listing OrgAddressTypeV2 entries, the version 2 counterpart of
    // OrgInfoEx.Addresslist.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"address"})
    public static class Addresslist {

        @XmlElement(name = "Address", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
        protected List<OrgAddressTypeV2> address;

        // Creates the list on first use and returns it live; callers fill it in place, since there
        // is no setter.
        public List<OrgAddressTypeV2> getAddress() {
            if (address == null) {
                address = new ArrayList<>();
            }
            return address;
        }
    }
}
