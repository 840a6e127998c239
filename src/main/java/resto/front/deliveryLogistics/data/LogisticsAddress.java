/*
 * Address sent to the courier logistics service: either a free-form address string or city,
 * street, house and building.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.Nullable;

/**
 * Two forms share one class: the one-argument constructor fills addressString, while the split
 * parts are filled through setters after either constructor.
 */
public class LogisticsAddress {

    /**
     * Has no setter, so only the one-argument constructor sets it; after the no-argument
     * constructor it stays null.
     */
    @Nullable
    private String addressString;
    @Nullable
    private String city;
    @Nullable
    private String street;
    @Nullable
    private String house;
    @Nullable
    private String building;

    @Nullable
    public String getAddressString() {
        return addressString;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    public void setCity(@Nullable String city) {
        this.city = city;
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

    public LogisticsAddress() {
    }

    /**
     * Leaves city, street, house and building null. Passing null here gives the same empty address
     * as the no-argument constructor.
     */
    public LogisticsAddress(@Nullable String addressString) {
        this.addressString = addressString;
    }
}
