/*
 * The structured legal address of a customer organization: post code, country, region, city,
 * street and house. Embedded in the organization details.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Field access: Hibernate reads and writes the six fields directly; with no setters, only the
 * constructor or Hibernate sets them.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class CustomerOrganizationDetailsFullAddress {

    @Nullable
    private String postCode;
    @Nullable
    private String country;
    @Nullable
    private String region;
    @Nullable
    private String city;
    @Nullable
    private String street;
    @Nullable
    private String house;

    @ConstructorWithoutArgs
    protected CustomerOrganizationDetailsFullAddress() {
    }

    /**
     * Every part may be null; nothing is trimmed or checked here.
     */
    public CustomerOrganizationDetailsFullAddress(@Nullable String postCode, @Nullable String country, @Nullable String region,
                                                  @Nullable String city, @Nullable String street, @Nullable String house) {
        this.postCode = postCode;
        this.country = country;
        this.region = region;
        this.city = city;
        this.street = street;
        this.house = house;
    }

    @Nullable
    public String getPostCode() {
        return postCode;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getRegion() {
        return region;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomerOrganizationDetailsFullAddress)) {
            return false;
        }
        CustomerOrganizationDetailsFullAddress that = (CustomerOrganizationDetailsFullAddress) o;
        // All six parts must match, null matching only null; an empty string and null count as
        // different.
        return Objects.equals(postCode, that.postCode) && Objects.equals(country, that.country)
                && Objects.equals(region, that.region) && Objects.equals(city, that.city)
                && Objects.equals(street, that.street) && Objects.equals(house, that.house);
    }

    @Override
    public int hashCode() {
        // Hashes the same six parts that equals compares, so equal addresses share a hash.
        return Objects.hash(postCode, country, region, city, street, house);
    }

    @Override
    public String toString() {
        // Null parts become empty strings but keep their place, so positions stay fixed: with only
        // city "Moscow" and house "5" set, the result is ", , , Moscow, , 5".
        return String.join(", ", Objects.toString(postCode, ""), Objects.toString(country, ""), Objects.toString(region, ""),
                Objects.toString(city, ""), Objects.toString(street, ""), Objects.toString(house, ""));
    }
}
