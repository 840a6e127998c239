/*
 * A time limit of production orders to a supplier, stored with an order blank and copied to the
 * orders made from it: by when orders must be placed, and when forming a fixed order for a date
 * ends.
 */
package resto.chain.production;

import javax.persistence.Embeddable;

import resto.db.DataClass;

@DataClass
@Embeddable
public class OrderTimeLimit {

    public OrderTimeLimit() {
    }
}
