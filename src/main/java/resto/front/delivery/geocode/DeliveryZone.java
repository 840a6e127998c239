/*
 * Holds one named delivery zone as a data-class entity field: a deleted flag, the polygon vertices
 * used by the geocode service's containment test, and street/house address bindings. Both lists
 * start empty and are returned directly by their getters, so callers read and change them in
 * place.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;

@DataClassEntityField
public class DeliveryZone {
    @NotNull
    private final String name;
    @NotNull
    @DefaultBool(false)
    private final boolean isDeleted;
    /**
     * Координаты зоны, от первой до последней.<br>
     * Зона рассматривается как замкнутый полигон, поэтому нет необходимости повторять первую точку в последней.
     */
    @NotNull
    private final List<DeliveryZonePoint> coordinates = Lists.newArrayList();

    /**
     * Address bindings, each matching a street id, an optional index and a house range through
     * DeliveryZoneAddressBinding.includes.
     */
    @NotNull
    private final List<DeliveryZoneAddressBinding> addresses = Lists.newArrayList();

    @SuppressWarnings("unused")
    protected DeliveryZone() {
        this.name = null;
        this.isDeleted = false;
    }

    public DeliveryZone(@NotNull String name, @NotNull boolean isDeleted) {
        this.name = name;
        this.isDeleted = isDeleted;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    @NotNull
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change this zone.
     */
    @NotNull
    public Collection<DeliveryZonePoint> getCoordinates() {
        return coordinates;
    }

    @NotNull
    public Collection<DeliveryZoneAddressBinding> getAddresses() {
        return addresses;
    }
}
