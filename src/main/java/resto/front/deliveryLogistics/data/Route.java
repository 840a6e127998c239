/*
 * Associates one courier id with the collection of Leg entries that makes up its path.
 */
package resto.front.deliveryLogistics.data;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class Route {

    @NotNull
    private Guid courierId;

    @NotNull
    private Collection<Leg> path;

    public Route()
    {
    }

    /**
     * The path is stored and returned by reference, so changes made through the caller's
     * collection or through getPath show up in this route.
     */
    public Route(@NotNull Guid courierId, @NotNull Collection<Leg> path)
    {
        this.courierId = courierId;
        this.path = path;
    }

    @NotNull
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@NotNull Guid courierId) {
        this.courierId = courierId;
    }

    @NotNull
    public Collection<Leg> getPath() {
        return path;
    }

    public void setPath(@NotNull Collection<Leg> path) {
        this.path = path;
    }
}
