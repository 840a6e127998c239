/*
 * Stores the id and number of the order in which an item was first added. They sit in two final
 * fields set once at construction and exposed read-only through overridden getters. The
 * persistence constructor leaves the id null and the number at -1, while the public path sets both
 * from its arguments.
 */
package resto.front.order;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Базовый класс для OrderGroupInfo.
 *
 * Здесь хранится информация о первоначальном заказе в момент создания
 * позиции
 */
@DataClassEntityField
@MappedSuperclass
abstract class OrderGroupSourceInfo extends AbstractOrderGroupSourceInfo {

    // -----------------------------------------------------------------------------
    // Свойства
    // -----------------------------------------------------------------------------

    /**
     * Идентификатор заказа на добавление позиции.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid orderId;

    /**
     * Номер заказа на добавление позиции.
     */
    @Nullable
    private final Integer orderNum;

    // -----------------------------------------------------------------------------
    // Конструкторы
    // -----------------------------------------------------------------------------

    /**
     * Конструктор для hibernate
     */
    @ConstructorWithoutArgs
    protected OrderGroupSourceInfo() {
        super();
        orderId = null;
        // -1 marks an instance built without order data. The getter returns it as a non-null
        // Integer, so callers see -1 rather than null for the number.
        orderNum = -1;
    }

    /**
     * Создает объект с идентификатором и номером заказа.
     */
    protected OrderGroupSourceInfo(@NotNull Guid orderId, int orderNum) {
        super();
        this.orderId = orderId;
        // The int is boxed into the Integer field, so an instance built this way always reports a
        // number.
        this.orderNum = orderNum;
    }

    // -----------------------------------------------------------------------------
    // Основные функции
    // -----------------------------------------------------------------------------

    @Override
    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    @Override
    @Nullable
    public Integer getOrderNum() {
        return orderNum;
    }

}
