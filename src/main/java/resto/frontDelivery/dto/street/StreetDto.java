/*
 * A street as delivery plugins exchange it: id and name of the street, id and name of its city,
 * and the deleted flag.
 */
package resto.frontDelivery.dto.street;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class StreetDto {

    @NotNull
    private Guid streetId;
    @NotNull
    private String streetName;
    /**
     * The city id and city name are nullable independently, and nothing checks that both are set
     * together.
     */
    @Nullable
    private Guid cityId;
    @Nullable
    private String cityName;
    /**
     * A deleted street still carries its ids and names, and only this flag tells it apart.
     */
    private boolean deleted;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected StreetDto() {
    }

    public StreetDto(@NotNull Guid streetId, @NotNull String streetName, @Nullable Guid cityId, @Nullable String cityName, boolean deleted) {
        this.streetId = streetId;
        this.streetName = streetName;
        this.cityId = cityId;
        this.cityName = cityName;
        this.deleted = deleted;
    }

    @NotNull
    public Guid getStreetId() {
        return streetId;
    }

    @NotNull
    public String getStreetName() {
        return streetName;
    }

    @Nullable
    public Guid getCityId() {
        return cityId;
    }

    @Nullable
    public String getCityName() {
        return cityName;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
