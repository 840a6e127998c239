/*
 * Binds a delivery zone to one street, a postcode index and a range of houses, with includes
 * deciding whether a given address falls under the binding. The fields are mutable through setters
 * and are annotated non-null, while the no-argument constructor leaves them unset.
 */
package resto.front.delivery.geocode;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import org.apache.commons.lang3.StringUtils;

import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
public class DeliveryZoneAddressBinding {
    @javax.validation.constraints.NotNull
    @NotNull
    private Guid streetId;
    @NotNull
    private String index;
    @NotNull
    private HousesRange houses;

    @SuppressWarnings("unused")
    protected DeliveryZoneAddressBinding() {
    }

    public DeliveryZoneAddressBinding(@NotNull Guid streetId, @NotNull String index, @NotNull HousesRange houses) {
        this.streetId = streetId;
        this.index = index;
        this.houses = houses;
    }

    @NotNull
    public Guid getStreetId() {
        return streetId;
    }

    public void setStreetId(@NotNull Guid streetId) {
        this.streetId = streetId;
    }

    @NotNull
    public String getIndex() {
        return index;
    }

    public void setIndex(@NotNull String index) {
        this.index = index;
    }

    @NotNull
    public HousesRange getHouses() {
        return houses;
    }

    public void setHouses(@NotNull HousesRange houses) {
        this.houses = houses;
    }

    /**
     * Checks are applied in order: the street id must be equal, where Objects.equals also treats
     * two nulls as equal; then the index, which a blank argument skips and which is otherwise
     * compared case-insensitively; and last the house, which HousesRange decides. For example, a
     * binding with index "101000" accepts the index "" or "101000" but rejects "101001" before the
     * house is checked.
     */
    public boolean includes(Guid streetId, String index, String house) {
        if (!Objects.equals(this.streetId, streetId)) {
            return false;
        }

        if (StringUtils.isNotBlank(index) && !this.index.equalsIgnoreCase(index)) {
            return false;
        }

        return houses.includes(house);
    }
}
