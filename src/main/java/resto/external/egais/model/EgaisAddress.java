/*
 * Address of an organization in the EGAIS directory. Depending on the exchange format version
 * it comes either structured (index, region, city, street, house...) or as a country, a region
 * code and a free-text description.
 */
package resto.external.egais.model;

import java.util.Objects;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Адрес организации ЕГАИС.
 */
@DataClassEntityField
public class EgaisAddress {

    // код страны
    @Nullable
    private String country;

    // почтовый индекс
    @Nullable
    private String index;

    // код региона
    @Nullable
    private String regionCode;

    // район
    @Nullable
    private String area;

    // город
    @Nullable
    private String city;

    // населенный пункт
    @Nullable
    private String place;

    // улица
    @Nullable
    private String street;

    // дом
    @Nullable
    private String house;

    // корпус
    @Nullable
    private String building;

    // литера
    @Nullable
    private String liter;

    // адрес одной строкой
    @Nullable
    private String description;

    /**
     * Every getter returns exactly what was last set, null by default; nothing is trimmed or
     * derived, so callers must handle each part being absent.
     */
    @Nullable
    public String getCountry() {
        return country;
    }

    /**
     * No setter checks its input; an empty string stays distinct from null, so equals fails
     * against an address that leaves the same field null.
     */
    public void setCountry(@Nullable String country) {
        this.country = country;
    }

    @Nullable
    public String getIndex() {
        return index;
    }

    public void setIndex(@Nullable String index) {
        this.index = index;
    }

    @Nullable
    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(@Nullable String regionCode) {
        this.regionCode = regionCode;
    }

    @Nullable
    public String getArea() {
        return area;
    }

    public void setArea(@Nullable String area) {
        this.area = area;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    public void setCity(@Nullable String city) {
        this.city = city;
    }

    @Nullable
    public String getPlace() {
        return place;
    }

    public void setPlace(@Nullable String place) {
        this.place = place;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    public void setStreet(@Nullable String street) {
        this.street = street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    public void setHouse(@Nullable String house) {
        this.house = house;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    @Nullable
    public String getLiter() {
        return liter;
    }

    public void setLiter(@Nullable String liter) {
        this.liter = liter;
    }

    /**
     * The single-line form is stored apart from the structured parts, and nothing here builds one
     * from the other, so both, one, or neither may be filled.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * Two addresses are equal only if they are of the same exact class and all eleven fields
     * match, with two nulls counting as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // EgaisAddress, and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisAddress that = (EgaisAddress) o;
        return Objects.equals(country, that.country) &&
                Objects.equals(index, that.index) &&
                Objects.equals(regionCode, that.regionCode) &&
                Objects.equals(area, that.area) &&
                Objects.equals(city, that.city) &&
                Objects.equals(place, that.place) &&
                Objects.equals(street, that.street) &&
                Objects.equals(house, that.house) &&
                Objects.equals(building, that.building) &&
                Objects.equals(liter, that.liter) &&
                Objects.equals(description, that.description);
    }

    /**
     * Built from the same eleven fields as equals, so equal addresses hash alike; since the fields
     * are mutable, changing one after using the address as a hash set entry or map key makes it
     * unreachable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(country, index, regionCode, area, city, place, street, house, building, liter, description);
    }

    /**
     * Null fields are left out, so an address with only city "Omsk" set prints as
     * EgaisAddress{city=Omsk}; empty strings are still printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("country", country)
                .add("index", index)
                .add("regionCode", regionCode)
                .add("area", area)
                .add("city", city)
                .add("place", place)
                .add("street", street)
                .add("house", house)
                .add("building", building)
                .add("liter", liter)
                .add("description", description)
                .toString();
    }
}
