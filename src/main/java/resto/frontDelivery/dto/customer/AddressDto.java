/*
 * One of a customer's addresses as delivery plugins exchange it: the main-address flag, the
 * free-form lines, the house and flat details, the street, the delivery region, the external
 * cartography id and the address index.
 */
package resto.frontDelivery.dto.customer;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.street.StreetDto;

@DataClass
public class AddressDto {

    /**
     * Marks the customer's main address; setMain is the only setter, so every other field is fixed
     * once the object is constructed.
     */
    private boolean main;
    /**
     * Free-form lines, held next to the structured street, house and flat fields; nothing here
     * keeps the two forms consistent.
     */
    @Nullable
    private String line1;
    @Nullable
    private String line2;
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
     * Structured street; it is null when not given.
     */
    @Nullable
    private StreetDto street;
    /**
     * The region travels both as a name and as an id, each stored as passed.
     */
    @Nullable
    private String regionName;
    @Nullable
    private Guid regionId;
    /**
     * Address id in an outside cartography service, carried as an opaque string.
     */
    @Nullable
    private String externalCartographyId;
    /**
     * Nullable; no getter here turns null into an empty string.
     */
    @Nullable
    private String index;

    /**
     * Leaves every string and reference field null and main false.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public AddressDto() {
    }

    /**
     * Parameters follow the field declaration order one for one and are stored as given, without
     * checks; the street object is kept by reference.
     */
    public AddressDto(boolean main, @Nullable String line1, @Nullable String line2, @Nullable String house, @Nullable String building, @Nullable String flat, @Nullable String entrance, @Nullable String floor, @Nullable String doorphone, @Nullable String additionalInfo, @Nullable StreetDto street, @Nullable String regionName, @Nullable Guid regionId, @Nullable String externalCartographyId, @Nullable String index) {
        this.main = main;
        this.line1 = line1;
        this.line2 = line2;
        this.house = house;
        this.building = building;
        this.flat = flat;
        this.entrance = entrance;
        this.floor = floor;
        this.doorphone = doorphone;
        this.additionalInfo = additionalInfo;
        this.street = street;
        this.regionName = regionName;
        this.regionId = regionId;
        this.externalCartographyId = externalCartographyId;
        this.index = index;
    }

    public boolean isMain() {
        return main;
    }

    /**
     * The one mutator; the rest of the address can only be changed by building a new object.
     */
    public void setMain(boolean main) {
        this.main = main;
    }

    @Nullable
    public String getLine1() {
        return line1;
    }

    @Nullable
    public String getLine2() {
        return line2;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    @Nullable
    public String getFlat() {
        return flat;
    }

    @Nullable
    public String getEntrance() {
        return entrance;
    }

    @Nullable
    public String getFloor() {
        return floor;
    }

    @Nullable
    public String getDoorphone() {
        return doorphone;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Nullable
    public StreetDto getStreet() {
        return street;
    }

    @Nullable
    public String getRegionName() {
        return regionName;
    }

    /**
     * The region id may be present without a name, or the other way round, because the two are
     * independent.
     */
    @Nullable
    public Guid getRegionId() {
        return regionId;
    }

    @Nullable
    public String getExternalCartographyId() {
        return externalCartographyId;
    }

    @Nullable
    public String getIndex() {
        return index;
    }
}
