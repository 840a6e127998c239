/*
 * Immutable pair of decimal coordinates that serves as a geocoding result and as a cache entry
 * point. Equality and hashing cover both values, so whole collections of points can be compared
 * with equals, as the cache initializer does.
 */
package resto.front.delivery.geocode;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class DeliveryZonePoint {
    @NotNull @org.jetbrains.annotations.NotNull private final BigDecimal x;
    @NotNull @org.jetbrains.annotations.NotNull private final BigDecimal y;

    /**
     * Leaves both coordinates null. equals, hashCode and toString all use null-tolerant helpers,
     * so such an instance still compares and prints.
     */
    public DeliveryZonePoint() {
        x = null;
        y = null;
    }

    public DeliveryZonePoint(@org.jetbrains.annotations.NotNull BigDecimal x,
            @org.jetbrains.annotations.NotNull BigDecimal y) {
        this.x = x;
        this.y = y;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getX() {
        return x;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryZonePoint that = (DeliveryZonePoint) o;
        // BigDecimal.equals also compares scale, so 55.7 and 55.70 make different points.
        return Objects.equals(x, that.x) && Objects.equals(y, that.y);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", x)
                .add("y", y)
                .toString();
    }
}
