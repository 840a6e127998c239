/*
 * Base of the objects placed on a hall scheme of a restaurant section (tables, images): its
 * position on the scheme and its layer (z), which orders overlapping objects.
 */
package resto.config.tableseditor;

import resto.db.DataClass;
import resto.db.Updatable;

@DataClass
public abstract class RestaurantSectionObject {

    @Updatable
    protected int x;

    @Updatable
    protected int y;

    @Updatable
    protected int z;

    protected RestaurantSectionObject() {
    }

    protected RestaurantSectionObject(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
