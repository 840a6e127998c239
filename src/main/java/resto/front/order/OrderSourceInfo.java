/*
 * Embeddable value naming the order another record came from. It inherits the order id and number
 * from OrderGroupSourceInfo and maps them to the sourceOrderId and sourceOrderNum columns.
 */
package resto.front.order;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@DataClassEntityField
@MappedSuperclass
@Embeddable
@Access(AccessType.FIELD)
@AttributeOverrides({
    @AttributeOverride(name = "orderId", column = @Column(name = "sourceOrderId")),
    @AttributeOverride(name = "orderNum", column = @Column(name = "sourceOrderNum"))
})
public class OrderSourceInfo extends OrderGroupSourceInfo {

    // Leaves both inherited fields unset; persistence needs a no-argument constructor for
    // embeddables.
    @ConstructorWithoutArgs
    protected OrderSourceInfo() {}

    public OrderSourceInfo(final @NotNull Guid orderId, final int orderNum) {
        super(orderId, orderNum);
    }
}
