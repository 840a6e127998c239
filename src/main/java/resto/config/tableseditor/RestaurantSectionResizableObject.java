/*
 * An object of a hall scheme that can be rotated and resized: besides its position it keeps its
 * rotation angle, width and height.
 */
package resto.config.tableseditor;

import resto.db.DataClass;
import resto.db.Updatable;

@DataClass
public abstract class RestaurantSectionResizableObject extends RestaurantSectionObject {

    @Updatable
    protected double angle;

    @Updatable
    protected int width;

    @Updatable
    protected int height;

    protected RestaurantSectionResizableObject() {
    }

    protected RestaurantSectionResizableObject(int x, int y, int z, double angle, int width, int height) {
        super(x, y, z);
        this.angle = angle;
        this.width = width;
        this.height = height;
    }

    public double getAngle() {
        return angle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
