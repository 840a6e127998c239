/*
 * Place of settlement a cash register prints on its cheques: the address and the place itself.
 */
package resto.devices;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class SettlementPlace {
    private String address;
    private String place;

    @ConstructorWithoutArgs
    protected SettlementPlace() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettlementPlace that = (SettlementPlace) o;
        return Objects.equals(address, that.address) && Objects.equals(place, that.place);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, place);
    }
}
