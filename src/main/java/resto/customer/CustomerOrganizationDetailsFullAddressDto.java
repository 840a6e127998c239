/*
 * The structured legal address of a customer organization as clients exchange it: post code,
 * country, region, city, street and house.
 */
package resto.customer;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * The fields have getters but no setters, so once built a value does not change through this
 * class.
 */
@DataClass
public class CustomerOrganizationDetailsFullAddressDto {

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

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomerOrganizationDetailsFullAddressDto() {
    }

    /**
     * All six arguments are Strings taken in position order: post code, country, region, city,
     * street, house. A swapped pair still compiles, so check the order at each call site. Any of
     * them may be null when that part of the address is unknown.
     */
    public CustomerOrganizationDetailsFullAddressDto(@Nullable String postCode, @Nullable String country, @Nullable String region, @Nullable String city, @Nullable String street, @Nullable String house) {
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
}
