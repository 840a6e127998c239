/*
 * Holds a value object for one cooking-place type: a main RestaurantSection plus a set of
 * additional sections. Both fields are final, and there is no setter, so the additional set is
 * changed only through the live set its getter returns. getAllCookingPlaces merges both fields
 * into a fresh set. equals, hashCode and toString all cover both fields.
 */
package resto.config;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * Настройки кухонного места с определенным типом.
 */
@SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType")
@DataClassEntityField
public class CookingPlaceTypeSettings {

    /**
     * Основное кухонное место данного типа.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final RestaurantSection cookingPlace;

    /**
     * Дополнительные кухонные места данного типа.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<RestaurantSection> additionalCookingPlaces;

    @ConstructorWithoutArgs
    protected CookingPlaceTypeSettings() {
        additionalCookingPlaces = new HashSet<>();
        cookingPlace = null;
    }

    public CookingPlaceTypeSettings(@org.jetbrains.annotations.NotNull RestaurantSection cookingPlace) {
        this.additionalCookingPlaces = new HashSet<>();
        this.cookingPlace = cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAdditionalCookingPlaces() {
        // The returned set is the stored one, so any changes made to it change this object and its
        // hash.
        return additionalCookingPlaces;
    }

    @org.jetbrains.annotations.NotNull
    public Set<RestaurantSection> getAllCookingPlaces() {
        // A new set is built so that changes to the result do not reach this object. A section
        // held both as the main place and as an additional one appears once: main A with
        // additional {A, B} gives {A, B}.
        final Set<RestaurantSection> result = new HashSet<>(getAdditionalCookingPlaces());
        result.add(getCookingPlace());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CookingPlaceTypeSettings that = (CookingPlaceTypeSettings) o;
        // Set equality ignores insertion order, so {A, B} equals {B, A}.
        return cookingPlace.equals(that.cookingPlace)
                && additionalCookingPlaces.equals(that.additionalCookingPlaces);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps the two consistent.
        return Objects.hash(cookingPlace, additionalCookingPlaces);
    }

    @Override
    public String toString() {
        return String.format("{cookingPlace: %s, additionalCookingPlaces: %s}",
                cookingPlace, additionalCookingPlaces);
    }
}
