/*
 * Delivery address data object with nullable parts, built either from just a street and house or
 * by copying a front-end DeliveryAddress or Address. Both convert overloads use the same field
 * mapping: house goes to home, building to housing, flat to apartment and additionalInfo to
 * comment, while the street's name, id and external id fill street, streetId and
 * streetClassifierId. Street and home are final and have no setters. All other fields can be
 * changed after construction through setters, except streetClassifierId, which has no setter.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.address.DeliveryAddress;
import resto.front.address.Street;

public class Address {

    @Nullable
    private String line1;
    @Nullable
    private String line2;
    @Nullable
    private String city;
    /**
     * Final with no setter: the street name given at construction cannot be replaced, although
     * streetId can be changed separately.
     */
    @Nullable
    private final String street;
    @Nullable
    private UUID streetId;
    /**
     * Only convert fills this, from the street's external id; it has no setter, so it stays null
     * for addresses made with the public constructor.
     */
    @Nullable
    private String streetClassifierId;
    private final String home;
    private String housing;
    private String apartment;
    private String entrance;
    private String floor;
    private String doorphone;
    private String comment;
    @Nullable
    private UUID regionId;
    @Nullable
    private String externalCartographyId;
    @Nullable
    private String index;

    /**
     * Builds a minimal address: every field except street and home starts as null and can be
     * filled later through the setters.
     */
    public Address(@Nullable String street, @NotNull String home) {
        this.street = street;
        this.home = home;
    }

    /**
     * Positional constructor with many String parameters in a row, so callers must keep the exact
     * order. Swapping two arguments such as entrance and floor would still compile and quietly
     * store values in the wrong fields.
     */
    private Address(@Nullable String line1,
                    @Nullable String line2,
                    @Nullable String city,
                    @Nullable String street,
                    @Nullable UUID streetId,
                    @Nullable String streetClassifierId,
                    @NotNull String home,
                    String housing,
                    String apartment,
                    String entrance,
                    String floor,
                    String doorphone,
                    String comment,
                    @Nullable UUID regionId,
                    @Nullable String externalCartographyId,
                    @Nullable String index) {
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.street = street;
        this.streetId = streetId;
        this.streetClassifierId = streetClassifierId;
        this.home = home;
        this.housing = housing;
        this.apartment = apartment;
        this.entrance = entrance;
        this.floor = floor;
        this.doorphone = doorphone;
        this.comment = comment;
        this.regionId = regionId;
        this.externalCartographyId = externalCartographyId;
        this.index = index;
    }

    /**
     * The street is dereferenced without a check, so the delivery address must have a street, and
     * that street must have an id for toUUID to be called.
     */
    public static Address convert(@NotNull DeliveryAddress deliveryAddress) {
        final Street street = deliveryAddress.getStreet();
        // City is optional: a street with no city gives a null city, otherwise the city's name is
        // stored.
        final String city = street.getCity() != null ? street.getCity().getName() : null;
        // Region is optional: with no region, regionId stays null; otherwise the region id is
        // converted to a UUID.
        final UUID regionId = deliveryAddress.getRegion() != null ? deliveryAddress.getRegion().getId().toUUID() : null;
        return new Address(
                deliveryAddress.getLine1(),
                deliveryAddress.getLine2(),
                city,
                street.getName(),
                street.getId().toUUID(),
                street.getExternalId(),
                deliveryAddress.getHouse(),
                deliveryAddress.getBuilding(),
                deliveryAddress.getFlat(),
                deliveryAddress.getEntrance(),
                deliveryAddress.getFloor(),
                deliveryAddress.getDoorphone(),
                deliveryAddress.getAdditionalInfo(),
                regionId,
                deliveryAddress.getExternalCartographyId(),
                deliveryAddress.getIndex()
        );
    }

    /**
     * Same field mapping as the DeliveryAddress overload, but it reads the street through
     * getStreet() at each use instead of caching it. The street and its id must be present in this
     * overload too.
     */
    public static Address convert(@NotNull resto.front.address.Address frontAddress) {
        final String city = frontAddress.getStreet().getCity() != null ? frontAddress.getStreet().getCity().getName() : null;
        final UUID regionId = frontAddress.getRegion() != null ? frontAddress.getRegion().getId().toUUID() : null;
        return new Address(
                frontAddress.getLine1(),
                frontAddress.getLine2(),
                city,
                frontAddress.getStreet().getName(),
                frontAddress.getStreet().getId().toUUID(),
                frontAddress.getStreet().getExternalId(),
                frontAddress.getHouse(),
                frontAddress.getBuilding(),
                frontAddress.getFlat(),
                frontAddress.getEntrance(),
                frontAddress.getFloor(),
                frontAddress.getDoorphone(),
                frontAddress.getAdditionalInfo(),
                regionId,
                frontAddress.getExternalCartographyId(),
                frontAddress.getIndex()
        );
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

    public String getHome() {
        return home;
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getApartment() {
        return apartment;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Nullable
    public UUID getStreetId() {
        return streetId;
    }

    public void setStreetId(@Nullable UUID streetId) {
        this.streetId = streetId;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoorphone() {
        return doorphone;
    }

    public void setDoorphone(String doorphone) {
        this.doorphone = doorphone;
    }

    @Nullable
    public UUID getRegionId() {
        return regionId;
    }

    public void setRegionId(@Nullable UUID regionId) {
        this.regionId = regionId;
    }

    /**
     * Read-only: its value comes only from convert.
     */
    @Nullable
    public String getStreetClassifierId() {
        return streetClassifierId;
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
}
