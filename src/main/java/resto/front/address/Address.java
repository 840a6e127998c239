/*
 * Embeddable postal address stored as columns of whichever entity embeds it. The street is held as
 * a many-to-one reference, while the region is stored through a custom Hibernate type rather than
 * as an association. It carries structured parts (street, house, building, flat, entrance, floor,
 * doorphone) alongside free-form lines, an external identifier, an index, autosuggestion texts and
 * a distance, all behind plain getters and setters with no derived state. Equality and hashing
 * cover every persisted field, so two instances match only when all of them agree, including the
 * main-address flag.
 */
package resto.front.address;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.reserve.Region;

/**
 * Field access means Hibernate reads and writes the fields directly, so the setters below are not
 * called when rows are loaded and carry no persistence side effects.
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class Address {

    /**
     * Part of both equals and hashCode, so two addresses that differ only in this flag are unequal
     * and usually hash differently.
     */
    @Column
    private boolean isMainAddress;

    /**
     * Строка 1.
     */
    @Column(length = 500)
    @Nullable
    protected String line1;

    /**
     * Строка 2.
     */
    @Column(length = 500)
    @Nullable
    protected String line2;

    /** Номер дома */
    @Column(length = 500)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected String house;

    /** Корпус */
    @Column
    protected String building;

    /** Номер квартиры */
    @Column
    protected String flat;

    /** Номер подъезда */
    @Column
    protected String entrance;

    /** Номер этажа */
    @Column
    protected String floor;

    /** Домофон */
    @Column
    protected String doorphone;

    /**
     * Дополнительные данные.
     */
    @Column(length = 500)
    protected String additionalInfo;

    /** Улица */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Street street;

    /** Зона ресторана */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    /**
     * Идентификатор адреса во внешней базе.
     */
    @Column
    @Nullable
    private String externalCartographyId;

    /**
     * Индекс адреса.
     */
    @Column
    @Nullable
    protected String index;

    /**
     * Заголовок автоподсказки
     */
    @Column(length = 2000)
    @Nullable
    protected String hintTitle;

    /**
     * Подзаголовок автоподсказки
     */
    @Column(length = 2000)
    @Nullable
    protected String hintSubtitle;

    /**
     * Расстояние до адреса
     */
    @Column
    @Nullable
    protected Integer distance;

    /**
     * Leaves street and house null although both are declared not null, so code that builds an
     * address this way must set them before Bean Validation checks the owning entity.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public Address() {
    }

    /**
     * Sets only the two mandatory parts; every other field starts at its default, which is null
     * for the references and false for the main-address flag.
     */
    public Address(@org.jetbrains.annotations.NotNull Street street, @org.jetbrains.annotations.NotNull String house) {
        this.street = street;
        this.house = house;
    }

    public boolean isMainAddress() {
        return isMainAddress;
    }

    public void setMainAddress(boolean mainAddress) {
        isMainAddress = mainAddress;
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

    @org.jetbrains.annotations.NotNull
    public String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
        this.house = house;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @org.jetbrains.annotations.NotNull
    public Street getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull Street street) {
        this.street = street;
    }

    /**
     * Region may be null: unlike street, it carries no not-null constraint.
     */
    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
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
    public String getHintTitle() {
        return hintTitle;
    }

    public void setHintTitle(@Nullable String hintTitle) {
        this.hintTitle = hintTitle;
    }

    @Nullable
    public String getHintSubtitle() {
        return hintSubtitle;
    }

    public void setHintSubtitle(@Nullable String hintSubtitle) {
        this.hintSubtitle = hintSubtitle;
    }

    /**
     * Boxed, so a missing distance is null and stays distinct from 0; equals treats null and 0 as
     * different values.
     */
    @Nullable
    public Integer getDistance() {
        return distance;
    }

    public void setDistance(@Nullable Integer distance) {
        this.distance = distance;
    }

    /**
     * Hashes the same seventeen fields that equals compares, through Guava's varargs
     * Objects.hashCode, so equal addresses always share a hash. Because every field is mutable,
     * changing one after the address is placed in a hash-based collection leaves it under a stale
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(line1, line2, street, building, house, flat, region, entrance, floor, doorphone,
                additionalInfo, isMainAddress, externalCartographyId, index, hintTitle, hintSubtitle, distance);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof rather than a class comparison, so a subclass instance can compare equal
        // to a plain Address; a null argument also fails this test and yields false.
        if(!(obj instanceof Address)) {
            return false;
        }
        Address address = (Address) obj;
        // Compares field by field with null-safe Guava Objects.equal, reading the other side
        // through its getters, and stops at the first mismatch. Street and region are compared
        // with their own equals, so the result depends on how those types define equality.
        return Objects.equal(house, address.getHouse())
                && Objects.equal(line1, address.getLine1())
                && Objects.equal(line2, address.getLine2())
                && Objects.equal(flat, address.getFlat())
                && Objects.equal(building, address.getBuilding())
                && Objects.equal(entrance, address.getEntrance())
                && Objects.equal(floor, address.getFloor())
                && Objects.equal(doorphone, address.getDoorphone())
                && Objects.equal(additionalInfo, address.getAdditionalInfo())
                && Objects.equal(isMainAddress, address.isMainAddress())
                && Objects.equal(street, address.getStreet())
                && Objects.equal(region, address.getRegion())
                && Objects.equal(externalCartographyId, address.getExternalCartographyId())
                && Objects.equal(index, address.getIndex())
                && Objects.equal(hintTitle, address.getHintTitle())
                && Objects.equal(hintSubtitle, address.getHintSubtitle())
                && Objects.equal(distance, address.getDistance());
    }
}
