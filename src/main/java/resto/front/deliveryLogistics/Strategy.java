/*
 * What the courier logistics service does when couriers cannot take all orders in time; the id is
 * what the service is sent.
 */
package resto.front.deliveryLogistics;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum Strategy {
    OVERBOOKING(0);

    private final int id;

    Strategy(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
