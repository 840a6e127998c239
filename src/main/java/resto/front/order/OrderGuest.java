/*
 * A guest of an order, to whom order items belong. A guest stays new until the first of its items
 * is printed (sent to the kitchen).
 */
package resto.front.order;

import resto.db.DataClass;
import resto.db.Entity;

@DataClass
public class OrderGuest extends Entity {

    private String name;

    private boolean isNew = true;

    protected OrderGuest() {
    }

    public String getName() {
        return name;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNotNew() {
        isNew = false;
    }
}
