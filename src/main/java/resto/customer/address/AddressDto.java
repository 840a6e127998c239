/*
 * A customer's address as the cloud customer service exchanges it. Addresses coming from the
 * service carry the street and region with their ids; addresses sent to it carry the street, city
 * and region names. The house and flat details and the address index go both ways.
 */
package resto.customer.address;

import org.jetbrains.annotations.Nullable;

/**
 * The fields split by direction. street and region have getters but no setters, so incoming data
 * fills them. streetName, cityName and regionName have setters but no getters, so they are only
 * written before sending. The remaining detail fields have both.
 */
public class AddressDto {

    /**
     * Holds the street object with its id. Nothing in this class assigns it, so it is null unless
     * the incoming data carries a street.
     */
    @Nullable
    private Street street;
    @Nullable
    private RegionInfo region;
    /**
     * Name-only counterparts of street and region, used when an address is sent; they have no
     * getters here.
     */
    @Nullable
    private String streetName;
    @Nullable
    private String cityName;
    @Nullable
    private String regionName;
    @Nullable
    private String house;
    @Nullable
    private String building;
    @Nullable
    private String flat;
    @Nullable
    private String entrance;
    @Nullable
    private String floor;
    @Nullable
    private String doorphone;
    @Nullable
    private String additionalInfo;
    /**
     * Unlike the other details, index has a setter and a getter but no meaning attached here
     * beyond the text it holds.
     */
    @Nullable
    private String index;
    /**
     * A primitive, so it is false unless setMain(true) is called or the incoming data sets it.
     * There is no getter.
     */
    private boolean main;

    /**
     * A delivery region of the cloud service: its id and name.
     */
    public static class RegionInfo {
        /**
         * No constructor or setter assigns id or name, so they stay null unless the incoming data
         * fills them.
         */
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    @Nullable
    public Street getStreet() {
        return street;
    }

    @Nullable
    public RegionInfo getRegion() {
        return region;
    }

    public void setStreetName(@Nullable String streetName) {
        this.streetName = streetName;
    }

    public void setCityName(@Nullable String cityName) {
        this.cityName = cityName;
    }

    public void setRegionName(@Nullable String regionName) {
        this.regionName = regionName;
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
    public String getFlat() {
        return flat;
    }

    public void setFlat(@Nullable String flat) {
        this.flat = flat;
    }

    @Nullable
    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(@Nullable String entrance) {
        this.entrance = entrance;
    }

    @Nullable
    public String getFloor() {
        return floor;
    }

    public void setFloor(@Nullable String floor) {
        this.floor = floor;
    }

    @Nullable
    public String getDoorphone() {
        return doorphone;
    }

    public void setDoorphone(@Nullable String doorphone) {
        this.doorphone = doorphone;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(@Nullable String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Nullable
    public String getIndex() {
        return index;
    }

    public void setIndex(@Nullable String index) {
        this.index = index;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
