/*
 * Carries a delivery address as plain strings: city, street and house must be present, while
 * building may be absent. An instance is either built empty and filled through the setters, or
 * built in one step by the four-argument constructor. OrderDto holds one of these as its address.
 */
package resto.front.deliveryLogistics.dto;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * DTO-объект для логистики
 */
@DataClass
public class LogisticAddressDto {
    /**
     * The two NotNull annotations do different jobs: the javax one is checked only when a Bean
     * Validation validator is run, and the JetBrains one is a static hint with no runtime check.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String city;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String street;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String house;
    @Nullable
    private String building;

    /**
     * Leaves every field null, so the required fields stay unset until their setters are called.
     */
    public LogisticAddressDto() {
    }

    public LogisticAddressDto(@org.jetbrains.annotations.NotNull String city, @org.jetbrains.annotations.NotNull String street, @org.jetbrains.annotations.NotNull String house, @Nullable String building) {
        this.city = city;
        this.street = street;
        this.house = house;
        this.building = building;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    @org.jetbrains.annotations.NotNull
    public String getCity() {
        return city;
    }

    public void setCity(@org.jetbrains.annotations.NotNull String city) {
        this.city = city;
    }

    @org.jetbrains.annotations.NotNull
    public String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
        this.house = house;
    }

    @org.jetbrains.annotations.NotNull
    public String getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull String street) {
        this.street = street;
    }
}
