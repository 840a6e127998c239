/*
 * Delivery address sent to the outside assignation service: the raw address line, or city, street,
 * house and building.
 */
package resto.front.deliveryExternalAssignation.data;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder with no checks: every setter takes null and stores the value as given. Nothing
 * ties raw to the split parts, so a caller may fill either form, both or neither.
 */
public class Address {

    @Nullable
    private String raw;
    @Nullable
    private String city;
    @Nullable
    private String street;
    /**
     * Kept as text, so house numbers with letters or fractions such as "12а" or "12/3" pass
     * through unchanged.
     */
    @Nullable
    private String house;
    @Nullable
    private String building;

    @Nullable
    public String getRaw() {
        return raw;
    }

    public void setRaw(@Nullable String raw) {
        this.raw = raw;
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
}
