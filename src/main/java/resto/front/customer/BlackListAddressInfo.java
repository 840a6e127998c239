/*
 * The parts of an address compared when looking a customer up on the black list: street id and
 * name, house, building and flat. Two addresses match when all parts are equal.
 */
package resto.front.customer;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class BlackListAddressInfo {

    @Nullable
    private final Guid streetId;
    @Nullable
    private final String streetName;
    @Nullable
    private final String house;
    @Nullable
    private final String building;
    @Nullable
    private final String flat;

    public BlackListAddressInfo(@Nullable Guid streetId, @Nullable String streetName, @Nullable String house,
                                @Nullable String building, @Nullable String flat) {
        this.streetId = streetId;
        this.streetName = streetName;
        this.house = house;
        this.building = building;
        this.flat = flat;
    }

    /**
     * The non-empty parts joined by commas, e.g. "Тверская, 7, 2, 15".
     */
    @NotNull
    public String asString() {
        return Stream.of(streetName, house, building, flat)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlackListAddressInfo)) {
            return false;
        }
        BlackListAddressInfo that = (BlackListAddressInfo) o;
        return Objects.equals(streetId, that.streetId) && Objects.equals(streetName, that.streetName)
                && Objects.equals(house, that.house) && Objects.equals(building, that.building)
                && Objects.equals(flat, that.flat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streetId, streetName, house, building, flat);
    }
}
