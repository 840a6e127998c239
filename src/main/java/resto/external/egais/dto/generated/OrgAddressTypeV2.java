/*
 * EGAIS exchange format, version 2: the structured address of an organization in directory
 * replies.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Structured address in the version 2 namespace, used by OrgInfoExV2.Addresslist. The field set
 * and order match OrgAddressTypeV1 exactly, so converting between the two is a field-by-field
 * copy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgAddressTypeV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"country", "index", "regionCode", "area", "city", "place", "street", "house", "building", "liter", "description"})
public class OrgAddressTypeV2 {

    // Each field is an optional String: null omits the element, and an empty string writes an
    // empty element.
    @XmlElement(name = "Country", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String country;
    @XmlElement(name = "Index", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String index;
    // Held as text, not a number: the value is read and written without parsing, so leading zeros
    // are kept.
    @XmlElement(name = "RegionCode", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String regionCode;
    // Area, City and Place are separate optional parts, and none of them is required by another.
    @XmlElement(name = "Area", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String area;
    @XmlElement(name = "City", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String city;
    @XmlElement(name = "Place", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String place;
    // Street is stored as given; there is no normalisation of abbreviations or case.
    @XmlElement(name = "Street", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String street;
    // House, Building and Liter are separate strings with no cross-check between them.
    @XmlElement(name = "House", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String house;
    @XmlElement(name = "Building", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String building;
    @XmlElement(name = "Liter", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String liter;
    // Last in propOrder, so it is written after Liter; it is not derived from the structured
    // parts.
    @XmlElement(name = "Description", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String description;

    public String getCountry() {
        return country;
    }

    // Setters store the value unchanged, and a null drops the element from the next marshalled
    // output.
    public void setCountry(String value) {
        this.country = value;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String value) {
        this.index = value;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String value) {
        this.regionCode = value;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String value) {
        this.area = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String value) {
        this.place = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String value) {
        this.house = value;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String value) {
        this.building = value;
    }

    public String getLiter() {
        return liter;
    }

    public void setLiter(String value) {
        this.liter = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
