/*
 * A payment type the fiscal register knows: its id in the register and its name there.
 */
package resto.devices;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class FiscalRegisterPaymentTypeInfo {
    private String id;
    private String name;

    @ConstructorWithoutArgs
    protected FiscalRegisterPaymentTypeInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FiscalRegisterPaymentTypeInfo that = (FiscalRegisterPaymentTypeInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
