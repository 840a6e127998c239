/*
 * Embeddable form of the source order data for an order item. It adds no fields of its own; it
 * only maps the inherited orderId and orderNum onto the groupOrderId and groupOrderNum columns.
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

/**
 * Информация о позиции {@link OrderItem} в связи с {@link Order заказом},
 * которому она принадлежит.
 */
@DataClassEntityField
@MappedSuperclass
@Embeddable
@Access(AccessType.FIELD)
@AttributeOverrides({
  @AttributeOverride(name = "orderId", column = @Column(name = "groupOrderId")),
  @AttributeOverride(name = "orderNum", column = @Column(name = "groupOrderNum"))
})
public class OrderGroupInfo extends OrderGroupSourceInfo {

    /**
     * Конструктор для hibernate
     */
    @ConstructorWithoutArgs
	protected OrderGroupInfo() { }

    /**
     * Создает OrderGroupInfo с идентификатором и номером заказа.
     */
	public OrderGroupInfo(@NotNull Guid orderId, int orderNum) {
        // Both values are fixed for the life of the object, because the parent keeps them in final
        // fields.
        super(orderId, orderNum);
	}
}
