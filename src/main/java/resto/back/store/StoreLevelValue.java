/*
 * A stock level (minimum or maximum balance) set for a product on one store; a level without a
 * value leaves the product's default level in force for that store.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class StoreLevelValue {

    @DefaultNull
    @Nullable
    private BigDecimal value;

    protected StoreLevelValue() {
    }

    public StoreLevelValue(@Nullable BigDecimal value) {
        this.value = value;
    }

    @Nullable
    public BigDecimal getValue() {
        return value;
    }

    public boolean isValueAssigned() {
        return value != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreLevelValue && java.util.Objects.equals(value, ((StoreLevelValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
