/*
 * Holds one courier's route as the courier Guid plus a collection of LegDto legs.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * DTO-объект маршрута
 */
@DataClass
public class RouteDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid courierId;
    /**
     * The constructor, setter and getter all pass the same Collection instance through, so later
     * changes to it by the caller or by a reader show up here. Element order follows whichever
     * Collection type is supplied.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<LegDto> path;

    public RouteDto() {
    }

    public RouteDto(@org.jetbrains.annotations.NotNull Guid courierId, @org.jetbrains.annotations.NotNull Collection<LegDto> path) {
        this.courierId = courierId;
        this.path = path;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@org.jetbrains.annotations.NotNull Guid courierId) {
        this.courierId = courierId;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<LegDto> getPath() {
        return path;
    }

    public void setPath(@org.jetbrains.annotations.NotNull Collection<LegDto> path) {
        this.path = path;
    }
}
