/*
 * Where an order item came from: the id and number of the order it was first added to.
 */
package resto.front.order;

import javax.persistence.MappedSuperclass;

import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@MappedSuperclass
public abstract class AbstractOrderGroupSourceInfo {

    protected AbstractOrderGroupSourceInfo() {
    }

    public abstract Guid getOrderId();

    public abstract Integer getOrderNum();
}
