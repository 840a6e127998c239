/*
 * Delivery address of an order as delivery plugins exchange it: the free-form lines, the street,
 * house and flat details, the address index, the external cartography id and the delivery region.
 */
package resto.frontDelivery.dto.order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.frontDelivery.dto.street.StreetDto;

@DataClass
public class DeliveryAddressDto {

    /**
     * Every field is nullable and has a plain setter, so an address can be filled piece by piece
     * after the no-argument constructor.
     */
    @Nullable
    private String line1;
    @Nullable
    private String line2;
    /**
     * hasEmptyStreet counts both null and the predefined empty-street id as no street.
     */
    @Nullable
    private StreetDto street;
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
     * Address id in an outside cartography service, kept as an opaque string.
     */
    @Nullable
    private String externalCartographyId;
    /**
     * Nullable; getIndexNotNull gives callers an empty string instead.
     */
    @Nullable
    private String index;
    /**
     * Region id and name are set separately; nothing here keeps them in step.
     */
    @Nullable
    private Guid regionId;
    @Nullable
    private String regionName;

    /**
     * Leaves every field null until the setters fill them.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryAddressDto() {
    }

    @Nullable
    public String getLine1() {
        return line1;
    }

    public void setLine1(@Nullable String line1) {
        this.line1 = line1;
    }

    @Nullable
    public String getLine2() {
        return line2;
    }

    public void setLine2(@Nullable String line2) {
        this.line2 = line2;
    }

    @Nullable
    public StreetDto getStreet() {
        return street;
    }

    /**
     * Stores the reference as given; passing null makes hasEmptyStreet report true.
     */
    public void setStreet(@Nullable StreetDto street) {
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
    public String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    @Nullable
    public String getIndex() {
        return index;
    }

    public void setIndex(@Nullable String index) {
        this.index = index;
    }

    @Nullable
    public Guid getRegionId() {
        return regionId;
    }

    /**
     * Changes only the id; regionName keeps its old value.
     */
    public void setRegionId(@Nullable Guid regionId) {
        this.regionId = regionId;
    }

    @Nullable
    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(@Nullable String regionName) {
        this.regionName = regionName;
    }

    /**
     * The address index, or an empty string when there is none.
     */
    @NotNull
    public String getIndexNotNull() {
        // A present index is returned unchanged and only null is replaced, so an index of "101000"
        // comes back as "101000"; callers can append or compare the result without a null check.
        return index != null ? index : "";
    }

    /**
     * Whether the address has no street or the placeholder street used when the street is unknown.
     */
    public boolean hasEmptyStreet() {
        // The null test runs first, so street.getStreetId() is reached only when a street is
        // present. Because equals is called on the predefined id, a street whose own id is null
        // yields false rather than an exception. For example, a StreetDto carrying the
        // empty-street id counts as empty, just like no street at all, while any other id counts
        // as a real street.
        return street == null || PredefinedGuids.EMPTY_STREET_ID.getId().equals(street.getStreetId());
    }
}
