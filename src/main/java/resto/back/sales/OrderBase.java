/*
 * An entity that belongs to an order and can name it by id, such as a delivery, a reserve or a
 * payment event.
 */
package resto.back.sales;

import resto.db.Guid;

public interface OrderBase {

    Guid getOrderId();
}
